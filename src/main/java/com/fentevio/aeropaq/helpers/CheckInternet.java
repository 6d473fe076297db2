package com.fentevio.aeropaq.helpers;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Tells whether the web service's host (the one DataFetcherV3 calls) answers.
 */
public class CheckInternet {

    private static final String HOST = "ws.paqueteria.example";

    public boolean checkPing() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(HOST, 80), 5000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
