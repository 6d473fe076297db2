/*
 * Shows the user's account page in a WebView and signs in by posting form fields built from the
 * stored "ap" and "cc" preferences. Only when "sessionID" is stored does it clear web storage,
 * cookies, cache, form data, history and SSL preferences, then post to URL. MyWebView keeps
 * navigation inside the WebView and shows the progress bar while a page loads. It keeps the page
 * hidden until loading finishes, then runs a script taken from a string resource and shows the
 * page.
 */
package com.fentevio.aeropaq.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.fentevio.aeropaq.ChatActivity;
import com.fentevio.aeropaq.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.apache.http.util.EncodingUtils;

import java.net.URLEncoder;

public class CuentaFragment extends Fragment {

    private WebView web;
    private ProgressBar loading;
    private SharedPreferences objUser;

    /**
     * Target of the posted sign-in form.
     */
    static final String URL = "https://portal.shipco.example/ut/Sesion.aspx";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_estados, container, false);

        try{
            web = v.findViewById(R.id.ecrWeb);
            loading = v.findViewById(R.id.ecrLoading);

            FloatingActionButton objChat = v.findViewById(R.id.ecrShowChat);
            objChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent objChatI = new Intent(getActivity(), ChatActivity.class);
                    getActivity().startActivity(objChatI);
                }
            });

            objUser = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);

            if(objUser.contains("sessionID")){
                // Both values are URL-encoded as UTF-8 so characters such as & or = cannot split
                // the form fields; for example "a&b" is sent as "a%26b".
                String data = "UrlID=micuenta&mn=0&UsuarioID=" + URLEncoder.encode(objUser.getString("ap", ""), "UTF-8")
                        + "&UsuarioPW=" + URLEncoder.encode(objUser.getString("cc", ""), "UTF-8");

                // Stored data and cookies are removed before posting, so the page loads without a
                // previous session.
                WebStorage.getInstance().deleteAllData();
                // removeAllCookies and flush exist only from API 21, so on older versions cookies
                // are not removed here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    CookieManager.getInstance().removeAllCookies(null);
                    CookieManager.getInstance().flush();
                }

                //Cargamos el webview
                web.getSettings().setJavaScriptEnabled(true);
                web.clearCache(true);
                web.clearFormData();
                web.clearHistory();
                web.clearSslPreferences();

                web.postUrl(URL, EncodingUtils.getBytes(data, "BASE64"));
                web.setWebViewClient(new MyWebView());
            }

        }catch (Exception ignored){ }

        return v;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops any page load still in progress once the fragment is no longer visible.
        web.stopLoading();
    }

    private class MyWebView extends WebViewClient{

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url){
            // Returning true after loadUrl keeps links inside this WebView instead of passing them
            // to another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url){
            if(loading != null){
                if(loading.getVisibility() == View.VISIBLE){
                    loading.setVisibility(View.GONE);
                }
            }

            try {
                // Runs the resource script inside the loaded page and then shows the page.
                // getResources throws IllegalStateException when the fragment is detached; that
                // exception is caught, and the page stays hidden.
                web.loadUrl("javascript: (function(){ "+ getResources().getString(R.string.ui_mode_style_pay)+" })() ");
                web.setVisibility(View.VISIBLE);
            }catch (IllegalStateException ignored) { }

            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon){
            // The page is hidden during loading so it does not appear before the script has run in
            // onPageFinished.
            web.setVisibility(View.INVISIBLE);
            super.onPageStarted(view, url, favicon);
            if(loading != null) {
                loading.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
            // Only the progress bar is hidden here, so the WebView stays invisible as
            // onPageStarted left it.
            if(loading != null){
                if(loading.getVisibility() == View.VISIBLE){
                    loading.setVisibility(View.GONE);
                }
            }
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }
}
