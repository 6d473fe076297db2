/*
 * Shows a web page inside the app to a user who already has a session. onCreate looks for a
 * sessionID in the userInfo preferences. If one is there, it POSTs the stored ap and cc values as
 * form fields to URL in a WebView; if not, it hands over to LoginActivity. The nested MyWebView
 * client keeps every navigation inside the same WebView and hides the page behind the progress bar
 * while it loads. When a page finishes, it runs the ui_mode_style script and then reveals the
 * page.
 */
package com.fentevio.aeropaq;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import org.apache.http.util.EncodingUtils;

public class PostCheckinActivity extends AppCompatActivity {
    private WebView web;
    private ProgressBar loading;

    static final String URL = "https://portal.example/ut/Sesion.aspx";
    private SharedPreferences objUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_checkin);

        web = findViewById(R.id.ecrWeb);
        loading = findViewById(R.id.ecrLoading);

        mostrarToolbar("", true);

        objUser = getSharedPreferences("userInfo", Context.MODE_PRIVATE);

        if (objUser.contains("sessionID")) //load webview if a session is stored in sharedPreferences
        {
            // Uri.encode escapes each stored value, so characters such as & or = inside a value
            // cannot split it into extra fields. A missing ap or cc just gives an empty field,
            // e.g. UsuarioID=&UsuarioPW=.
            String postData = "UrlID=postalerta&mn=0&UsuarioID=" + Uri.encode(objUser.getString("ap", "")) + "&UsuarioPW=" + Uri.encode(objUser.getString("cc", ""));
            web.getSettings().setJavaScriptEnabled(true);
            web.postUrl(URL, EncodingUtils.getBytes(postData, "BASE64"));
            web.setWebViewClient(new MyWebView());

        } else {
            goLogin();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Halts a load that is still running when the screen is left; nothing restarts it when the
        // user comes back.
        web.stopLoading();
    }

    /**
     * Finishing after starting LoginActivity means Back does not return to this screen when there
     * is no session.
     */
    public void goLogin() {
        Intent i = new Intent(this, LoginActivity.class);
        startActivity(i);
        finish();
    }

    public void mostrarToolbar(String titulo, Boolean atras) {
        Toolbar toolbar = findViewById(R.id.ecrToolbarWithBack);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(titulo);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(atras);
    }

    //-------------------------------- MyWebView ---------------------------------
    private class MyWebView extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (loading != null && loading.getVisibility() == View.VISIBLE)
                loading.setVisibility(View.GONE);

            try {
                // Runs the ui_mode_style string resource as the body of an anonymous function
                // inside the loaded page. The page is made visible only after that call. If an
                // IllegalStateException is thrown, the page stays invisible from onPageStarted.
                web.loadUrl("javascript: (function(){ " + getResources().getString(R.string.ui_mode_style) + " })() ");
                web.setVisibility(View.VISIBLE);
            } catch (IllegalStateException e) {
            }
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Hidden at the start of every load, including links followed inside the page, until
            // onPageFinished shows it again.
            web.setVisibility(View.INVISIBLE);
            super.onPageStarted(view, url, favicon);
            if (loading != null)
                loading.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // An error only clears the spinner; whether the page is shown is still decided by
            // onPageFinished.
            if (loading != null && loading.getVisibility() == View.VISIBLE)
                loading.setVisibility(View.GONE);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }
    //-------------------------------- MyWebView ---------------------------------

}
