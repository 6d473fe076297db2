/*
 * Lets a user whose ap is already stored in userInfo get back into the app, either by typing their
 * credentials again or through the biometric prompt, and can show a list of receptions before
 * login. Typed credentials are first checked locally against the stored ap, then sent from a
 * background thread through DataFetcherV3, which is given the shared handler to reply on. The same
 * handler receives the reception list that Helpers.getReception is asked for. A successful login
 * by either route opens ContentActivity and finishes this screen.
 */
package com.fentevio.aeropaq;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.transition.Slide;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.fentevio.aeropaq.adapters.RecepcionesAdapter;
import com.fentevio.aeropaq.helpers.CheckInternet;
import com.fentevio.aeropaq.helpers.Helpers;
import com.fentevio.aeropaq.helpers.SaveData;
import com.fentevio.aeropaq.model.Recepciones;
import com.fentevio.aeropaq.webservice.DataFetcherV3;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.concurrent.Executor;

public class SoftLoginActivity extends AppCompatActivity {

    /**
     * Bundle key used both for the login result string and for the reception list in handler
     * messages.
     */
    private static final String RESULT = "result";
    /**
     * Set from the input fields on each click of btnIngresar and read later by the thread started
     * in sendLogin.
     */
    private String user;
    private String pass;
    private TextInputEditText userInput;
    private TextInputEditText passInput;
    private ProgressBar loading;
    private ProgressBar loadingReception;
    private boolean isRefresh = false;
    private SharedPreferences objSession;
    private Button btnIngresar;
    /**
     * Replaced by every reception message; a null or empty list leads to the no packages toast in
     * manageReception.
     */
    private ArrayList<Recepciones> recepciones;
    private SwipeRefreshLayout pullRefresh;
    private Context ctx;
    private ViewGroup content;
    private View preview;
    private Button btnShowPreview;
    private Button btnHidePreview;
    private Button btnBiometrics;
    private Executor executor;
    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;

