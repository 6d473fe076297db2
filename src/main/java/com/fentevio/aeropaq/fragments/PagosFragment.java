package com.fentevio.aeropaq.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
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

import com.fentevio.aeropaq.R;

import org.apache.http.util.EncodingUtils;

/**
 * This class manages the web view of the Payment option in the App
 */
public class PagosFragment extends Fragment {
    private WebView web;
    private ProgressBar loading;
    static final String URL = "https://portal.example/ut/Sesion.aspx";

    private SharedPreferences objUser;
    private String ap, cc;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View mView = inflater.inflate(R.layout.fragment_pagos, container, false);

        try {

            web = mView.findViewById(R.id.ecrWeb);
            loading = mView.findViewById(R.id.ecrLoading);
            objUser = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);

            if (objUser.contains("sessionID")) {

                ap = objUser.getString("ap", "");
                cc = objUser.getString("cc", "");
                String param = "UrlID=pagos&mn=0&UsuarioID=" + Uri.encode(ap) + "&UsuarioPW=" + Uri.encode(cc);

                //Clear webview data
                WebStorage.getInstance().deleteAllData();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    CookieManager.getInstance().removeAllCookies(null);
                    CookieManager.getInstance().flush();
                }

                //Set settings to the webView and makes the request over the current Url
                web.getSettings().setJavaScriptEnabled(true);
                web.clearCache(true);
                web.clearFormData();
                web.clearHistory();
                web.clearSslPreferences();

                web.postUrl(URL,  EncodingUtils.getBytes(param, "BASE64"));
                web.setWebViewClient(new MyWebView());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return mView;
    }

    @Override
    public void onStop() {
        super.onStop();
        web.stopLoading();
    }

    /**
     * Class to override the behavior of the webView.
     */
    private class MyWebView extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            //Hide the loading element when the request is finished
            if (loading != null && loading.getVisibility() == View.VISIBLE) {
                loading.setVisibility(View.GONE);
            }
            try {

                //Inject the style script into the loaded page
                web.loadUrl("javascript: (function(){ " + getResources().getString(R.string.ui_mode_style_pay) + " })() ");
                web.setVisibility(View.VISIBLE);
            }
            catch (IllegalStateException e) {
                //Do Nothing because the fragment may no longer be attached
            }

            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            //Show the loading element and hide the current Webview until the page is finished
            web.setVisibility(View.INVISIBLE);
            super.onPageStarted(view, url, favicon);

            if (loading != null) {
                loading.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            //Hide the loading animation on error request
            if (loading != null && loading.getVisibility() == View.VISIBLE) {
                loading.setVisibility(View.GONE);
            }
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

}
