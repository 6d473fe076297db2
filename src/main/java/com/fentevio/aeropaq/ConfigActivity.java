/*
 * Settings screen for a logged-in user. It shows the stored name and "ap" value, loads a credits
 * page into a WebView and offers a logout button. While a page loads the WebView is hidden behind
 * a spinner. When the page finishes, a JavaScript snippet from a string resource is run in it,
 * then the view is shown. Logout unregisters the stored notification token, clears the
 * "notifyStorage" and "userInfo" preferences and restarts LoginActivity in a new task.
 */
package com.fentevio.aeropaq;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class ConfigActivity extends AppCompatActivity {
    private static final String TAG = "ConfigActivity";
    private TextView name, ap;
    private SharedPreferences objUser;
    private String regid;

    static final String URL = "https://www.cdn-host.example/cdn/m/app_credits.php";

    private WebView web;
    private ProgressBar loading;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);

        mostrarToolbar("",true);
        objUser = getSharedPreferences("userInfo", MODE_PRIVATE);
        //comprobamos si el usuario inicio sesion
        if(objUser.contains("sessionID")){
            name = findViewById(R.id.ecrTitleConfig);
            ap = findViewById(R.id.ecrApConfig);
            name.setText(objUser.getString("name",""));
            ap.setText(objUser.getString("ap",""));
            regid = objUser.getString("regid","");

            // initialize web view
            web = findViewById(R.id.ecrWeb);
            loading = findViewById(R.id.ecrLoading);
            web.getSettings().setJavaScriptEnabled(true);
            web.loadUrl(URL);
            web.setWebViewClient(new MyWebView());
        }else{
            goLogin();
        }

        // The listener is attached on both branches, including after goLogin.
        Button btnLogout = findViewById(R.id.ecrBtnConfig);
        btnLogout.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // Unregistering comes before any clearing, because it reads the token from
                // "notifyStorage" and the "ap" value from "userInfo", and both files are wiped
                // right after.
                SharedPreferences objUser = getSharedPreferences("userInfo", MODE_PRIVATE);
                SharedPreferences objNotifyStorage = getSharedPreferences("notifyStorage", MODE_PRIVATE);
                // With no stored token, nothing is unregistered and only the user data is cleared.
                if(objNotifyStorage.contains("notifyStorage")){
                    GoogleCS objGCS = new GoogleCS();
                    objGCS.unRegisterUserForGCM(objNotifyStorage.getString("notifyStorage",""),objUser.getString("ap",""));
                    SharedPreferences.Editor editorNotify = objNotifyStorage.edit();
                    editorNotify.clear();
                    editorNotify.apply();
                }

                // Clearing "userInfo" removes sessionID, so the session checks in the other
                // activities send the user to login.
                SharedPreferences.Editor editor = objUser.edit();
                editor.clear();
                editor.apply();
                Intent intent = new Intent(ConfigActivity.this,LoginActivity.class);
                // The intent names LoginActivity explicitly, so that class is the one launched.
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                // Each setFlags call replaces the earlier flags, so only the last one applies.
                // NEW_TASK with CLEAR_TASK removes the old task, so Back cannot reach screens of
                // the logged-out session.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });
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
     * Runs the hide, style and reveal cycle for the credits page and keeps navigation inside the
     * WebView.
     */
    private class MyWebView extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true after loading the URL here keeps links inside this WebView.
            view.loadUrl(url);
            return true;
        }

        /**
         * The style script runs before the view is made visible again, so the user sees the page
         * already styled.
         */
        @Override
        public void onPageFinished(WebView view, String url) {

            if(loading != null)
                if(loading.getVisibility() == View.VISIBLE)
                    loading.setVisibility(View.GONE);
            // style to the HTML, call the method loadUrl of the WebView class

            web.loadUrl("javascript: (function(){ " + getResources().getString(R.string.ui_mode_style) + " })() ");

            //to display the changes, we need to make the web visible
            web.setVisibility(View.VISIBLE);
            super.onPageFinished(view, url);

        }

        /**
         * The WebView is hidden as soon as a load starts, and only onPageFinished shows it again.
         * This keeps an unstyled page from appearing before the script has run.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            //time to make it disappear on loading
            web.setVisibility(View.INVISIBLE);
            super.onPageStarted(view, url, favicon);

            if(loading != null)
                loading.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // An error hides the spinner; only onPageFinished makes the WebView visible again.
            if(loading != null)
                if(loading.getVisibility() == View.VISIBLE)
                    loading.setVisibility(View.GONE);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

    }

}
