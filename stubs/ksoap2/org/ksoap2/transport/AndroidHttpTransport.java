/*
 * Stand-in for ksoap2's AndroidHttpTransport: POSTs the envelope to the service with its
 * SOAPAction and hands the answer's Body to the envelope. A SOAP fault or an HTTP error throws.
 */
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

public class AndroidHttpTransport {

    private final String url;

    public AndroidHttpTransport(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapSerializationEnvelope envelope) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(envelope.toXml().getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        if (in == null) {
            throw new IOException("HTTP " + status);
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document answer;
        try (InputStream body = in) {
            answer = factory.newDocumentBuilder().parse(body);
        }
        Element soapBody = (Element) answer.getElementsByTagNameNS(SoapEnvelope.ENV, "Body").item(0);
        // Any SOAP fault throws an IOException from call here; ksoap2 reads a Fault element into
        // the envelope as a SoapFault, which getResponse throws.
        if (soapBody == null || soapBody.getElementsByTagNameNS(SoapEnvelope.ENV, "Fault").getLength() > 0 || status >= 400) {
            throw new IOException("SOAP fault, HTTP " + status);
        }
        envelope.parseBody(soapBody);
    }
}
