/*
 * Shows a list of Estatus entries as RecyclerView rows, each inflating the caller-supplied layout
 * and filling one text view with the entry's date and another with its status text. Rows have no
 * click handling and no per-row styling, so binding only overwrites the two texts.
 */
package com.fentevio.aeropaq.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fentevio.aeropaq.R;
import com.fentevio.aeropaq.model.Estatus;

import java.util.ArrayList;

public class HistorialAdapter extends RecyclerView.Adapter<HistorialAdapter.EcrHolder> {

    private ArrayList<Estatus> objList = new ArrayList<Estatus>() ;
    private int recurso ;
    private Activity actvidad ;

    public HistorialAdapter(ArrayList<Estatus> objList, int recurso, Activity actvidad) {
        // The list is held by reference; item count and bound rows follow its contents once the
        // caller notifies the adapter of changes.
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
        Estatus objModel = objList.get(i) ;
        holder.holderFecha.setText(objModel.getFecha());
        holder.holderEstado.setText(objModel.getEstatus());
    }

    @Override
    public int getItemCount() {
        return objList.size();
    }

    public class EcrHolder extends RecyclerView.ViewHolder {

        private TextView holderFecha ;
        private TextView holderEstado ;

        public EcrHolder(@NonNull View itemView) {
            super(itemView);

            holderFecha = itemView.findViewById(R.id.ecrFechaHistorial) ;
            holderEstado = itemView.findViewById(R.id.ecrEstadoHistorial) ;
        }

    }
}