    /**
     * Bound to the thread that builds the activity, so manageReception and loginProccess touch
     * views on that thread even when a worker thread posts the message. Messages whose what is 500
     * carry a Parcelable list of Recepciones under RESULT; any other what is read as a login
     * result string.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            if (msg.what == 500) {
                recepciones = data.getParcelableArrayList(RESULT);
                manageReception();
            } else {
                String result = data.getString(RESULT);
                // A login result that arrives while the activity is finishing is dropped, so no
                // dialog or new activity is opened from a closing screen.
                if (!isFinishing()) {
                    loginProccess(result);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An empty stored lang means none has been chosen yet, so "es" is applied and saved as the
        // default. In both branches the locale changes before setContentView, so the layout is
        // inflated with it.
        String lang = SaveData.getString(this, "lang");
        if (lang.equals("")) {
            Helpers.changeLang(this, "es");
            SaveData.setString(this, "lang", "es");
        } else {
            Helpers.changeLang(this, lang);
        }

        setContentView(R.layout.activity_soft_login);
        ctx = this;
        userInput = findViewById(R.id.ecrUserInput);
        passInput = findViewById(R.id.ecrPassInput);
        loading = findViewById(R.id.ecrLoading);
        btnIngresar = findViewById(R.id.ecrIngresar);
        content = findViewById(R.id.ecrLinearContentSoftLogin);
        preview = findViewById(R.id.ecrContentPreview);
        btnShowPreview = findViewById(R.id.ecrBtnShowPreview);
        btnHidePreview = findViewById(R.id.ecrBtnHidePreview);
        btnBiometrics = findViewById(R.id.ecrBtnAccessBio);
        loadingReception = findViewById(R.id.ecrLoadingReception);
        pullRefresh = findViewById(R.id.ecrPackageRefresh);
        objSession = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        // The main thread executor makes the biometric callbacks run on the UI thread, where they
        // can show toasts and start activities directly.
        executor = ContextCompat.getMainExecutor(this);

        // The prompt has to exist before initBiometricsLogin wires the button to it.
        configBiometricsListener();
        initBiometricsLogin();


        btnIngresar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays disabled until the input is rejected, an exception is caught, or
                // loginProccess finishes. This stops a second tap from starting a parallel login.
                btnIngresar.setEnabled(false);
                Helpers.hideKeyboard(ctx, v);
                SharedPreferences objUser = getSharedPreferences("userInfo", Context.MODE_PRIVATE);

                try {
                    user = userInput.getText().toString();
                    pass = passInput.getText().toString();
                    // The typed user must equal this stored value exactly. If nothing is stored,
                    // the value is empty and any non-blank user is rejected by the second branch.
                    String userSaved = objUser.getString("ap", "");
                    // The blank check uses trim but the comparison below does not, so a user typed
                    // as "abc " passes here yet does not match a stored "abc".
                    if (user.trim().isEmpty() || pass.trim().isEmpty()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ctx)
                                .setMessage(getResources().getString(R.string.st_error_login_failed))
                                .setPositiveButton(getResources().getString(R.string.btn_ok), null);
                        builder.show();
                        btnIngresar.setEnabled(true);
                    } else if (!user.equals(userSaved)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ctx)
                                .setMessage(getResources().getString(R.string.str_error_ap_diff))
                                .setPositiveButton(getResources().getString(R.string.btn_ok), null);
                        builder.show();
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

        btnShowPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The panel slides in at once. The list itself is shown by manageReception when
                // handler receives a message with what 500.
                Helpers.getReception(handler, loadingReception, objSession, "", "");
                showAndHidePreview(true);
            }
        });

        btnHidePreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAndHidePreview(false);
            }
        });

        pullRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Uses the same request as the show button; manageReception turns off the refresh
                // indicator when the reply arrives.
                Helpers.getReception(handler, loadingReception, objSession, "", "");
            }
        });

        // Runs here and again in onResume, so the flags are checked each time the screen comes
        // back.
        hideBtnBioAndPreview();
    }

    @Override
    public void onResume() {
        super.onResume();
        hideBtnBioAndPreview();
    }

    private void configBiometricsListener() {
        biometricPrompt = new BiometricPrompt(SoftLoginActivity.this, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                // Errors include the user tapping the negative button, so cancelling also shows
                // this toast with the system's message.
                Toast.makeText(getApplicationContext(), "Error: " + errString, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onAuthenticationSucceeded(
                    @NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                // A passed biometric check opens ContentActivity directly, without sending any
                // credentials through DataFetcherV3.
                startMainActivity();
            }

            @Override
            public void onAuthenticationFailed() {
                // A face or finger that does not match shows nothing from this code; the system
                // prompt stays open for another try.
                super.onAuthenticationFailed();
            }
        });
    }

    private void initBiometricsLogin() {
        // A negative button text is required when device credentials are not allowed. Its label is
        // the cancelar string.
        promptInfo = new BiometricPrompt.PromptInfo.Builder().setTitle(getResources().getString(R.string.str_faceid))
                .setNegativeButtonText(getResources().getString(R.string.cancelar))
                .build();

        btnBiometrics.setOnClickListener(view -> {
            biometricPrompt.authenticate(promptInfo);
        });

    }

    private void sendLogin() {
        loading.setVisibility(View.VISIBLE);

        // The ping check and the login run off the main thread. Every outcome comes back to
        // loginProccess through handler.
        new Thread() {
            @Override
            public void run() {
                CheckInternet con = new CheckInternet();

                if (con.checkPing()) {
                    DataFetcherV3 fetcher = new DataFetcherV3();
                    fetcher.checkForLogin(user, pass, handler);
                } else {
                    // When the ping check fails, the NOINTERNET result is posted in the same form
                    // a server reply would take, so loginProccess can show the no internet dialog.
                    Message msg = handler.obtainMessage();
                    Bundle bundle = new Bundle();
                    bundle.putString(RESULT, "NOINTERNET");
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            }
        }.start();
    }

    /**
     * Null, the literal anyType{}, and NOINTERNET each fail with a dialog. Any other string counts
     * as a login only if splitting it on | gives more than six parts: a|b|c|d|e|f|g gives seven
     * and succeeds, while a|b|c gives three and fails. The spinner and button are reset in every
     * case, including after ContentActivity is started.
     */
    private void loginProccess(String result) {
        boolean logged = false;

        if (result == null || result.equals("anyType{}") || result.equals("NOINTERNET")) {
            AlertDialog.Builder builder;

            // The null check is repeated because the outer branch also lets null in, and calling
            // equals on null would throw.
            if (result != null && result.equals("NOINTERNET")) {
                builder = new AlertDialog.Builder(ctx).setMessage(getResources().getString(R.string.no_internet))
                        .setPositiveButton(getResources().getString(R.string.btn_ok), null);
            } else {
                builder = new AlertDialog.Builder(ctx).setMessage(getResources().getString(R.string.verificar_datos))
                        .setPositiveButton(getResources().getString(R.string.btn_ok), null);
            }

            builder.show();
            logged = false;
        } else {
            // split takes a regular expression, so the pipe must be escaped. Trailing empty parts
            // are dropped, so a|b|c|d|e|f| gives six parts and fails.
            String[] resultSplitted = result.split("\\|");

            if (resultSplitted.length > 6) {
                logged = true;
            } else {
                logged = false;
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx)
                        .setMessage(getResources().getString(R.string.st_error_login_failed_due_to_unkonw_user))
                        .setPositiveButton(getResources().getString(R.string.btn_ok), null);
                builder.show();
            }
        }
        if (logged) {
            startMainActivity();
        }

