/*
 * Pairs a fecha string with an estatus string and passes them between components as a Parcelable.
 * Both fields are plain text with setters, and the no-argument constructor leaves them null.
 */
package com.fentevio.aeropaq.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Estatus implements Parcelable {
    private String fecha;
    private String estatus;

    public Estatus() {
    }

    public Estatus(String fecha, String estatus) {
        this.fecha = fecha;
        this.estatus = estatus;
    }

    /**
     * The read order must match writeToParcel: fecha first, then estatus.
     */
    protected Estatus(Parcel in) {
        fecha = in.readString();
        estatus = in.readString();
    }

    public static final Creator<Estatus> CREATOR = new Creator<Estatus>() {
        @Override
        public Estatus createFromParcel(Parcel in) {
            return new Estatus(in);
        }

        @Override
        public Estatus[] newArray(int size) {
            return new Estatus[size];
        }
    };

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public String getEstatus() {
        return estatus;
    }

    public void setEstatus(String estatus) {
        this.estatus = estatus;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(fecha);
        parcel.writeString(estatus);
    }
}
