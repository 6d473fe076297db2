/*
 * Renders the menu entries as RecyclerView cards and handles their taps. Binding picks a
 * highlighted or plain style from each Menu item's current flag and id, tinting the icon or, for
 * the Promociones entry, swapping in its own drawable. A tap on an item with id 0 posts two
 * messages to the shared Handler. It then either replaces the fragment in ecrFrameContent or,
 * below API 24 for the payment fragment, opens a web page in the browser. The activity passed in
 * must be an AppCompatActivity, since the tap handler casts it to reach the fragment manager.
 */
package com.fentevio.aeropaq.adapters;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.fentevio.aeropaq.R;
import com.fentevio.aeropaq.fragments.PagosFragment;
import com.fentevio.aeropaq.model.Menu;

import java.util.ArrayList;

public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.EcrHolder> {

    private ArrayList<Menu> objList = new ArrayList<Menu>() ;
    private int recurso ;
    private Activity actvidad ;
    private Handler handler ;
    /**
     * Supplies the values stored under keys ap and cc, which become the u and p query parameters
     * of the browser link; a missing key yields an empty parameter.
     */
    private SharedPreferences objUser ;

    public MenuAdapter(ArrayList<Menu> objList, int recurso, Activity actvidad, Handler handler, SharedPreferences objUser) {
        this.objList = objList;
        this.recurso = recurso;
        this.actvidad = actvidad;
        this.handler = handler;
        this.objUser = objUser;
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

        // The position is captured at bind time; the tap uses this value, not the holder's current
        // adapter position.
        final int position = i ;

        final Menu objModel = objList.get(i) ;
        holder.icon.setImageResource(objModel.getIcon());
        // A recycled holder may still carry the tint from a previous row. Clearing it first keeps
        // the Promociones drawables, which are set without a tint, from being recoloured.
        holder.icon.clearColorFilter();
        // Only items with id 0 ever get the highlighted style; an item flagged current with any
        // other id is drawn plain, like non-current ones.
        if (objModel.isCurrent() && objModel.getId() == 0) {
            holder.constraintLayout.setBackgroundColor(actvidad.getResources().getColor(R.color.color_white));
            holder.title.setTextColor(actvidad.getResources().getColor(R.color.colorPrimary));
            if (objModel.getTitle().equals("Promociones")) {
                holder.icon.setImageDrawable(actvidad.getResources().getDrawable(R.drawable.promo_active));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                holder.icon.setColorFilter(actvidad.getColor(R.color.colorPrimary));
            } else {
                holder.icon.setColorFilter(actvidad.getResources().getColor(R.color.colorPrimary));
            }
        } else {
            holder.constraintLayout.setBackgroundColor(actvidad.getResources().getColor(R.color.gray));
            holder.title.setTextColor(actvidad.getResources().getColor(R.color.color_white));
            if (objModel.getTitle().equals("Promociones")) {
                holder.icon.setImageDrawable(actvidad.getResources().getDrawable(R.drawable.promo));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                holder.icon.setColorFilter(actvidad.getColor(R.color.color_white));
            } else {
                holder.icon.setColorFilter(actvidad.getResources().getColor(R.color.color_white));
            }
        }
        holder.title.setText(objModel.getTitle());

        holder.holderCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Items whose id is not 0 ignore taps entirely.
                if (objModel.getId() == 0) {
                    //Retrasamos 400 ms el mensaje con la posición
                    int pos = position + 1 ;
                    // The immediate what value 0 and the delayed position-plus-one keep the two
                    // messages apart, even for the first row, where the delayed value is 1.
                    handler.sendEmptyMessage(0) ;
                    handler.sendEmptyMessageDelayed(pos, 400);
                    // Below API 24 the payment entry opens in the browser instead of as a
                    // fragment. Every other entry, and the payment entry on newer versions, goes
                    // through a replace kept off the back stack, so pressing Back does not reverse
                    // it.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        if (objModel.getFragment() instanceof PagosFragment) {
                            //Abrir en el explorador
                            String abrirUrl = "https://pay.example/pay-app/index.php" ;
                            String url = abrirUrl + "?tk=YOUR_PAY_TOKEN" ;
                            // Each stored value is percent-encoded with Uri.encode so characters
                            // such as & or spaces cannot break the query string.
                            String cedula = Uri.encode(objUser.getString("ap", "")) ;
                            String parUser = url + "&u=" + cedula ;
                            String clave = Uri.encode(objUser.getString("cc", "")) ;
                            String parClave = parUser + "&p=" + clave ;
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(parClave));
                            actvidad.startActivity(browserIntent);
                        } else {
                            ((AppCompatActivity)actvidad).getSupportFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.ecrFrameContent, objModel.getFragment())
                                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                    .disallowAddToBackStack()
                                    .commit();
                        }
                    } else {
                        ((AppCompatActivity)actvidad).getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.ecrFrameContent, objModel.getFragment())
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                .disallowAddToBackStack()
                                .commit();
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return objList.size();
    }

    public class EcrHolder extends RecyclerView.ViewHolder {

        private TextView title ;
        private ImageView icon ;
        private CardView holderCard ;
        private ConstraintLayout constraintLayout ;

        public EcrHolder(@NonNull View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.ecrMenuTitle) ;
            icon = itemView.findViewById(R.id.ecrMenuIcon) ;
            holderCard = itemView.findViewById(R.id.ecrMenuCard) ;
            constraintLayout = itemView.findViewById(R.id.ecrContentRowMenu) ;
        }

    }
}
