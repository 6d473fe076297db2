/*
 * Shows the portal's pre-alert page in a WebView, signed in by posting the stored ap and cc as a
 * form body when the view is created. The credentials come from the "userInfo" preferences. If no
 * sessionID is stored there, nothing is loaded and the WebView stays blank. A WebViewClient
 * subclass shows the progress bar for each page load, and onStop halts any load still running.
 */
package com.fentevio.aeropaq.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.fentevio.aeropaq.R;

import org.apache.http.util.EncodingUtils;

/**
 * The pre-check-in section: the portal's page, signed in with the stored ap and cc.
 */
public class PreCheckinFragment extends Fragment {
    private WebView web;
    private ProgressBar loading;
    static final String URL = "https://portal.example/ut/Sesion.aspx";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View mView = inflater.inflate(R.layout.fragment_pagos, container, false);
        web = mView.findViewById(R.id.ecrWeb);
        loading = mView.findViewById(R.id.ecrLoading);
        // The same preferences file the sign-in fills with the session ID, ap and cc.
        SharedPreferences objUser = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);

        if (objUser.contains("sessionID")) {
            // Each value is percent-encoded so that reserved characters stay inside their field: a
            // cc of clave&1001 goes out as UsuarioPW=clave%261001 rather than starting a new
            // parameter.
            String param = "UrlID=prealerta&mn=0&UsuarioID=" + Uri.encode(objUser.getString("ap", "")) + "&UsuarioPW=" + Uri.encode(objUser.getString("cc", ""));
            web.getSettings().setJavaScriptEnabled(true);
            web.postUrl(URL, EncodingUtils.getBytes(param, "BASE64"));
            web.setWebViewClient(new MyWebView());
        }
        return mView;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops a page still loading when the fragment leaves the screen.
        web.stopLoading();
    }

    private class MyWebView extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The spinner stays visible from the start of each page load until onPageFinished
            // hides it.
            loading.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading.setVisibility(View.GONE);
            super.onPageFinished(view, url);
        }
    }
}
