/*
 * Shows a live chat web page inside a WebView for logged-in users and sends everyone else to
 * login. Whether a sessionID is in the "userInfo" preferences decides which path runs. The inner
 * client keeps all navigation inside the WebView and shows a progress bar when a page starts,
 * hiding it on finish or on error. onStop stops any load still in progress.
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

public class ChatActivity extends AppCompatActivity {
    private SharedPreferences objUser, vistaPaquete;
    static final String URL = "https://www.chat-host.example/livechat/livezilla.php";

    private WebView web;
    private ProgressBar loading;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        loading = findViewById(R.id.ecrLoading);

        mostrarToolbar("",true);
        objUser = getSharedPreferences("userInfo", MODE_PRIVATE);
        vistaPaquete = getSharedPreferences("vistaPaquete", MODE_PRIVATE);
        //comprobamos si el usuario inicio sesion
        if(objUser.contains("sessionID")){
            // Any exception during WebView setup is caught and ignored, so the activity stays open
            // with just the toolbar and spinner.
            try {
                web = findViewById(R.id.ecrWeb);
                loading = findViewById(R.id.ecrLoading);
                web.getSettings().setJavaScriptEnabled(true);
                web.loadUrl(URL);
                web.setWebViewClient(new MyWebView());
            }catch(Exception e){
            }
        }else{
            goLogin();
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // web is only assigned on the logged-in path, so it is still null when onCreate went to
        // login.
        if (this.web != null)
            this.web.stopLoading();
    }

    public void mostrarToolbar(String title, Boolean homeAsUp){
        Toolbar toolbar = findViewById(R.id.ecrToolbarWithBack);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(title);

        getSupportActionBar().setDisplayHomeAsUpEnabled(homeAsUp);
    }

    public void goLogin(){
        Intent intent = new Intent(this,LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Ties the progress bar to the page lifecycle and keeps links from opening outside the app.
     */
    private class MyWebView extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL in the same view and returning true keeps every link, including ones
            // on the chat page itself, inside this WebView instead of handing it to another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // Hides the spinner only when it is currently visible; a missing progress view is
            // tolerated.
            if(loading != null)
                if(loading.getVisibility() == View.VISIBLE)
                    loading.setVisibility(View.GONE);
            super.onPageFinished(view, url);

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            if(loading != null)
                loading.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // On a load error the spinner is hidden as well, so it does not keep spinning when
            // onPageFinished does not hide it.
            if(loading != null)
                if(loading.getVisibility() == View.VISIBLE)
                    loading.setVisibility(View.GONE);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

    }
}
