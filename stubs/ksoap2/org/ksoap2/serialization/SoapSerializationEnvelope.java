/*
 * Stand-in for ksoap2's SoapSerializationEnvelope: writes the request's body and reads the
 * answer's result (the first child of the method's response element).
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope extends SoapEnvelope {

    /** With .NET services the properties are written in the method's namespace. */
    public boolean dotNet;

    private SoapObject request;
    private Object response;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(SoapObject request) {
        this.request = request;
    }

    public Object getResponse() {
        return response;
    }

    public String toXml() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"")
                .append(ENV).append("\"><soap:Body><n0:").append(request.name)
                .append(" xmlns:n0=\"").append(request.namespace).append("\">");
        String prefix = dotNet ? "n0:" : "";
        for (int i = 0; i < request.names.size(); i++) {
            String name = prefix + request.names.get(i);
            xml.append('<').append(name).append('>').append(escape(String.valueOf(request.values.get(i))))
                    .append("</").append(name).append('>');
        }
        return xml.append("</n0:").append(request.name).append("></soap:Body></soap:Envelope>").toString();
    }

    /** Takes the answer's Body element: its response element's first child is the result. */
    public void parseBody(Element body) {
        Element method = firstElement(body);
        Element result = method == null ? null : firstElement(method);
        response = result == null ? null : read(result);
    }

    private static Object read(Element element) {
        if (firstElement(element) == null) {
            String text = element.getTextContent();
            // A leaf element gives a plain String here, while ksoap2 gives a SoapPrimitive whose
            // toString is the text.
            return text.isEmpty() ? new SoapObject(null, "anyType") : text;
        }
        SoapObject structure = new SoapObject(element.getNamespaceURI(), "anyType");
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                structure.addProperty(child.getLocalName(), read((Element) child));
            }
        }
        return structure;
    }

    static Element firstElement(Node parent) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                return (Element) child;
            }
        }
        return null;
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
