/*
 * Holds one renglon with precio, itbis and total exactly as given to the constructor, and carries
 * them between components as a Parcelable. total is stored, not computed from the other two. There
 * are no setters, so the values are fixed after construction.
 */
package com.fentevio.aeropaq.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Calculadora implements Parcelable {
    private String renglon;
    private double precio;
    private double itbis;
    private double total;

    public Calculadora() {
    }

    public Calculadora(String renglon, double precio, double itbis, double total) {
        this.renglon = renglon;
        this.precio = precio;
        this.itbis = itbis;
        this.total = total;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Changing one order without the
     * other shifts every value.
     */
    protected Calculadora(Parcel in) {
        renglon = in.readString();
        precio = in.readDouble();
        itbis = in.readDouble();
        total = in.readDouble();
    }

    /**
     * Used by Android to rebuild instances from a Parcel and to size arrays of them.
     */
    public static final Creator<Calculadora> CREATOR = new Creator<Calculadora>() {
        @Override
        public Calculadora createFromParcel(Parcel in) {
            return new Calculadora(in);
        }

        @Override
        public Calculadora[] newArray(int size) {
            return new Calculadora[size];
        }
    };

    public String getRenglon() {
        return renglon;
    }

    public double getPrecio() {
        return precio;
    }

    public double getItbis() {
        return itbis;
    }

    public double getTotal() {
        return total;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(renglon);
        parcel.writeDouble(precio);
        parcel.writeDouble(itbis);
        parcel.writeDouble(total);
    }
}
