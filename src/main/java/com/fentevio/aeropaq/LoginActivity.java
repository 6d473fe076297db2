/*
 * Signs the user in, or goes straight to ContentActivity when "userInfo" already holds a session
 * ID. A "value" extra in the launching intent is first saved as "url" in the "notifyURL"
 * preferences. The login button checks that both fields are filled, then sendLogin starts a
 * background thread. That thread passes the credentials and the handler to
 * DataFetcherV3.checkForLogin, or posts "NOINTERNET" itself when checkPing fails. Whatever reaches
 * the handler under RESULT goes to loginProccess, which parses it, stores the session and opens
 * ContentActivity, or else shows an error dialog. The button stays disabled and the spinner
 * visible from the click until loginProccess ends.
 */
package com.fentevio.aeropaq;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.fentevio.aeropaq.helpers.CheckInternet;
import com.fentevio.aeropaq.helpers.Helpers;
import com.fentevio.aeropaq.webservice.DataFetcherV3;
import com.google.android.material.textfield.TextInputEditText;

public class LoginActivity extends AppCompatActivity {//Activity de inicio de sesion

    private TextInputEditText userInput, passInput;
    private ProgressBar loading;
    /**
     * Kept as fields because the worker thread in sendLogin reads them after onClick returns; pass
     * is later stored under "cc".
     */
    private String user, pass;
    private Button btnIngresar;

    private static final String RESULT = "result";

    /**
     * Runs on the main thread; a result that arrives after the activity began finishing is
     * dropped, leaving no dialog and no spinner change.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            Bundle bundle = msg.getData();
            String data = bundle.getString(RESULT);

            if (!LoginActivity.this.isFinishing()) {
                loginProccess(data);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {//Inicialización del la Actividad
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        Helpers.isGooglePlayServicesAvailable(this);

        if (getIntent().getExtras() != null) {
            // Only the first "value" extra is kept, and other extras are ignored.
            for (String key : getIntent().getExtras().keySet()) {
                if (key.equals("value")) {
                    Object value = getIntent().getExtras().get(key);
                    SharedPreferences objUrl = getSharedPreferences("notifyURL", MODE_PRIVATE);
                    SharedPreferences.Editor editor = objUrl.edit();
                    editor.putString("url", value.toString());
                    editor.apply();
                    break;
                }
            }
        }

        SharedPreferences objUser = getSharedPreferences("userInfo", MODE_PRIVATE);

        // With a session, the form views are never looked up, and this activity finishes in
        // startMainActivity.
        if (objUser.contains("sessionID")) {
            startMainActivity();
        } else {
            //Inicialicación de Views
            userInput = findViewById(R.id.ecrUserInput);
            passInput = findViewById(R.id.ecrPassInput);
            loading = findViewById(R.id.ecrLoading);
            btnIngresar = findViewById(R.id.ecrIngresar);

            btnIngresar.setOnClickListener(new View.OnClickListener() {//Listener del botón ingresar

                @Override
                public void onClick(View v) {//Funcion de ejecución del button
                    // Disabled so a second tap cannot start a second login thread; it is
                    // re-enabled on empty input, on an exception, and at the end of loginProccess.
                    btnIngresar.setEnabled(false);
                    Helpers.hideKeyboard(LoginActivity.this, v);

                    try {
                        user = userInput.getText().toString();
                        pass = passInput.getText().toString();

                        // trim makes whitespace-only input count as empty, so such input never
                        // reaches the network.
                        if (user.trim().isEmpty() || pass.trim().isEmpty()) {
                            new AlertDialog.Builder(LoginActivity.this).setMessage(getResources().getString(R.string.st_error_login_failed)).setPositiveButton(getResources().getString(R.string.btn_ok), null).show();
                            btnIngresar.setEnabled(true);
                        } else {
                            sendLogin();
                        }
                    } catch (Exception e) {
                        btnIngresar.setEnabled(true);
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void sendLogin() {

        loading.setVisibility(View.VISIBLE);

        new Thread() {
            @Override
            public void run() {

                if (new CheckInternet().checkPing()) {
                    new DataFetcherV3().checkForLogin(user, pass, handler);
                } else {

                    Message msg = handler.obtainMessage();
                    Bundle bundle = new Bundle();
                    // A fixed marker string that loginProccess tells apart from a server reply.
                    bundle.putString(RESULT, "NOINTERNET");
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            }
        }.start();
    }

    private void loginProccess(String data) {

        // A null reply and the "anyType{}" reply both fall to the last branch and show
        // verificar_datos.
        if (data != null && !data.equals("anyType{}") && !data.equals("NOINTERNET")) {

            String[] array = data.split("\\|");

            // At least seven pipe-separated fields are needed, though only fields 0, 1, 4 and 5
            // are read. For example, "S1|ana|x|y|R9|lopez|z" stores sessionID S1, name ANA, rutaID
            // R9 and ap LOPEZ, while a six-field reply shows the unknown-user dialog.
            if (array.length > 6) {

                SharedPreferences objUser = getSharedPreferences("userInfo", MODE_PRIVATE);

                SharedPreferences.Editor editor = objUser.edit();
                editor.putString("name", array[1].toUpperCase());
                editor.putString("ap", array[5].toUpperCase());
                editor.putString("sessionID", array[0]);
                editor.putString("rutaID", array[4]);
                // The typed password is kept under "cc", and PayActivity posts it to the payment
                // page.
                editor.putString("cc", this.pass);
                editor.apply();

                startMainActivity();

            } else {
                new AlertDialog.Builder(LoginActivity.this).setMessage(getResources().getString(R.string.st_error_login_failed_due_to_unkonw_user)).setPositiveButton(getResources().getString(R.string.btn_ok), null).show();
            }

        } else if (data != null && data.equals("NOINTERNET")) {
            new AlertDialog.Builder(LoginActivity.this).setMessage(getResources().getString(R.string.no_internet)).setPositiveButton(getResources().getString(R.string.btn_ok), null).show();
        } else {
            new AlertDialog.Builder(LoginActivity.this).setMessage(getResources().getString(R.string.verificar_datos)).setPositiveButton(getResources().getString(R.string.btn_ok), null).show();
        }

        // Runs after every branch, so the form is usable again after any failure dialog.
        btnIngresar.setEnabled(true);
        loading.setVisibility(View.INVISIBLE);
    }

    public void startMainActivity() {
        Intent intent = new Intent(this, ContentActivity.class);
        startActivity(intent);
        this.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // finish is called, and the key still goes on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // back button
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    public void GoRecuperarPass(View v) {

        Intent intent = new Intent(this, RecuperarPassActivity.class);
        this.startActivity(intent);
    }

    public void GoRegistro(View view) {
        Intent intent = new Intent(this, InscripcionActivity.class);
        startActivity(intent);
    }

    public void GoTerminales(View view) {
        Intent intent = new Intent(this, TerminalesActivity.class);
        startActivity(intent);
    }

    public void GoAeropaq(View view) {
        // Opens the site in whichever app handles web links.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.courier.example"));
        startActivity(intent);
    }
}
