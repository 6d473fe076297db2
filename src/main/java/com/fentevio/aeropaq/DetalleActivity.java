/*
 * Shows the detail of one received package from values saved in the vistaPaquete preferences when
 * a session exists, and otherwise sends the user to login. Its click handlers open the reception
 * history, post check-in and payment screens, and copy a tapped text to the clipboard.
 */
package com.fentevio.aeropaq;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class DetalleActivity extends AppCompatActivity {

    /**
     * Kept as a field because goHistorial reads the reception number from it.
     */
    private TextView recepcion;
    private SharedPreferences objUser, vistaPaquete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detalle);

        TextView estado = findViewById(R.id.ecrEstado);
        recepcion = findViewById(R.id.ecrLinRecRes);
        TextView tracking = findViewById(R.id.ecrLinTraRes);
        TextView fecha = findViewById(R.id.ecrLinFecRes);
        TextView suplidor = findViewById(R.id.ecrLinSupRes);
        TextView paquetes = findViewById(R.id.ecrLinPaqRes);
        TextView peso = findViewById(R.id.ecrLinPesRes);
        TextView volumen = findViewById(R.id.ecrLinVolRes);
        TextView descripcion = findViewById(R.id.ecrDesVolRes);
        TextView total = findViewById(R.id.ecrDesTotRes);
        ProgressBar progressBarRcd = findViewById(R.id.ecrProgresBar);
        LinearLayout linearTotal = findViewById(R.id.ecrLinearTotal);

        mostrarToolbar("", true);

        objUser = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        vistaPaquete = getSharedPreferences("vistaPaquete", Context.MODE_PRIVATE);

        if (objUser.contains("sessionID")) {

            Log.d("ECR", "onCreate: " + vistaPaquete.toString());

            // SharedPreferences getters throw ClassCastException when a key holds another type;
            // the catch swallows it, so every field after the failing one keeps its layout text.
            try {

                estado.setText(vistaPaquete.getString("estado", ""));
                recepcion.setText(vistaPaquete.getString("recepcion", ""));

                String trackingNumber = vistaPaquete.getString("tracking", "");
                // The literal anyType{} is shown as the not-available text instead of being
                // displayed raw.
                if (trackingNumber.equals("anyType{}")) {
                    tracking.setText(getResources().getString(R.string.str_no_disponible));
                } else {
                    tracking.setText(trackingNumber);
                }

                fecha.setText(vistaPaquete.getString("fecha", ""));
                suplidor.setText(vistaPaquete.getString("suplidor", ""));
                paquetes.setText(vistaPaquete.getString("paquetes", ""));
                peso.setText(vistaPaquete.getString("peso", ""));
                volumen.setText(vistaPaquete.getString("volumen", ""));
                descripcion.setText(vistaPaquete.getString("descripcion", ""));

                int progreso = vistaPaquete.getInt("progreso", 0);
                progressBarRcd.setProgress(progreso);

                // The total appears only at full progress: a stored progreso of 100 with total
                // 1500 shows RD$1500, while any lower value leaves the total row at its layout
                // visibility.
                if (progreso == 100) {
                    total.setText("RD$" + vistaPaquete.getString("total", ""));
                    linearTotal.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
                // Error to load receipt
            }
        } else {
            goLogin();
        }
    }

    /*
     * TOOLBAR to custom CONTENT RECEIPT
     */
    public void mostrarToolbar(String sTitulo, Boolean showBack) {

        // Installs the toolbar as the action bar with the given title and, when showBack is true,
        // the up arrow.
        Toolbar myToolbar = findViewById(R.id.ecrToolbarWithBack);
        setSupportActionBar(myToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(sTitulo);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(showBack);
    }

    public void goLogin() {
        startActivity(new Intent(DetalleActivity.this, LoginActivity.class));
        finish();
    }

    public void goHistorial(View v) {
        // The trimmed text must be non-empty; the untrimmed text is what HistorialActivity
        // receives as numRecepcion.
        if (!recepcion.getText().toString().trim().isEmpty()) {
            Intent historialActivity = new Intent(DetalleActivity.this, HistorialActivity.class);
            historialActivity.putExtra("numRecepcion", recepcion.getText().toString());
            startActivity(historialActivity);
        } else {
            Toast.makeText(this, this.getResources().getString(R.string.error_general), Toast.LENGTH_LONG).show();
        }
    }

    public void goPostCheckin(View v) {
        startActivity(new Intent(DetalleActivity.this, PostCheckinActivity.class));
    }

    public void goPay(View v) {
        // Below Android 7.0 (API 24) payment opens in the external browser with the user's ap and
        // cc values URL-encoded into the query; from API 24 on, PayActivity handles it inside the
        // app.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
            String url = "https://www.shipper.example/pay-app/index.php";
            String token = "?tk=PAY_TOKEN_PLACEHOLDER";
            url += token;
            url += "&u=" + Uri.encode(objUser.getString("ap", ""));
            url += "&p=" + Uri.encode(objUser.getString("cc", ""));
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } else {
            startActivity(new Intent(DetalleActivity.this, PayActivity.class));
        }
    }

    public void copyText(View v) {
        try {
            // Meant for TextView taps; any other view makes the cast throw, and the catch reports
            // it with the same error toast.
            final TextView tvGeneric = (TextView) v;

            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("clipboard", tvGeneric.getText().toString());

            if (clipboard != null) {
                clipboard.setPrimaryClip(clip);

                tvGeneric.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

                Toast.makeText(this, this.getResources().getString(R.string.str_text_copy_succefully), Toast.LENGTH_LONG).show();

                // The primary-color highlight is cleared after 1000 ms as visual confirmation of
                // the copy.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tvGeneric.setBackgroundColor(getResources().getColor(R.color.transparent));
                    }
                }, 1000);

            } else {
                Toast.makeText(this, "Error to copy", Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
            Toast.makeText(this, "Error to copy", Toast.LENGTH_LONG).show();
        }
    }
}
