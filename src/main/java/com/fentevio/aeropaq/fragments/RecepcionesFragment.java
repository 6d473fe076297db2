/*
 * Shows the signed-in user's package receptions in a list, with a full-screen filter dialog for a
 * date range or a tracking number, plus shortcuts to the card and chat screens and a tappable
 * banner. Each load goes through Helpers.getReception, which gets the shared handler, the progress
 * bar, the "userInfo" preferences and two date strings; the list comes back as a handler message.
 * The handler stores the list in a field and calls manageReception, which fills the RecyclerView
 * or shows a toast. The first load starts in onCreateView; swipe-to-refresh and later resumes
 * reload without dates, and the filter dialog reloads with the chosen dates.
 */
package com.fentevio.aeropaq.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fentevio.aeropaq.CardActivity;
import com.fentevio.aeropaq.ChatActivity;
import com.fentevio.aeropaq.GoogleCS;
import com.fentevio.aeropaq.R;
import com.fentevio.aeropaq.TrackingActivity;
import com.fentevio.aeropaq.adapters.RecepcionesAdapter;
import com.fentevio.aeropaq.helpers.Helpers;
import com.fentevio.aeropaq.model.Recepciones;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public class RecepcionesFragment extends Fragment {

    private static final String TAG = "RecepcionesFragment";

    /**
     * Bundle key that handleMessage reads the reception list from, so whatever sends the message
     * must store the list under this same key.
     */
    private static final String RESULT ="result";
    private SwipeRefreshLayout pullRefresh;
    private ProgressBar loading;
    private TextInputEditText desde,hasta;
    private SharedPreferences objSession;
    /**
     * Filter dates as yyyyMMdd strings, where empty means not chosen; being fields, a date chosen
     * once is still set the next time the filter dialog opens.
     */
    private String fechaDesde="",fechaHasta="";
    private ArrayList<Recepciones> recepciones;
    /**
     * Shared by both date pickers, so each picker opens on the last date picked in either field;
     * it is created in onActivityCreated and is only read from click handlers.
     */
    private Calendar calendario;
    private ImageView imageViewAd;
    /**
     * False until the first onResume, so that resume does not repeat the load onCreateView already
     * started.
     */
    private boolean isRefresh=false;

    public RecepcionesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_recepciones, container, false);

        FloatingActionButton ecrShowCard = root.findViewById(R.id.ecrShowCard);
        final ImageView ecrShowFiltro= root.findViewById(R.id.ecrShowFiltro);
        loading = root.findViewById(R.id.ecrLoading);
        objSession = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);

        ecrShowCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent objIntent=new Intent(getActivity(),CardActivity.class);
                getActivity().startActivity(objIntent);
            }
        });

        FloatingActionButton ecrShowChat = root.findViewById(R.id.ecrShowChat);
        ecrShowChat.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent objIntent=new Intent(getActivity(),ChatActivity.class);
                getActivity().startActivity(objIntent);
            }
        });

        pullRefresh = root.findViewById(R.id.ecrPackageRefresh);
        pullRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // A pull-to-refresh always reloads with empty dates, so an active date filter is
                // not reapplied.
                Helpers.getReception(handler, loading, objSession,"","");
            }
        });

        ecrShowFiltro.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                final Dialog objDialogo = new Dialog(getContext(), R.style.DialogFullscreen);
                objDialogo.setContentView(R.layout.filtro);
                ImageView ecrCloseFiltro = objDialogo.findViewById(R.id.ecrCloseFiltro);
                desde = objDialogo.findViewById(R.id.ecrFiltroDesdeInput);
                // TYPE_NULL keeps the keyboard from editing the field, so the date can only be set
                // through the picker opened on click.
                desde.setInputType(InputType.TYPE_NULL);
                desde.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if(imm!=null)
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        DatePickerDialog objDatePicker=new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                                // The picked day is written into the shared calendar so the field
                                // shows it in the locale's medium date format and the next picker
                                // opens on it.
                                calendario.set(Calendar.YEAR, year);
                                calendario.set(Calendar.MONTH, monthOfYear);
                                calendario.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                String mes,dia;
                                // Month and day are zero-padded to two digits: monthOfYear 2 and
                                // dayOfMonth 5 become "03" and "05", giving year + "0305".
                                mes=String.valueOf(monthOfYear+1);
                                mes=(monthOfYear+1 <10)?"0"+mes:mes;
                                dia=String.valueOf(dayOfMonth);
                                dia=(dayOfMonth<10)?"0"+dia:dia;
                                fechaDesde=String.valueOf(year)+mes+dia;
                                String result = DateFormat.getDateInstance(DateFormat.MEDIUM).format(calendario.getTime());
                                desde.setText(result);
                            }
                        },calendario.get(Calendar.YEAR), calendario.get(Calendar.MONTH), calendario.get(Calendar.DAY_OF_MONTH));
                        objDatePicker.show();

                    }
                });
                hasta = objDialogo.findViewById(R.id.ecrFiltroHastaInput);
                hasta.setInputType(InputType.TYPE_NULL);
                hasta.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {

                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if(imm!=null)
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        // Works the same as the start-date picker but fills fechaHasta and the end
                        // field; it reads and writes the same calendar.
                        DatePickerDialog objDatePicker=new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                                calendario.set(Calendar.YEAR, year);
                                calendario.set(Calendar.MONTH, monthOfYear);
                                calendario.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                String mes,dia;
                                mes=String.valueOf(monthOfYear+1);
                                mes=(monthOfYear+1 <10)?"0"+mes:mes;
                                dia=String.valueOf(dayOfMonth);
                                dia=(dayOfMonth<10)?"0"+dia:dia;
                                fechaHasta=String.valueOf(year)+mes+dia;
                                String result = DateFormat.getDateInstance(DateFormat.MEDIUM).format(calendario.getTime());
                                hasta.setText(result);
                            }
                        },calendario.get(Calendar.YEAR), calendario.get(Calendar.MONTH), calendario.get(Calendar.DAY_OF_MONTH));
                        objDatePicker.show();

                    }
                });
                ecrCloseFiltro.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        objDialogo.dismiss();
                    }
                });
                Button ecrBtnFiltro = objDialogo.findViewById(R.id.ecrBtnFiltro);
                ecrBtnFiltro.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // At least one date is required; if only one is set, the other is passed
                        // on as an empty string.
                        if(fechaDesde.isEmpty() && fechaHasta.isEmpty()){

                            new AlertDialog.Builder(getContext())
                                    .setMessage(getString(R.string.seleccionar_fechas))
                                    .setPositiveButton(getString(R.string.btn_ok), null).show();
                        }else{

                            objDialogo.dismiss();
                            Helpers.getReception(handler, loading, objSession,fechaDesde,fechaHasta);
                        }
                    }
                });

                final TextInputEditText trackingNum = objDialogo.findViewById(R.id.ecrTrackingNumber);
                final Button ecrBtnTracking = objDialogo.findViewById(R.id.ecrBtnTracking);
                ecrBtnTracking.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Disabled at once to block a second launch; it is enabled again only when
                        // the field is empty and no screen opens.
                        ecrBtnTracking.setEnabled(false);
                        String trackingNumberStr = trackingNum.getText().toString().trim();
                        if (!trackingNumberStr.isEmpty()) {
                            Intent intentTracking = new Intent(getActivity(), TrackingActivity.class);
                            intentTracking.putExtra("trackingNumber", trackingNumberStr);
                            getActivity().startActivity(intentTracking);
                        } else {
                            new AlertDialog.Builder(getContext()).setMessage(getResources().getString(R.string.tracking_error))
                                    .setPositiveButton(getResources().getString(R.string.btn_ok), null).show();
                            ecrBtnTracking.setEnabled(true);
                        }
                    }
                });
                objDialogo.show();
            }
        });
        // The device is registered only when the session holds an "ap" value, which is passed to
        // the registration.
        if(objSession.contains("ap")){

            GoogleCS google=new GoogleCS();
            google.registerCurrentDevice(getActivity().getBaseContext(),objSession.getString("ap",""));
        }

        // Starts the first load with no date filter; the result comes back later through handler.
        Helpers.getReception(handler,loading, objSession,"","");

        imageViewAd = root.findViewById(R.id.ecrBannerAD);
        Log.d(TAG, "ECR Antes: "+imageViewAd.getHeight());
        // Random query parameter so the banner is not served from cache
        Random gen=new Random();
        // nextInt(999999) returns 0 to 999998, so the value ranges from 5 to 1000003.
        int version = gen.nextInt(999999) + 5;
        // Both callbacks are empty, so a failed banner load leaves the view as it is, with no
        // message.
        Picasso.get().load("https://cdn.parcelco.example/app/banners/banner.png?ver="+version).into(imageViewAd, new Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(Exception e) {

            }
        });
        imageViewAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent objGoTo = new Intent(Intent.ACTION_VIEW,Uri.parse("https://www.parcelco.example/cdn/m/bannerlink/"));
                startActivity(objGoTo);
            }
        });

        return root;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Every resume after the first reloads the list without dates, for example after returning
        // from the tracking or card screen.
        if(isRefresh)
            Helpers.getReception(handler,loading, objSession,"","");
        else
            isRefresh=true;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        calendario=Calendar.getInstance();
    }

    /**
     * Runs on the main thread from handleMessage and uses whatever list handleMessage stored last;
     * a null or empty list gives the same "no packages" toast.
     */
    private void manageReception(){
        if (getActivity() == null) {
            return;
        }
        if(recepciones!=null){
            if(recepciones.size()>0){
                // The RecyclerView is looked up through the activity, not the fragment's root
                // view, and a new layout manager and adapter replace the old ones on every load.
                final RecyclerView contenido= getActivity().findViewById(R.id.ecrContentRecepciones);
                LinearLayoutManager objLm = new LinearLayoutManager(getContext());
                objLm.setOrientation(LinearLayoutManager.VERTICAL);
                contenido.setLayoutManager(objLm);
                RecepcionesAdapter objAdapter = new RecepcionesAdapter(recepciones, R.layout.recepciones_row,getActivity());
                contenido.setAdapter(objAdapter);

            }else{
                Toast.makeText(getContext(),getResources().getString(R.string.sin_paquetes), Toast.LENGTH_LONG).show();
            }
        }else{
            Toast.makeText(getContext(),getResources().getString(R.string.sin_paquetes), Toast.LENGTH_LONG).show();
        }
        // Runs in every branch, so both the progress bar and the swipe spinner stop whether or not
        // rows were found.
        loading.setVisibility(View.INVISIBLE);
        pullRefresh.setRefreshing(false);
    }

    /**
     * Receives the load result from Helpers.getReception; created with no Looper argument, it runs
     * on the thread that creates the fragment.
     */
    private Handler handler= new Handler(){

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            // The list is stored even when the activity is gone; only the view update is skipped.
            recepciones= bundle.getParcelableArrayList(RESULT);

            if(getActivity() != null && !getActivity().isFinishing())
                manageReception();
        }
    };
}