        loading.setVisibility(View.INVISIBLE);
        btnIngresar.setEnabled(true);
    }

    public void startMainActivity() {
        Intent i = new Intent(ctx, ContentActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * The View parameter makes the signature fit a layout onClick handler. Only the accept button
     * of the dialog calls Helpers.closeSession.
     */
    public void desvincular(View view) {
        Helpers.hideKeyboard(ctx, view);
        DialogInterface.OnClickListener clickAccept = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Helpers.closeSession(ctx, true);
            }
        };

        Helpers.showDialogMessage(ctx, clickAccept, getResources().getString(R.string.str_devincular_txt), getResources().getString(R.string.str_devincular));
    }

    /**
     * Slides the preview panel in from, or out to, the bottom over 200 ms. beginDelayedTransition
     * has to be called before the visibility change for that change to be animated. Only
     * ecrContentPreview is given the slide.
     */
    private void showAndHidePreview(boolean show) {
        Transition transition = new Slide(Gravity.BOTTOM);
        transition.setDuration(200);
        transition.addTarget(R.id.ecrContentPreview);
        TransitionManager.beginDelayedTransition(content, transition);
        preview.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * A new layout manager and adapter are set for each reception message, so a pull to refresh
     * replaces the list instead of adding to it. A null or empty list only shows the toast and
     * leaves any earlier list on screen. Both progress indicators are stopped in every case.
     */
    private void manageReception() {
        if (recepciones != null) {
            if (recepciones.size() > 0) {
                RecyclerView rv = findViewById(R.id.ecrContentRecepciones);
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(ctx);
                linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
                rv.setLayoutManager(linearLayoutManager);
                RecepcionesAdapter adapter = new RecepcionesAdapter(recepciones, R.layout.recepciones_row, this);
                rv.setAdapter(adapter);
            } else {
                Toast.makeText(ctx, getResources().getString(R.string.sin_paquetes), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(ctx, getResources().getString(R.string.sin_paquetes), Toast.LENGTH_LONG).show();
        }

        loadingReception.setVisibility(View.INVISIBLE);
        pullRefresh.setRefreshing(false);
    }

    private void hideBtnBioAndPreview() {
        // Each button is hidden when its flag is false. This code never makes them visible, so
        // when a flag is true the button keeps whatever visibility the layout gives it.
        if (!SaveData.getBoolean(this.ctx, "biometrics")) {
            btnBiometrics.setVisibility(View.GONE);
        }

        if (!SaveData.getBoolean(this.ctx, "preview")) {
            btnShowPreview.setVisibility(View.GONE);
        }
    }
}
