/*
 * Shows the status history for the reception code stored under "recepcion" in the "vistaPaquete"
 * preferences, but only when "userInfo" holds a session ID; otherwise it opens LoginActivity.
 * onCreate calls getEstatus, which fetches the list on a background thread and posts it in a
 * Bundle under RESULT to the handler. The handler passes the list to manageEstatus, which either
 * fills the RecyclerView or shows a toast when the list is null. The spinner that getEstatus shows
 * is hidden only in manageEstatus.
 */
package com.fentevio.aeropaq;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fentevio.aeropaq.adapters.HistorialAdapter;
import com.fentevio.aeropaq.helpers.CheckInternet;
import com.fentevio.aeropaq.model.Estatus;
import com.fentevio.aeropaq.webservice.DataFetcherV3;

import java.util.ArrayList;

public class HistorialActivity extends AppCompatActivity {

    /**
     * objUser holds the login session, and vistaPaquete supplies the reception code under
     * "recepcion".
     */
    private SharedPreferences objUser, vistaPaquete;
    /**
     * Bundle key shared by the worker thread, which stores the list, and the handler, which reads
     * it back.
     */
    private static final String RESULT = "result";
    private ProgressBar loading;


    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread, so handleMessage may touch views.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            // The list is null when the ping check failed, the session vanished or the fetch
            // returned null, and manageEstatus treats null as a connection problem.
            ArrayList<Estatus> status = bundle.getParcelableArrayList(RESULT);

            manageEstatus(status);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historial);
        TextView recepcion = findViewById(R.id.ecrRefCode);
        loading = findViewById(R.id.ecrLoading);
        mostrarToolbar("", true);

        objUser = getSharedPreferences("userInfo", MODE_PRIVATE);
        vistaPaquete = getSharedPreferences("vistaPaquete", MODE_PRIVATE);

        if (objUser.contains("sessionID")) {
            recepcion.setText(vistaPaquete.getString("recepcion", ""));
            // With no stored code, both the label and the query get an empty string.
            getEstatus(objUser, vistaPaquete.getString("recepcion", ""));
        } else {
            goLogin();
        }
    }

    public void mostrarToolbar(String title, Boolean back) {

        Toolbar toolbar = findViewById(R.id.ecrToolbarWithBack);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(back);
        }
    }

    public void goLogin() {// Redireccionar a pantalla Login
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        this.finish();
    }

    private void getEstatus(final SharedPreferences objSession, final String recepcion) {

        loading.setVisibility(View.VISIBLE);
        new Thread() {
            @Override
            public void run() {

                ArrayList<Estatus> status = null;

                // The session is checked again on the worker thread; if either test fails, status
                // stays null.
                if (new CheckInternet().checkPing() && objSession.contains("sessionID")) {
                    String sesion = objSession.getString("sessionID", "");
                    status = new DataFetcherV3().getEstatusHistory(sesion, recepcion);
                }

                Message msg = handler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList(RESULT, status);
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        }.start();
    }

    private void manageEstatus(ArrayList<Estatus> status) {

        // The result can arrive after the user has left; a finishing activity gets no adapter, no
        // toast and no spinner change.
        if (isFinishing()) {
            return;
        } else {

            try {

                if (status != null) {

                    RecyclerView contentHistorial = findViewById(R.id.ecrContentHistorial);
                    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
                    linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
                    contentHistorial.setLayoutManager(linearLayoutManager);

                    // Each Estatus becomes one row inflated from historial_row, in list order,
                    // stacked vertically by the layout manager set above.
                    HistorialAdapter adapter = new HistorialAdapter(status, R.layout.historial_row, this);

                    contentHistorial.setAdapter(adapter);

                } else {
                    Toast.makeText(this, getResources().getString(R.string.no_internet_alt), Toast.LENGTH_LONG).show();
                }

            } catch (Exception e) {
            }

            // Reached on both the list path and the toast path, so the spinner shown in getEstatus
            // is hidden either way.
            loading.setVisibility(View.INVISIBLE);
        }
    }

    public void goConfig(View view) {
        Intent intent = new Intent(this, ConfigActivity.class);
        startActivity(intent);
    }
}
