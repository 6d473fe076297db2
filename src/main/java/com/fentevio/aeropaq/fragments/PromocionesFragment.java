/*
 * Shows the promotions page in a WebView with JavaScript on. It loads the page with a plain GET
 * and no credentials, unlike the signed-in sections. An anonymous WebViewClient keeps the progress
 * bar visible from the start of each page load until it finishes. A chat button in the same layout
 * opens ChatActivity, and onStop halts any load still running.
 */
package com.fentevio.aeropaq.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.fentevio.aeropaq.ChatActivity;
import com.fentevio.aeropaq.R;

/**
 * The promotions section: the page the banner links to.
 */
public class PromocionesFragment extends Fragment {
    private WebView web;
    private ProgressBar loading;
    static final String URL = "https://www.parcelco.example/cdn/m/bannerlink/";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflates fragment_informacion, the layout that holds the chat button as well as the
        // WebView and progress bar.
        View mView = inflater.inflate(R.layout.fragment_informacion, container, false);
        mView.findViewById(R.id.ecrShowChat).setOnClickListener(v -> startActivity(new Intent(getActivity(), ChatActivity.class)));

        web = mView.findViewById(R.id.ecrWeb);
        loading = mView.findViewById(R.id.ecrLoading);
        web.getSettings().setJavaScriptEnabled(true);
        web.loadUrl(URL);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                loading.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                loading.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }
        });
        return mView;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops a page still loading when the section leaves the screen.
        web.stopLoading();
    }
}
