/*
 * Turns SOAP response text into model lists by plain string search. Each record is a run of
 * Name=value; pairs, and a field's value is the text between "Name=" and the next ';'. The parse
 * methods find each record start, delegate to getReception or getCalculation to read fields in a
 * fixed order, and then use lastFieldEnd, which those helpers set, to move past the record.
 * Because that field is shared state, an instance should handle one parse at a time, and
 * DataFetcherV3 creates a new one per call. Fields that are not found stay null.
 */
package com.fentevio.aeropaq.webservice;

import com.fentevio.aeropaq.model.Calculadora;
import com.fentevio.aeropaq.model.Estatus;
import com.fentevio.aeropaq.model.Recepciones;

import java.util.ArrayList;

class DataParserv3 {

    // Controlar el final de lectura de datos
    private int lastFieldEnd = 0;

    public ArrayList<Recepciones> parseReception(String SoapResponse) {
        ArrayList<Recepciones> lrecepciones = new ArrayList<Recepciones>();
        try {

            while (SoapResponse.contains("RecepcionID=")) {
                SoapResponse = SoapResponse.substring(
                        SoapResponse.indexOf("RecepcionID="), SoapResponse
                                .length());
                // Reset so that a value still at -1 after getReception means no ';' position was
                // recorded; in that case the string is not trimmed.
                lastFieldEnd = -1;
                lrecepciones.add(getReception(SoapResponse));
                // Avanzar tras el último campo leído
                if (lastFieldEnd != -1) {
                    SoapResponse = SoapResponse.substring(lastFieldEnd + 1,
                            SoapResponse.length());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return lrecepciones;
    }

    /**
     * Reads the eleven keys in list order. Each search continues after the ';' of the previously
     * found field, so fields must arrive in this order. For example, "RecepcionID=7;Fecha=x;..."
     * yields "7", and the next search runs over "Fecha=x;...". A field that is not found, or that
     * has no ';' after it, stays null.
     */
    public Recepciones getReception(String soapResponse) {

        String objString[] = { "RecepcionID=", "Fecha=", "ProveedorNombre=",
                "Paquetes=", "Contenido=", "TotalPeso=", "TotalVolumen=",
                "TotalNeto=", "TotalPiezas=", "EstatusNC=",
                "TransportistaReferencia=" };
        String objResult[] = new String[objString.length];
        int len = soapResponse.length();
        String SubStringResponse = soapResponse;
        for (int i = 0; i < objString.length; i++) {
            if (SubStringResponse.contains(objString[i])) {
                try {
                    int from = SubStringResponse.indexOf(objString[i]) + objString[i].length();
                    int to = SubStringResponse.indexOf(";", from);
                    lastFieldEnd = to;
                    objResult[i] = SubStringResponse.substring(from, to);
                    // len follows the trimmed string so that substring(to + 1, len) keeps
                    // everything after this field.
                    SubStringResponse = SubStringResponse.substring(to + 1, len);
                    len = SubStringResponse.length();
                } catch (Exception e) {
                }
            }
        }
        return new Recepciones(objResult[0], objResult[1], objResult[2],
                objResult[3], objResult[4], objResult[5], objResult[6],
                objResult[7], objResult[8],objResult[9],objResult[10]);
    }

    /**
     * First counts the "FechaHora=" occurrences to size an alternating FechaHora=/EstatusNC= key
     * list, then reads the values in order. An Estatus is added only when its EstatusNC value is
     * read. For example, "FechaHora=a;EstatusNC=b;FechaHora=c;EstatusNC=d;" gives a count of 2 and
     * two entries, (a,b) and (c,d).
     */
    public ArrayList<Estatus> parseEstatus(String SoapResponse) {
        ArrayList<Estatus> lestatus = new ArrayList<Estatus>();
        int len = 0;
        int amount=0;

        String SubStringResponse = SoapResponse;

        // Contar las entradas "FechaHora=" de la respuesta
        try {
            while (SubStringResponse!=null && SubStringResponse.length()>0 && SubStringResponse.contains("FechaHora=")) {
                // 10 is the length of "FechaHora=", so the next search starts just after this key.
                SubStringResponse = SubStringResponse.substring(SubStringResponse.indexOf("FechaHora=")+10, SubStringResponse.length());
                amount=amount+1;
            }

        }catch (Exception e) {
            e.printStackTrace();
        }
        String objString[] = new String[amount*2];

        for (int j = 0; j <amount*2; j+=2) {
            objString[j]="FechaHora=";
            objString[j+1]="EstatusNC=";
        }

        String objResult[] = new String[objString.length];
        Estatus estatusHistory= new Estatus();
        len = SoapResponse.length();
        for (int i = 0; i < objString.length; i++) {
            if (SoapResponse.contains(objString[i])) {
                try {
                    int from = SoapResponse.indexOf(objString[i]) + objString[i].length();
                    int to = SoapResponse.indexOf(";", from);
                    lastFieldEnd = from;
                    objResult[i] = SoapResponse.substring(from, to);
                    // Even indices hold FechaHora= keys and odd indices hold EstatusNC= keys. A
                    // date with no later status is never added to the list.
                    if (i % 2 == 0) {
                        estatusHistory.setFecha(SoapResponse.substring(from, to));
                    } else {
                        estatusHistory.setEstatus(SoapResponse.substring(from, to));
                        lestatus.add(estatusHistory);
                        estatusHistory = new Estatus();
                    }

                    SoapResponse = SoapResponse.substring(to+1, len);
                    len = SoapResponse.length();

                } catch (Exception e) {
                }

            }
        }

        return lestatus;
    }

    /**
     * Builds one Calculadora for each occurrence of "ProductoNombre"; the key has no '=', so any
     * occurrence of that text counts. Any exception, such as a bad amount in getCalculation, ends
     * the loop silently, and the list gathered so far is returned.
     */
    public ArrayList<Calculadora> parseCalculation(String SoapResponse) {
        ArrayList<Calculadora> lcalculadora = new ArrayList<Calculadora>();
        try {

            while (SoapResponse.contains("ProductoNombre")) {
                // Cortar la cadena
                SoapResponse = SoapResponse.substring(
                        SoapResponse.indexOf("ProductoNombre"), SoapResponse
                                .length());
                // reiniciar variable lastFieldEnd
                lastFieldEnd = -1;
                lcalculadora.add(getCalculation(SoapResponse));

                // Avanzar tras el último campo leído
                if (lastFieldEnd != -1) {
                    SoapResponse = SoapResponse.substring(lastFieldEnd + 1,
                            SoapResponse.length());
                }

            }

        } catch (Exception e) {
        }
        return lcalculadora;
    }

    /**
     * Reads the name and three amounts in order, the same way getReception does. For example,
     * "ProductoNombre=X;Bruto=10.5;Impuesto=1.5;Neto=12;" gives ("X", 10.5, 1.5, 12.0).
     */
    public Calculadora getCalculation(String soapResponse) {
        String objString[] = { "ProductoNombre=", "Bruto=", "Impuesto=",
                "Neto=" };
        String objResult[] = new String[objString.length];
        int len = soapResponse.length();
        String SubStringResponse = soapResponse;
        for (int i = 0; i < objString.length; i++) {

            // Verificar si existe el nombre del campo
            if (SubStringResponse.contains(objString[i])) {
                try {
                    int from = SubStringResponse.indexOf(objString[i])
                            + objString[i].length();
                    int to = SubStringResponse.indexOf(";", from);
                    lastFieldEnd = to;
                    objResult[i] = SubStringResponse.substring(from, to);
                    SubStringResponse = SubStringResponse.substring(to + 1, len);
                    len = SubStringResponse.length();
                } catch (Exception e) {
                }
            }
        }
        // Double.parseDouble throws on a null or non-numeric value, so a missing amount raises an
        // exception to the caller instead of leaving a null.
        return new Calculadora(objResult[0], Double.parseDouble(objResult[1]),
                Double.parseDouble(objResult[2]),
                Double.parseDouble(objResult[3]));

    }
}
