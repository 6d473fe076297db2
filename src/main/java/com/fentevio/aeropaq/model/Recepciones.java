/*
 * Holds one reception record as text fields and moves it between components as a Parcelable, as in
 * the "result" list that Helpers.getReception sends through its Handler. Several getters reshape
 * the raw text rather than return it as stored. The date, weight and net total are reformatted
 * with fallbacks, and the status becomes a progress value through EstatusPorgress. Reading and
 * writing the Parcel cover all thirteen fields in one fixed order.
 */
package com.fentevio.aeropaq.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fentevio.aeropaq.helpers.Helpers;

public class Recepciones implements Parcelable {

    private String Fecha;
    private String Recepcion;
    private String Tracking;
    private String Consignatario;
    private String proveedorNombre;
    private String totalPeso;
    private String Paquetes;
    private String totalVolumen;
    private String totalNeto;
    private String TotalPiezas;
    private String contenido;
    private String estatusNC;
    private String section;

    /**
     * Sets every field except Tracking, which stays null.
     */
    public Recepciones(String fecha, String recepcion, String consignatario, String proveedorNombre, String totalPeso,
                       String paquetes, String totalVolumen, String totalNeto, String totalPiezas, String contenido,
                       String estatusNC, String section) {
        Fecha = fecha;
        Recepcion = recepcion;
        Consignatario = consignatario;
        this.proveedorNombre = proveedorNombre;
        this.totalPeso = totalPeso;
        Paquetes = paquetes;
        this.totalVolumen = totalVolumen;
        this.totalNeto = totalNeto;
        TotalPiezas = totalPiezas;
        this.contenido = contenido;
        this.estatusNC = estatusNC;
        this.section = section;
    }

    /**
     * Takes values in a different order from the other constructor. Consignatario and section are
     * not set here and stay null, while Tracking is set. All arguments are Strings, so the
     * compiler cannot catch a swapped argument and callers must follow this order exactly.
     */
    public Recepciones(String recepcion, String fecha,String proveedorNombre, String paquetes,String contenido,
                       String totalPeso, String totalVolumen, String totalNeto, String totalPiezas, String estatusNC, String tracking) {
        Fecha = fecha;
        Recepcion = recepcion;
        this.proveedorNombre = proveedorNombre;
        this.totalPeso = totalPeso;
        Paquetes = paquetes;
        this.totalVolumen = totalVolumen;
        this.totalNeto = totalNeto;
        TotalPiezas = totalPiezas;
        this.contenido = contenido;
        this.estatusNC = estatusNC;
        Tracking = tracking;
    }

    /**
     * Reads in exactly the order writeToParcel writes. A new field must be added at the same
     * position in both.
     */
    protected Recepciones(Parcel in) {
        Fecha = in.readString();
        Recepcion = in.readString();
        Tracking = in.readString();
        Consignatario = in.readString();
        proveedorNombre = in.readString();
        totalPeso = in.readString();
        Paquetes = in.readString();
        totalVolumen = in.readString();
        totalNeto = in.readString();
        TotalPiezas = in.readString();
        contenido = in.readString();
        estatusNC = in.readString();
        section = in.readString();
    }

    public static final Creator<Recepciones> CREATOR = new Creator<Recepciones>() {
        @Override
        public Recepciones createFromParcel(Parcel in) {
            return new Recepciones(in);
        }

        @Override
        public Recepciones[] newArray(int size) {
            return new Recepciones[size];
        }
    };

    /**
     * Splits the stored text on literal dots and returns the third part, a slash, then the second
     * part: "p0.p1.p2" gives "p2/p1". Fewer than three parts, or a null value, throws inside the
     * try and yields "00/00".
     */
    public String getFecha() {
        try {
            String[] parts = Fecha.split("\\.");
            return parts[2] + "/" + parts[1];
        } catch (Exception e) {
            return "00/00";
        }

    }

    public void setFecha(String fecha) {
        Fecha = fecha;
    }

    public String getRecepcion() {
        return Recepcion;
    }

    public void setRecepcion(String recepcion) {
        Recepcion = recepcion;
    }

    public String getConsignatario() {
        return Consignatario;
    }

    public void setConsignatario(String consignatario) {
        Consignatario = consignatario;
    }

    public String getProveedorNombre() {
        return proveedorNombre;
    }

    public void setProveedorNombre(String proveedorNombre) {
        this.proveedorNombre = proveedorNombre;
    }

    /**
     * Parses the text as a double, then casts to int, which drops the fraction toward zero: "12.9"
     * gives "12" and "-3.7" gives "-3". Null or non-numeric text gives "0".
     */
    public String getTotalPeso() {
        try {
            int number = (int) Double.parseDouble(totalPeso);
            return String.valueOf(number);
        }
        catch (Exception ex) {
            return "0";
        }
    }

    public void setTotalPeso(String totalPeso) {
        this.totalPeso = totalPeso;
    }

    public String getPaquetes() {
        return Paquetes;
    }

    public void setPaquetes(String paquetes) {
        Paquetes = paquetes;
    }

    public String getTotalVolumen() {
        return totalVolumen;
    }

    public void setTotalVolumen(String totalVolumen) {
        this.totalVolumen = totalVolumen;
    }

    public String getTotalNeto() {
        return totalNeto;
    }

    /**
     * Delegates to formatPriceSimple, so "1500" becomes "1,500.00" under a dot-decimal locale, and
     * unparsable text is returned as stored.
     */
    public String getTotalNetoDouble() {
        try {
            return Helpers.formatPriceSimple(totalNeto);
        }
        catch (Exception ex) {
            return "0";
        }
    }

    public void setTotalNeto(String totalNeto) {
        this.totalNeto = totalNeto;
    }

    public String getTotalPiezas() {
        return TotalPiezas;
    }

    public void setTotalPiezas(String totalPiezas) {
        TotalPiezas = totalPiezas;
    }

    public String getContenido() {
        return contenido;
    }

    public void setContenido(String contenido) {
        this.contenido = contenido;
    }

    public String getEstatusNC() {
        return estatusNC;
    }

    public void setEstatusNC(String estatusNC) {
        this.estatusNC = estatusNC;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    /**
     * Builds a new mapper on each call. An unlisted status gives 100, and a null estatusNC throws.
     */
    public int getEstatusNCProgress() {
        EstatusPorgress estatusProgress = new EstatusPorgress();
        return estatusProgress.get(this.estatusNC);
    }

    public String getTracking() {
        return Tracking;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order defines the Parcel layout that the protected constructor reads back.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(Fecha);
        parcel.writeString(Recepcion);
        parcel.writeString(Tracking);
        parcel.writeString(Consignatario);
        parcel.writeString(proveedorNombre);
        parcel.writeString(totalPeso);
        parcel.writeString(Paquetes);
        parcel.writeString(totalVolumen);
        parcel.writeString(totalNeto);
        parcel.writeString(TotalPiezas);
        parcel.writeString(contenido);
        parcel.writeString(estatusNC);
        parcel.writeString(section);
    }
}
