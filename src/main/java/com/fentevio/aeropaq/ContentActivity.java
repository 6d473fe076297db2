/*
 * Main signed-in screen: it applies the saved language, builds a left navigation drawer whose menu
 * list is rebuilt through a Handler, and shows the reception list fragment in the content frame.
 * With no sessionID in the userInfo preferences it hands off to LoginActivity. Otherwise it wires
 * drawer controls for logout, the biometrics and preview switches, language choice and a credits
 * WebView, then checks the terms preferences and may return to InitActivity. A pending
 * notification URL stored in preferences is opened once, in onCreate or onResume, and cleared
 * before launch.
 */
package com.fentevio.aeropaq;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fentevio.aeropaq.adapters.MenuAdapter;
import com.fentevio.aeropaq.fragments.CalculadoraFragment;
import com.fentevio.aeropaq.fragments.CuentaFragment;
import com.fentevio.aeropaq.fragments.EstadosFragment;
import com.fentevio.aeropaq.fragments.InformacionFragment;
import com.fentevio.aeropaq.fragments.PagosFragment;
import com.fentevio.aeropaq.fragments.PreCheckinFragment;
import com.fentevio.aeropaq.fragments.PromocionesFragment;
import com.fentevio.aeropaq.fragments.RecepcionesFragment;
import com.fentevio.aeropaq.helpers.Helpers;
import com.fentevio.aeropaq.helpers.SaveData;
import com.fentevio.aeropaq.model.Menu;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.Map;

public class ContentActivity extends AppCompatActivity {

    /**
     * Set when the logout button closes the drawer; onDrawerClosed checks it so the session is
     * closed only after the drawer has finished closing. Nothing resets it.
     */
    private boolean flagLogOut = false;
    private DrawerLayout drawer;
    /**
     * Header view of the NavigationView; every drawer widget, including the menu RecyclerView, is
     * looked up inside it.
     */
    private View menuLeftLayout;
    /**
     * Both loading and web are assigned only in onDrawerOpened, so they stay null until the drawer
     * is first opened.
     */
    private ProgressBar loading;
    private WebView web;
    private SwitchCompat switchBio, switchPre;
    private SharedPreferences objUser, terminos;
    /**
     * Replaced by a new list on every loadMenuList call, not cleared in place.
     */
    private ArrayList<Menu> menus = new ArrayList<>();

    /**
     * Index into the language code and name arrays built in onCreate: 0 for es, 1 for en. It
     * preselects the dialog choice and is updated when the user picks another language.
     */
    int langSelect = 0;

