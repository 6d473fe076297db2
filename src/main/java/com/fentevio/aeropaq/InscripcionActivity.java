/*
 * Shows the membership sign-up web page in a WebView with JavaScript on. MyWebView keeps every
 * link inside the WebView and hides the page behind a spinner while it loads. When a page
 * finishes, MyWebView runs the ui_mode_style script from resources on it and then shows it.
 */
package com.fentevio.aeropaq;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class InscripcionActivity extends AppCompatActivity {

    private WebView web;
    static final String URL = "https://online.paquetes.example/lg-es/ut/Membresia.aspx?pid=214";
    private ProgressBar loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_inscripcion);

        web = findViewById(R.id.ecrWeb);
        loading = findViewById(R.id.ecrLoading);
        // JavaScript is needed for the javascript: URL that onPageFinished loads to restyle the
        // page.
        web.getSettings().setJavaScriptEnabled(true);
        web.loadUrl(URL);
        web.setWebViewClient(new MyWebView());

        mostrarToolbar("", true);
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
            // Loading the URL here and returning true keeps every link inside this WebView instead
            // of handing it to another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            if (loading != null && loading.getVisibility() == View.VISIBLE) {
                loading.setVisibility(View.GONE);
            }

            // The resource string is wrapped in an immediately invoked function and run in the
            // loaded page.
            InscripcionActivity.this.web.loadUrl("javascript: (function(){ " + getResources().getString(R.string.ui_mode_style) + " })() ");
            InscripcionActivity.this.web.setVisibility(View.VISIBLE);

            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            // The page stays hidden from the start of each load until onPageFinished has applied
            // the style, so the unstyled page is not shown.
            InscripcionActivity.this.web.setVisibility(View.INVISIBLE);

            super.onPageStarted(view, url, favicon);

            if (loading != null) {
                loading.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            // On an error, only the spinner is cleared.
            if (InscripcionActivity.this.loading != null && InscripcionActivity.this.loading.getVisibility() == View.VISIBLE) {
                loading.setVisibility(View.GONE);
            }

            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }
}
