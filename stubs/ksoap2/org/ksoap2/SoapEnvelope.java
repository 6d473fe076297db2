/*
 * Stand-in for the ksoap2 library, which no registry here serves: a small SOAP 1.1 client with
 * just the members DataFetcherV3 calls. The project's README names it.
 */
package org.ksoap2;

public class SoapEnvelope {

    public static final int VER11 = 110;

    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public final int version;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