    /**
     * Receives menu commands on the main thread; the same handler is passed to MenuAdapter and
     * used by the language dialog. A what of 0 closes the drawer, and 1 to 9 rebuild the menu with
     * that value as the current entry.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {

            switch (msg.what) {

                case 0:

                    closeLeftMenu();
                    break;

                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:

                    // msg.what goes straight through as the menu type, so 3 rebuilds the list with
                    // the pre check-in entry marked current, while 9 matches none of the eight
                    // entries and leaves all unmarked.
                    loadMenuList(msg.what);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String sessionLang = SaveData.getString(this, "lang");

        // An empty stored value means no language was ever chosen: Spanish is applied and saved,
        // and langSelect keeps 0. Any stored code other than en also leaves langSelect at 0 but is
        // still applied.
        if (sessionLang.equals("")) {
            Helpers.changeLang(this, "es");
            SaveData.setString(this, "lang", "es");
        } else {

            if (sessionLang.equals("en")) {
                langSelect = 1;
            }

            Helpers.changeLang(this, sessionLang);
        }

        setContentView(R.layout.activity_content);

        objUser = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        drawer = findViewById(R.id.ecrMenuDraw);

        // set left menu
        NavigationView navView = findViewById(R.id.ecrMenuLeft);
        menuLeftLayout = navView.getHeaderView(0);

        // Built before the session check, so the drawer menu exists even on the path that goes to
        // login, with Recepciones marked current.
        loadMenuList(1);

        if (objUser.contains("sessionID")) {

            // A notification URL left in these preferences is opened once: they are cleared with
            // apply before the launch, and because apply updates the in-memory values at once, the
            // onResume that follows finds no url and does not open it again.
            SharedPreferences notifyURL = getSharedPreferences("notifyURL", Context.MODE_PRIVATE);

            if (notifyURL.contains("url")) {

                Intent iWebActivity = new Intent(ContentActivity.this, NotifyClientActivity.class);
                iWebActivity.putExtra("notifyURL", notifyURL.getString("url", ""));
                iWebActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                SharedPreferences.Editor notifyEditor = notifyURL.edit();
                notifyEditor.clear();
                notifyEditor.apply();
                startActivity(iWebActivity);
            }

            // Added, not replaced, on this first creation; the language dialog later replaces it.
            RecepcionesFragment recepcionesFG = new RecepcionesFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.ecrFrameContent, recepcionesFG).commit();

            switchBio = menuLeftLayout.findViewById(R.id.ecrAccessSwitchBio);
            switchPre = menuLeftLayout.findViewById(R.id.ecrAccessSwitchPre);

            DrawerLayout.DrawerListener mDrawerListener = new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {

                }

                @Override
                public void onDrawerOpened(View drawerView) {

                    // Restores the switch states from stored values each time the drawer opens;
                    // setChecked fires the change listeners below only when the state actually
                    // changes.
                    if (drawer.isDrawerOpen(GravityCompat.START)) {

                        web = menuLeftLayout.findViewById(R.id.ecrWeb);
                        loading = menuLeftLayout.findViewById(R.id.ecrLoading);

                        switchBio.setChecked(SaveData.getBoolean(ContentActivity.this, "biometrics"));
                        switchPre.setChecked(SaveData.getBoolean(ContentActivity.this, "preview"));

                        // The credits page is reloaded on every open.
                        loadWebMenuLeft();
                    }
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    // Runs on every close once flagLogOut is set, since the flag is never cleared.
                    if (flagLogOut) {
                        Helpers.closeSession(ContentActivity.this, true);
                    }
                }

                @Override
                public void onDrawerStateChanged(int newState) {

                }
            };

            drawer.addDrawerListener(mDrawerListener);

            TextView userName = menuLeftLayout.findViewById(R.id.ecrUserName);
            TextView userAp = menuLeftLayout.findViewById(R.id.ecrUserAp);
            userName.setText(Helpers.capitalize(objUser.getString("name", "")));
            userAp.setText(objUser.getString("ap", ""));

            ImageView logOut = menuLeftLayout.findViewById(R.id.ecrBtnLogOut);

            logOut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Only acts while the drawer is open; the session itself is closed later in
                    // onDrawerClosed.
                    if (drawer.isDrawerOpen(GravityCompat.START)) {
                        drawer.closeDrawer(GravityCompat.START);
                        flagLogOut = true;
                    }
                }
            });

            switchBio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // checkBiometrics returns a map holding a Boolean status and a message. When
                    // status is false the stored preference is forced to false, the message is
                    // shown and the switch is unchecked, whatever the user chose.
                    Map<String, Object> bioResponse = Helpers.checkBiometrics(ContentActivity.this);

                    if ((Boolean) bioResponse.get("status")) {
                        SaveData.setBoolean(ContentActivity.this, "biometrics", isChecked);
                    } else {
                        SaveData.setBoolean(ContentActivity.this, "biometrics", false);
                        // We disable the button
                        String mssg = (String) bioResponse.get("message");
                        Toast.makeText(ContentActivity.this, mssg, Toast.LENGTH_LONG).show();
                        // Unchecking a checked switch re-enters this listener with isChecked
                        // false, which stores false again.
                        switchBio.setChecked(false);
                    }
                }
            });

            switchPre.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SaveData.setBoolean(ContentActivity.this, "preview", isChecked);
                }
            });

            // langCodes and langNames must stay in the same order, since the dialog's chosen index
            // picks from both and langSelect indexes them.
            String langCodes[] = {
                    "es",
                    "en",
            };

            String langNames[] = {
                    getResources().getString(R.string.str_lang_es),
                    getResources().getString(R.string.str_lang_en),
            };

            ImageView btnTranslate = menuLeftLayout.findViewById(R.id.ecrBtnTransalate);

            btnTranslate.setOnClickListener(v -> {
                if (drawer.isDrawerOpen(GravityCompat.START)) {

                    new AlertDialog.Builder(ContentActivity.this)
                            .setTitle(getString(R.string.str_change_lang))
                            .setSingleChoiceItems(langNames, langSelect, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Closes the drawer now and rebuilds the menu 400 ms later;
                                    // the language change below runs before that delayed rebuild,
                                    // which marks Recepciones current to match the fragment
                                    // swapped in below.
                                    handler.sendEmptyMessage(0);
                                    handler.sendEmptyMessageDelayed(1, 400);

                                    langSelect = which;

                                    Helpers.changeLang(ContentActivity.this, langCodes[which]);
                                    SaveData.setString(ContentActivity.this, "lang", langCodes[which]);

                                    // A fresh RecepcionesFragment replaces the current content
                                    // without a back stack entry, so Back does not return to the
                                    // previous screen.
                                    getSupportFragmentManager()
                                            .beginTransaction()
                                            .replace(R.id.ecrFrameContent, new RecepcionesFragment())
                                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                            .disallowAddToBackStack()
                                            .commit();

                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(getString(R.string.btn_cancel), null)
                            .show();

                }
            });

            // -- SHOW TERMS AND CONDITIONS
            terminos = getSharedPreferences("terminos", Context.MODE_PRIVATE);

            // Without an accepted-terms entry the user is sent to InitActivity and this activity
            // ends.
            if (!terminos.contains("terminosAceptados")) {
                startActivity(new Intent(ContentActivity.this, InitActivity.class));
                finish();
            } else {
                // With terms accepted, the terms screen is skipped only when the stored
                // biometrics_hide_vp flag is true; otherwise InitActivity is shown again and this
                // activity ends.
                if (SaveData.getBoolean(ContentActivity.this, "biometrics_hide_vp") || SaveData.getBoolean(ContentActivity.this, "biometrics_hide_vp")) {

                } else {
                    // show the terms screen again
                    startActivity(new Intent(ContentActivity.this, InitActivity.class));
                    finish();
                }
            }

        } else {
            goLogin();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // objUser was set in onCreate, which always runs before onResume. The notification
        // handling mirrors onCreate, so a URL stored while the activity was paused is opened on
        // return.
        if (objUser.contains("sessionID")) {
            SharedPreferences notifyURL = getSharedPreferences("notifyURL", Context.MODE_PRIVATE);

            if (notifyURL.contains("url")) {

                Intent iWebActivity = new Intent(ContentActivity.this, NotifyClientActivity.class);
                iWebActivity.putExtra("notifyURL", notifyURL.getString("url", ""));
                iWebActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                SharedPreferences.Editor notifyEditor = notifyURL.edit();
                notifyEditor.clear();
                notifyEditor.apply();
                startActivity(iWebActivity);
            }

        } else {
            goLogin();
        }
    }

    /**
     * Takes a View so it can serve as a click handler; the keyboard is hidden first, then the
     * drawer is toggled.
     */
    public void openMenu(View v) {
        hideKeyboard(v);

        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            drawer.openDrawer(GravityCompat.START);
        }
    }

    public void goLogin() {
        startActivity(new Intent(ContentActivity.this, LoginActivity.class));
        finish();
    }

    /**
     * Builds eight entries in fixed order, each with a new fragment instance, and marks the one
     * whose position from 1 to 8 equals type. It also installs a fresh layout manager and
     * MenuAdapter on each call, so the whole list is redrawn with the current resource strings.
     */
    private void loadMenuList(int type) {

        menus = new ArrayList<>();

        Menu recepciones = new Menu(getResources().getString(R.string.recepciones), R.drawable.plane, new RecepcionesFragment());
        if (type == 1) {
            recepciones.setCurrent(true);
        }
        menus.add(recepciones);

        Menu pagos = new Menu(getResources().getString(R.string.str_pagos), R.drawable.card_menu, new PagosFragment());
        if (type == 2) {
            pagos.setCurrent(true);
        }
        menus.add(pagos);

        Menu precheckin = new Menu(getResources().getString(R.string.pre_check_in), R.drawable.box, new PreCheckinFragment());
        if (type == 3) {
            precheckin.setCurrent(true);
        }
        menus.add(precheckin);

        Menu calculadora = new Menu(getResources().getString(R.string.calculadora), R.drawable.calculadora, new CalculadoraFragment());
        if (type == 4) {
            calculadora.setCurrent(true);
        }
        menus.add(calculadora);

        Menu estados = new Menu(getResources().getString(R.string.estados), R.drawable.estados, new EstadosFragment());
        if (type == 5) {
            estados.setCurrent(true);
        }
        menus.add(estados);

        Menu informacion = new Menu(getResources().getString(R.string.informaci_n), R.drawable.informacion, new InformacionFragment());
        if (type == 6) {
            informacion.setCurrent(true);
        }
        menus.add(informacion);

        Menu miCuenta = new Menu(getResources().getString(R.string.mi_cuenta), R.drawable.profile, new CuentaFragment());
        if (type == 7) {
            miCuenta.setCurrent(true);
        }
        menus.add(miCuenta);

        Menu promo = new Menu(getResources().getString(R.string.promo), R.drawable.promo, new PromocionesFragment());
        if (type == 8) {
            promo.setCurrent(true);
        }
        menus.add(promo);

        RecyclerView rvMenu = menuLeftLayout.findViewById(R.id.ecrContentMenu);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(RecyclerView.VERTICAL);
        rvMenu.setLayoutManager(manager);

        MenuAdapter ra = new MenuAdapter(menus, R.layout.menu_row, this, handler, objUser);
        rvMenu.setAdapter(ra);
    }

    /**
     * Guarded so it does nothing when the drawer is already closed.
     */
    private void closeLeftMenu() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
    }

    private void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0); //hide keyboard
        }
    }

    /**
     * JavaScript is enabled before loading; the client is attached right after loadUrl, and its
     * callbacks show and hide the loading bar.
     */
    private void loadWebMenuLeft() {
        web.getSettings().setJavaScriptEnabled(true);

        String url = "https://www.shipper.example/cdn/m/app_credits.php?bg=454545&color=fff";
        web.loadUrl(url);
        web.setWebViewClient(new MyWebView());
    }

    /**
     * Keeps link navigation inside the drawer's WebView and toggles the loading bar around page
     * loads; loading is null-checked because it is assigned only once the drawer opens.
     */
    private class MyWebView extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Loading the URL here and returning true keeps the navigation in this WebView instead
            // of handing it to another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            if (loading != null && loading.getVisibility() == View.VISIBLE) {
                loading.setVisibility(View.GONE);
            }

            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            if (loading != null) {
                loading.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            // Hides the bar on error just as on finish, so a failed load does not leave the
            // spinner visible.
            if (loading != null && loading.getVisibility() == View.VISIBLE) {
                loading.setVisibility(View.GONE);
            }

            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }
}
