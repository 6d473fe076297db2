/*
 * Lists package receptions as tappable cards showing date, reception code, weight, status text and
 * a status progress bar. A tap copies the tapped reception's details into the private vistaPaquete
 * shared-preferences file and then starts DetalleActivity, so the detail data travels through
 * preferences rather than through the Intent. After each tap the file holds only the most recently
 * tapped package.
 */
package com.fentevio.aeropaq.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.fentevio.aeropaq.DetalleActivity;
import com.fentevio.aeropaq.R;
import com.fentevio.aeropaq.model.Recepciones;

import java.util.ArrayList;

public class RecepcionesAdapter extends RecyclerView.Adapter<RecepcionesAdapter.EcrHolder> {

    private ArrayList<Recepciones> objList = new ArrayList<Recepciones>() ;
    private int recurso ;
    private Activity actvidad ;

    public RecepcionesAdapter(ArrayList<Recepciones> objList, int recurso, Activity actvidad) {
        this.objList = objList;
        this.recurso = recurso;
        this.actvidad = actvidad;
    }

    @NonNull
    @Override
    public EcrHolder onCreateViewHolder(ViewGroup parent, int i) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(recurso, parent,false);
        return new EcrHolder(view) ;
    }

    @Override
    public void onBindViewHolder(@NonNull EcrHolder holder, int i) {
        // Declared final so the click listener created below can capture this row's model.
        final Recepciones objModel = objList.get(i) ;
        holder.holderFecha.setText(objModel.getFecha());
        holder.holderRecepcion.setText(objModel.getRecepcion());
        holder.holderPeso.setText(objModel.getTotalPeso());
        holder.holderStatus.setText(objModel.getEstatusNC());
        // The value comes straight from the model; ProgressBar clamps it to its range, which is 0
        // to 100 unless the layout sets another max.
        holder.holderProgreso.setProgress(objModel.getEstatusNCProgress());
        holder.holderCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // MODE_PRIVATE keeps the file readable only by this app.
                SharedPreferences vistaPaquete = actvidad.getSharedPreferences("vistaPaquete", Context.MODE_PRIVATE);
                SharedPreferences.Editor objEdit = vistaPaquete.edit() ;
                // Clearing and applying first removes every key left from an earlier tap, so after
                // the writes below the file holds only this reception's values.
                objEdit.clear() ;
                objEdit.apply() ;

                //Almacenamos el detalle del paquete
                objEdit.putString("fecha", objModel.getFecha()) ;
                objEdit.putString("recepcion", objModel.getRecepcion()) ;
                objEdit.putString("suplidor", objModel.getProveedorNombre()) ;
                objEdit.putString("paquetes", objModel.getPaquetes()) ;
                objEdit.putString("peso", objModel.getTotalPeso()) ;
                objEdit.putString("volumen", objModel.getTotalVolumen()) ;
                objEdit.putString("descripcion", objModel.getContenido()) ;
                objEdit.putString("estado", objModel.getEstatusNC()) ;
                // The total is stored as a string while progress is stored with putInt, so a
                // reader must use the matching getter type for each key.
                objEdit.putString("total", objModel.getTotalNetoDouble()) ;
                objEdit.putString("tracking", objModel.getTracking()) ;
                objEdit.putInt("progreso", objModel.getEstatusNCProgress()) ;
                // apply writes to disk asynchronously but updates the in-memory preferences at
                // once, so the activity started next sees the new values when it reads the same
                // file.
                objEdit.apply() ;

                //Abrimos la pantalla de detalle
                Intent objIntent = new Intent(actvidad, DetalleActivity.class);
                actvidad.startActivity(objIntent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return objList.size();
    }

    public class EcrHolder extends RecyclerView.ViewHolder {

        private TextView holderFecha ;
        private TextView holderRecepcion ;
        private TextView holderPeso ;
        private TextView holderStatus ;
        private ProgressBar holderProgreso ;
        private CardView holderCard ;

        public EcrHolder(@NonNull View itemView) {
            super(itemView);

            holderFecha = itemView.findViewById(R.id.ecrFechaRec) ;
            holderRecepcion = itemView.findViewById(R.id.ecrCodeRec) ;
            holderPeso = itemView.findViewById(R.id.ecrPesaRec) ;
            holderStatus = itemView.findViewById(R.id.ecrStatusRec) ;
            holderProgreso = itemView.findViewById(R.id.ecrProRec) ;
            holderCard = itemView.findViewById(R.id.ecrRowRec) ;
        }

    }
}
