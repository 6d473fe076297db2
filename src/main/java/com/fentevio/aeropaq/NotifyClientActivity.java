/*
 * Opens the URL passed in the "notifyURL" intent extra in a WebView, but only when "userInfo"
 * holds a session ID. Without a session it opens LoginActivity, and without a URL it opens
 * ContentActivity and finishes. MyWebView keeps followed links inside the WebView and shows the
 * spinner while a page loads, hiding it again when the page finishes or fails.
 */
package com.fentevio.aeropaq;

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

public class NotifyClientActivity extends AppCompatActivity {


    private ProgressBar loading;
    /**
     * Only checked for "sessionID", and no other value from it is used here.
     */
    private SharedPreferences objUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notify_client);

        WebView web = findViewById(R.id.ecrWeb);
        loading = findViewById(R.id.ecrLoading);

        mostrarToolbar("", true);

        objUser = getSharedPreferences("userInfo", MODE_PRIVATE);

        if (objUser.contains("sessionID")) {

            Intent intent = getIntent();
            // Null when the launching intent has no "notifyURL" extra.
            String url = intent.getStringExtra("notifyURL");

            if (url != null) {
                web.loadUrl(url);
                web.setWebViewClient(new MyWebView());
            } else {
                // With a session but no URL, the main screen opens instead and this one closes.
                Intent intent1 = new Intent(this, ContentActivity.class);
                startActivity(intent1);
                finish();
            }

        } else {
            goLogin();
        }
    }

    public void goConfig(View view) {
        Intent intent = new Intent(this, ConfigActivity.class);
        startActivity(intent);
    }

    public void goLogin() {// Redireccionar a pantalla Login
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        this.finish();
    }

    public void mostrarToolbar(String title, Boolean back) {

        Toolbar toolbar = findViewById(R.id.ecrToolbarWithBack);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(back);
    }

    private class MyWebView extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true after loading here keeps followed links in this WebView.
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

            // Shown at every page start, including link navigations, and hidden in onPageFinished
            // or onReceivedError.
            if (loading != null) {
                loading.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            if (loading != null && loading.getVisibility() == View.VISIBLE) {
                loading.setVisibility(View.GONE);
            }

            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }
}
