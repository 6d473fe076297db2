/*
 * Maps a status text to a progress percentage.
 */
package com.fentevio.aeropaq.model;

public class EstatusPorgress {

    public EstatusPorgress() {
    }

    /**
     * Matching is exact and case-sensitive, and grouped labels share a value, so "TRANSITO" and
     * "EN TRANSITO" both give 40. Any unlisted text falls to default and returns 100. A null
     * status throws NullPointerException because a switch on a String dereferences it.
     */
    public int get(String status) {
        switch (status) {
            case "ALMACEN MIAMI":
            case "MIAMI":
                return 10;
            case "EMPACADO":
                return 20;
            case "EMBARCADO":
                return 30;
            case "EN TRANSITO":
            case "TRANSITO":
                return 40;
            case "DISTRIBUCION":
            case "ADUANA SDQ":
            case "ADUANA":
                return 50;
            case "TRANSFERIDO":
                return 70;
            case "DISPONIBLE PARA ENTREGA":
            case "EN TERMINAL":
                return 80;
            case "NOTIFICACIÓN RETIRO":
            case "DISPONBILE":
            case "DESPACHO DE ALMACEN":
            case "FACTURADO COUNTER":
            default:
                return 100;
        }
    }

}
