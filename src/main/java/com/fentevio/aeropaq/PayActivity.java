/*
 * Opens the payment section of the web account by posting the user ID ("ap") and password ("cc")
 * stored in "userInfo" to the session URL, in a form body that also carries UrlID=pagos and mn=0.
 * Before posting, it clears web storage, cookies (on API 21 and up), the cache, form data, history
 * and SSL choices, so no earlier web session carries over. MyWebView hides the page while it
 * loads, then runs the ui_mode_style_pay script from resources and shows the page. Without a
 * session, the user is sent to LoginActivity.
 */
package com.fentevio.aeropaq;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import org.apache.http.util.EncodingUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class PayActivity extends AppCompatActivity {

    private WebView web;
    static final String URL = "https://online.paquetes.example/ut/Sesion.aspx";
    private ProgressBar loading;
    private SharedPreferences objUser;
    /**
     * ap and cc are the values LoginActivity stored: ap is reply field 5 in upper case, and cc is
     * the typed password.
     */
    private String ap, cc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);

        web = findViewById(R.id.ecrWeb);
        loading = findViewById(R.id.ecrLoading);

        mostrarToolbar("", true);

        objUser = getSharedPreferences("userInfo", MODE_PRIVATE);

        String postData;

        if (objUser.contains("sessionID")) {

            ap = objUser.getString("ap", "");
            cc = objUser.getString("cc", "");

            // Encoding stops an & or = inside a value from splitting the form; for example, the
            // password a&b=c is sent as a%26b%3Dc.
            postData = "UrlID=pagos&mn=0&UsuarioID=" + encodeFormValue(ap) + "&UsuarioPW=" + encodeFormValue(cc);

            // Clearing storage, and from API 21 the cookies, before posting makes the server
            // session start fresh with these credentials.
            WebStorage.getInstance().deleteAllData();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
            }

            web.getSettings().setJavaScriptEnabled(true);
            web.clearCache(true);
            web.clearFormData();
            web.clearHistory();
            web.clearSslPreferences();
            web.postUrl(URL, EncodingUtils.getBytes(postData, "BASE64"));
            web.setWebViewClient(new MyWebView());
        } else {
            goLogin();
        }
    }

    /**
     * Every Java platform must support UTF-8, so the IllegalStateException branch is not expected
     * to run.
     */
    private static String encodeFormValue(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops any page that is still loading once the screen is no longer visible.
        web.stopLoading();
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

    private class MyWebView extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            if (loading != null && loading.getVisibility() == View.VISIBLE) {
                loading.setVisibility(View.GONE);
            }

            try {
                // The same restyling as the sign-up screen, but with ui_mode_style_pay; the page
                // is made visible only after the script is queued.
                PayActivity.this.web.loadUrl("javascript: (function(){ " + getResources().getString(R.string.ui_mode_style_pay) + " })() ");
                PayActivity.this.web.setVisibility(View.VISIBLE);
            } catch (IllegalStateException ise) {

            }

            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            // The page is hidden for each navigation until onPageFinished restyles it.
            PayActivity.this.web.setVisibility(View.INVISIBLE);

            super.onPageStarted(view, url, favicon);

            if (loading != null) {
                loading.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            if (PayActivity.this.loading != null && PayActivity.this.loading.getVisibility() == View.VISIBLE) {
                PayActivity.this.loading.setVisibility(View.GONE);
            }

            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }
}
