/*
 * Shows the status page for one tracking number, passed as the trackingNumber intent extra, in a
 * WebView when userInfo holds a sessionID. With no session it goes to LoginActivity, and with no
 * extra it goes back to ContentActivity; both paths finish this activity. Unlike the other web
 * screens, its MyWebView client never hides the page or injects a style script; it only switches
 * the progress bar on and off.
 */
package com.fentevio.aeropaq;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class TrackingActivity extends AppCompatActivity {
    private WebView web;
    private ProgressBar loading;
    private SharedPreferences objUser;
    private SharedPreferences vistaPaquete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity_chat layout must contain ecrWeb, ecrLoading and ecrToolbarWithBack for the
        // lookups in this class.
        setContentView(R.layout.activity_chat);

        loading = findViewById(R.id.ecrLoading);

        mostrarToolbar("", true);

        objUser = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        vistaPaquete = getSharedPreferences("vistaPaquete", Context.MODE_PRIVATE);

        if(objUser.contains("sessionID")){ //load webview if a session is stored in sharedPreferences
            String trackingNumber = getIntent().getStringExtra("trackingNumber");

            if(trackingNumber != null) {
                // Any exception thrown while setting up the WebView is caught and nothing else
                // happens, so the screen stays without a loaded page and web may still be null for
                // onStop.
                try {
                    // The number is appended as it is received, e.g. an extra of 123 loads
                    // Estatus.aspx?id=123.
                    String url = "https://portal.example/lg-es/ut/Estatus.aspx?id=" + trackingNumber;
                    web = findViewById(R.id.ecrWeb);
                    loading = findViewById(R.id.ecrLoading);

                    web.getSettings().setJavaScriptEnabled(true);
                    web.loadUrl(url);
                    web.setWebViewClient(new MyWebView());
                }
                catch (Exception err){}
            }
            else{
                // With no tracking number there is nothing to show, so it returns to
                // ContentActivity and closes this screen.
                Intent i = new Intent(this, ContentActivity.class);
                startActivity(i);
                finish();
            }

        }else{
            goLogin();
        }
    }

    @Override
    public void onStop(){
        super.onStop();
        // web is only set up when a tracking number was received
        if (web != null) {
            web.stopLoading();
        }
    }

    public void mostrarToolbar(String titulo, Boolean atras) {
        Toolbar toolbar = findViewById(R.id.ecrToolbarWithBack);
        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setTitle(titulo);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(atras);
    }

    /**
     * Finishing here keeps Back from returning to a screen that has no session.
     */
    public void goLogin(){
        Intent i = new Intent(this, LoginActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * The signature fits a layout onClick handler. Unlike goLogin, it leaves this activity on the
     * back stack.
     */
    public void goConfig(View v){
        Intent i = new Intent(this, ConfigActivity.class);
        startActivity(i);
    }

    //-------------------------------- MyWebView ---------------------------------
    private class MyWebView extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link stays inside this WebView, and returning true stops the default handling.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The spinner is hidden once the page is done; the page itself was never hidden during
            // the load.
            if (loading != null && loading.getVisibility() == View.VISIBLE)
                loading.setVisibility(View.GONE);
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The page stays visible while it loads; only the progress bar is shown over it.
            if (loading != null)
                loading.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (loading != null && loading.getVisibility() == View.VISIBLE)
                loading.setVisibility(View.GONE);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

    }
    //-------------------------------- MyWebView ---------------------------------
}
