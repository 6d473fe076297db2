/*
 * Shows a web page inside the fragment by posting stored user values as a form to a fixed address,
 * but only when the "userInfo" preferences hold a "sessionID" key; otherwise the WebView stays
 * empty. A floating button opens the chat screen. The inner WebViewClient keeps every followed
 * link in the same WebView and hides the page behind the progress bar while it loads. When loading
 * ends, it runs a style script from resources and shows the page again. onStop halts any load
 * still in progress.
 */
package com.fentevio.aeropaq.fragments;

import android.content.Context;
import android.content.Intent;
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

import com.fentevio.aeropaq.ChatActivity;
import com.fentevio.aeropaq.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.apache.http.util.EncodingUtils;

public class EstadosFragment extends Fragment {
    private WebView web;
    private ProgressBar loading;
    static final String URL = "https://portal.example/ut/Sesion.aspx";
    private SharedPreferences objUser;


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View mView = inflater.inflate(R.layout.fragment_estados, container, false);

        try {

            web = mView.findViewById(R.id.ecrWeb);
            loading = mView.findViewById(R.id.ecrLoading);

            FloatingActionButton chat = mView.findViewById(R.id.ecrShowChat);

            chat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent = new Intent(getActivity(), ChatActivity.class);
                    getActivity().startActivity(intent);
                }
            });

            objUser = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);

            if (objUser.contains("sessionID")) {

                // Each stored value is passed through Uri.encode so that an "&" or "=" inside it
                // cannot split the form fields; for example "a&b" is sent as "a%26b".
                String param = "UrlID=estado&mn=0&UsuarioID=" + Uri.encode(objUser.getString("ap", "")) + "&UsuarioPW=" + Uri.encode(objUser.getString("cc", ""));

                // JavaScript is enabled before the post so that both the page's own scripts and
                // the style script injected in onPageFinished can run.
                web.getSettings().setJavaScriptEnabled(true);

                web.postUrl(URL,  EncodingUtils.getBytes(param, "BASE64"));
                // The client is set right after the post starts; it receives the start, finish and
                // error callbacks for that load and every later one.
                web.setWebViewClient(new MyWebView());
            }

        }
        catch (Exception e) {

        }

        return mView;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops a page that is still loading once the fragment is no longer visible.
        web.stopLoading();
    }

    private class MyWebView extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the link in this same view and returning true keeps navigation inside the
            // app rather than passing it to another browser.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            if (loading != null && loading.getVisibility() == View.VISIBLE) {
                loading.setVisibility(View.GONE);
            }
            try {

                // The resource script is wrapped in a function that runs at once through a
                // javascript: URL; getResources throws IllegalStateException once the fragment is
                // detached, and the catch then leaves the WebView invisible.
                web.loadUrl("javascript: (function(){ " + getResources().getString(R.string.ui_mode_style) + " })() ");
                web.setVisibility(View.VISIBLE);
            }
            catch (IllegalStateException e) {
                //Do Nothing because the fragment may no longer be attached
            }

            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            // INVISIBLE keeps the WebView's layout space but hides the page until onPageFinished
            // has applied the style.
            web.setVisibility(View.INVISIBLE);
            super.onPageStarted(view, url, favicon);

            if (loading != null) {
                loading.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            // On an error only the progress bar is hidden; the WebView keeps the visibility that
            // onPageStarted gave it.
            if (loading != null && loading.getVisibility() == View.VISIBLE) {
                loading.setVisibility(View.GONE);
            }
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }
}
