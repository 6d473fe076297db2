/*
 * Calls the remote services the app uses and returns their answers as strings or model lists. Two
 * generic helpers read the body of an HTTP GET or form POST into a String. The SOAP methods build
 * a ksoap2 request that carries the shared TOKEN and usually a session ID, send it in a SOAP 1.1
 * envelope, and pass the response text to a new DataParserv3. checkForLogin obtains the session ID
 * that the other SOAP methods take as their first argument, and it also reports that ID through a
 * Handler message. Each method catches its own exceptions and signals failure by returning null
 * instead of throwing.
 */
package com.fentevio.aeropaq.webservice;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fentevio.aeropaq.model.Calculadora;
import com.fentevio.aeropaq.model.Estatus;
import com.fentevio.aeropaq.model.Recepciones;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.ByteArrayBuffer;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.AndroidHttpTransport;

public class DataFetcherV3 {

    /**
     * Sent as the "TokenID" property of every SOAP request built in this class.
     */
    private static final String TOKEN = "YOUR_TOKEN_ID";

    /**
     * Executes the given GET and returns the whole body decoded with the platform default charset,
     * or null if executing or reading throws. A new client is created for each call, and its
     * connection manager is shut down in finally, so nothing is reused between calls.
     */
    public String getSendRequest(HttpGet httpGet) {

        DefaultHttpClient httpclient = new DefaultHttpClient();
        try {

            HttpResponse response = httpclient.execute(httpGet);

            HttpEntity entity = response.getEntity();

            InputStream is = entity.getContent();

            // The body is copied one byte at a time from a 2048-byte buffered stream into a
            // ByteArrayBuffer, which grows beyond its initial 2048 capacity as needed.
            BufferedInputStream bis = new BufferedInputStream(is, 2048);
            ByteArrayBuffer baf = new ByteArrayBuffer(2048);
            int current;

            while ((current = bis.read()) != -1) {
                baf.append((byte) current);
            }

            return new String(baf.toByteArray());

        } catch (Exception e) {
            Log.e("AE RES", "getSendRequest = " + e.toString());
        } finally {
            // This runs after both the return and the catch, so connections are released on
            // success and on failure.
            httpclient.getConnectionManager().shutdown();
        }

        return null;
    }

    /**
     * Posts the pairs as a URL-encoded form body and returns the response read line by line, or
     * null on any exception. Because readLine strips terminators, each line gets the system
     * separator appended, so a non-empty result always ends with a separator.
     */
    public String sendHttpPostRequest(final String URL,
                                      final BasicNameValuePair... pair) {

        BufferedReader reader = null;
        HttpClient httpClient = new DefaultHttpClient();

        try {
            HttpPost postRequest = new HttpPost(URL);

            List<BasicNameValuePair> postParameters = new ArrayList<BasicNameValuePair>();
            // If no pairs are passed, the form body is empty.
            Collections.addAll(postParameters, pair);

            UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(
                    postParameters);
            postRequest.setEntity(formEntity);

            // Send Post Request to Web Server
            HttpResponse response = httpClient.execute(postRequest);

            // Buffered Reader To Read Response
            reader = new BufferedReader(new InputStreamReader(response
                    .getEntity().getContent()));

            StringBuilder data = new StringBuilder("");
            String newLine = System.getProperty("line.separator");
            String line;

            // Read Response Until End Reached
            while ((line = reader.readLine()) != null) {
                data.append(line);
                data.append(newLine);
            }

            // Close Reader
            reader.close();

            return data.toString();

        } catch (Exception e) {

            Log.e("AE RES", "sendHttpPostRequest = " + e.toString());
            return null;

        } finally {

            // On the success path the reader is already closed, and closing a BufferedReader again
            // has no effect; this close matters on the exception path.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            httpClient.getConnectionManager().shutdown();
        }
    }

    /*[WebMethod]GetSesionID*/
    public String checkForLogin(String clientId, String pass, Handler customHandler) {

        // Requests a session ID for the credentials, returns it, and also posts it to
        // customHandler under bundle key "result". Exactly one message is sent per call. On any
        // failure, or when the response is empty, the message carries a null result and the method
        // returns null, so the handler must treat null as a failed login.
        final Message message = customHandler.obtainMessage();
        Bundle b = new Bundle();

        String SesionID = null;
        SoapObject request = null;
        try {
            request = new SoapObject("http://tempuri.org/", "GetSesionID");
            request.addProperty("TokenID", TOKEN);
            request.addProperty("ClienteID", clientId);
            request.addProperty("Contrasena", pass);
            request.addProperty("Comando", "Select:ClienteNombre, Email, TelCelular, RutaID, ClienteID, ActualizarDatos");
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // dotNet = true makes ksoap2 serialise the request in the form that .NET ASMX services
            // expect.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            AndroidHttpTransport transport = new AndroidHttpTransport("https://ws.paqueteria.example/Utilitarios.asmx");
            try {
                // The SOAPAction must equal the namespace followed by the method name used for the
                // SoapObject above.
                transport.call("http://tempuri.org/GetSesionID", envelope);
                Log.e("AE RES", "Respuesta recibida");
                // If getResponse returned null, toString would throw here; the inner catch would
                // log it and control would fall through to the null-result message.
                SesionID = envelope.getResponse().toString();
                if (SesionID != null && SesionID.length() > 0) {
                    Log.e("AE RES", "Datos correctos");
                    b.putString("result", SesionID);
                    message.setData(b);
                    customHandler.sendMessage(message);
                    // Returning here skips the failure message below, so the handler never
                    // receives two messages.
                    return SesionID;
                }
            } catch (Exception e) {
                Log.e("AE RES", "checkFOrLogin Message 1 = " + e.toString());
            }
        } catch (Exception e) {
            Log.e("AE RES", "checkFOrLogin Message 2 = " + e.toString());
        }
        // Reached whenever the success branch did not return, including after either catch.
        b.putString("result", null);
        message.setData(b);
        customHandler.sendMessage(message);
        return null;
    }

