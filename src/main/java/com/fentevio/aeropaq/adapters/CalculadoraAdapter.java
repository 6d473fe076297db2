/*
 * Turns a list of Calculadora rows into RecyclerView items showing a label, a subtotal, a tax
 * amount and a total, each number formatted to at most two decimals. Each row inflates the
 * caller-supplied layout and binds through EcrHolder. When the last row carries the freight total
 * label, it is drawn as a highlighted summary showing only the label and an RD$ total; every other
 * row gets the normal style.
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
import com.fentevio.aeropaq.helpers.Helpers;
import com.fentevio.aeropaq.model.Calculadora;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class CalculadoraAdapter extends RecyclerView.Adapter<CalculadoraAdapter.EcrHolder> {

    private ArrayList<Calculadora> objList = new ArrayList<Calculadora>() ;
    private int recurso ;
    private Activity actvidad ;

    public CalculadoraAdapter(ArrayList<Calculadora> objList, int recurso, Activity actvidad) {
        // The caller's list is kept by reference, so later changes to it show only after the
        // caller notifies the adapter.
        this.objList = objList;
        this.recurso = recurso;
        this.actvidad = actvidad ;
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
        Calculadora objModel = objList.get(i) ;
        holder.holderRenglon.setText(objModel.getRenglon());
        // The #.## pattern drops trailing zeros and keeps at most two decimals: 12.5 shows as
        // 12.5, 3.456 as 3.46, and 7.0 as 7.
        holder.holderSubTotal.setText(new DecimalFormat("#.##").format(objModel.getPrecio()));
        holder.holderITBIS.setText(new DecimalFormat("#.##").format(objModel.getItbis()));
        //El último renglón con el flete total se muestra resaltado y en RD$
        if (i == objList.size() - 1 && objModel.getRenglon().equals("FLETE AEROPAQ + IMPUESTOS")) {
            // Both conditions must hold, so a total-labelled row that is not last gets the normal
            // style. Because the position test comes first, only the last row's label must be
            // non-null, or equals throws.
            holder.holderSubTotal.setVisibility(View.GONE);
            holder.holderITBIS.setVisibility(View.GONE);
            String dop = "RD$" + Helpers.formatPriceSimple(String.valueOf(objModel.getTotal())) ;
            holder.holderTotal.setText(dop);
            holder.holderRenglon.setTextColor(actvidad.getResources().getColor(R.color.colorPrimary));
            // setTextSize with a bare number uses scale-independent pixels, so the summary text is
            // 14sp against 12sp on normal rows.
            holder.holderRenglon.setTextSize(14);
            holder.holderTotal.setTextColor(actvidad.getResources().getColor(R.color.colorPrimary));
            holder.holderTotal.setTextSize(14);
        } else {
            // Every style property changed in the summary branch is reset here because
            // RecyclerView reuses holders. Without this, a recycled summary row would keep its
            // hidden columns and larger coloured text.
            holder.holderTotal.setText(new DecimalFormat("#.##").format(objModel.getTotal()));
            holder.holderSubTotal.setVisibility(View.VISIBLE);
            holder.holderITBIS.setVisibility(View.VISIBLE);
            holder.holderRenglon.setTextColor(actvidad.getResources().getColor(R.color.colorAccent));
            holder.holderTotal.setTextColor(actvidad.getResources().getColor(R.color.colorAccent));
            holder.holderRenglon.setTextSize(12);
            holder.holderTotal.setTextSize(12);
        }
    }

    @Override
    public int getItemCount() {
        return objList.size();
    }

    public class EcrHolder extends RecyclerView.ViewHolder {

        private TextView holderRenglon ;
        private TextView holderSubTotal ;
        private TextView holderITBIS ;
        private TextView holderTotal ;

        public EcrHolder(@NonNull View itemView) {
            super(itemView);

            holderRenglon = itemView.findViewById(R.id.ecrRenglonRes) ;
            holderSubTotal = itemView.findViewById(R.id.ecrSubTotalRes) ;
            holderITBIS = itemView.findViewById(R.id.ecrItbisRes) ;
            holderTotal = itemView.findViewById(R.id.ecrTotalRes) ;

        }

    }
}