    /*[WebMethod]Recepciones*/
    public ArrayList<Recepciones> getRecepciones(String SesionID, String DESDE, String HASTA) {

        // Fetches receptions for the session between the two date strings and parses them. It
        // returns null on any failure, including a null DESDE, which throws at the trim below. It
        // returns an empty list if the response has no "RecepcionID=" entries.
        SoapObject request = null;
        try {
            request = new SoapObject("http://tempuri.org/", "Recepciones");
            request.addProperty("TokenID", TOKEN);
            request.addProperty("SesionID", SesionID);
            request.addProperty("FechaDesdeISO", DESDE);
            request.addProperty("FechaHastaISO", HASTA);
            // The Comando filter is added only when the start date is not blank after trimming.
            if (!DESDE.trim().isEmpty()) {
                request.addProperty("Comando", "Filtro:Historico");
            }
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            AndroidHttpTransport transport = new AndroidHttpTransport("http://ws.paqueteria.example/Consultas.asmx");
            transport.call("http://tempuri.org/Recepciones", envelope);
            String response = envelope.getResponse().toString();
            // A new parser is created for each response because DataParserv3 keeps its scan
            // position in an instance field.
            ArrayList<Recepciones> lrecepciones = new DataParserv3().parseReception(response);
            return lrecepciones;
        } catch (Exception e) {
            return null;
        }
    }

    /*[WebMethod]CalcularTarifa*/
    public ArrayList<Calculadora> getCalculadora(String SesionID,
                                                 String DestinoID,
                                                 String FleteID,
                                                 String PESO,
                                                 String FOB) {
        // Requests a rate for a single piece. The piece count, unit, dimensions and volume are
        // fixed values. Only DestinoID, FleteID, PESO and FOB come from the caller. The method
        // returns null on failure, and parseCalculation may return a partial list.
        SoapObject request = null;
        try {
            request = new SoapObject("http://tempuri.org/", "CalcularTarifa");
            request.addProperty("TokenID", TOKEN);
            request.addProperty("SesionID", SesionID);
            request.addProperty("OrigenID", "US.MIA");
            request.addProperty("DestinoID ", DestinoID);
            request.addProperty("TerminoID", "");
            request.addProperty("FleteID", FleteID);

            request.addProperty("Piezas", "1");
            request.addProperty("Peso", PESO);
            request.addProperty("UnidadID", "LBS");
            request.addProperty("Largo", "1");
            request.addProperty("Ancho", "1");
            request.addProperty("Alto", "1");
            request.addProperty("Volumen", "1");
            request.addProperty("FOB", FOB);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            AndroidHttpTransport transport = new AndroidHttpTransport("http://ws.paqueteria.example/Transacciones.asmx");
            transport.call("http://tempuri.org/CalcularTarifa", envelope);
            String response = envelope.getResponse().toString();

            ArrayList<Calculadora> lcalculadora = new DataParserv3().parseCalculation(response);
            return lcalculadora;
        } catch (Exception e) {
            return null;
        }
    }

    /*[WebMethod]PreFactura*/
    public ArrayList<Estatus> getEstatus(String SesionID, String RecepcionID) {
        // The PreFactura response is parsed with parseEstatus, the same parser getEstatusHistory
        // uses, so the result is built from FechaHora/EstatusNC pairs.
        SoapObject request = null;
        try {
            request = new SoapObject("http://tempuri.org/", "PreFactura");
            request.addProperty("TokenID", TOKEN);
            request.addProperty("SesionID", SesionID);
            request.addProperty("RecepcionID", RecepcionID);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            AndroidHttpTransport transport = new AndroidHttpTransport("http://ws.paqueteria.example/Consultas.asmx");
            transport.call("http://tempuri.org/PreFactura", envelope);
            String response = envelope.getResponse().toString();
            ArrayList<Estatus> lestatus = new DataParserv3().parseEstatus(response);
            return lestatus;
        } catch (Exception e) {
            return null;
        }
    }

    public ArrayList<Estatus> getEstatusHistory(String SesionID, String PaqueteID) {
        SoapObject request = null;
        try {
            request = new SoapObject("http://tempuri.org/", "Estatus");
            request.addProperty("TokenID", TOKEN);
            request.addProperty("SesionID", SesionID);
            // The suffix "0001" is appended to the given ID; for example, "12345" is sent as
            // "123450001".
            request.addProperty("PaqueteID", PaqueteID + "0001");
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            AndroidHttpTransport transport = new AndroidHttpTransport("http://ws.paqueteria.example/Consultas.asmx");
            transport.call("http://tempuri.org/Estatus", envelope);
            String response = envelope.getResponse().toString();
            ArrayList<Estatus> lestatus = new DataParserv3().parseEstatus(response);
            return lestatus;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the raw response string without parsing; MonedaID is fixed, and the method returns
     * null on failure.
     */
    public String getTasa(String SesionID) {
        SoapObject request = null;
        try {
            request = new SoapObject("http://tempuri.org/", "GetTasa");
            request.addProperty("TokenID", TOKEN);
            request.addProperty("SesionID", SesionID);
            request.addProperty("MonedaID", "DOP");
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            AndroidHttpTransport transport = new AndroidHttpTransport("http://ws.paqueteria.example/Utilitarios.asmx");
            transport.call("http://tempuri.org/GetTasa", envelope);
            return envelope.getResponse().toString();
        } catch (Exception e) {
            return null;
        }
    }
}
