/*
 * Shows a terms page in a WebView and reports the user's answer. Accepting stores a flag in the
 * "terminos" preferences and sends two messages to the host's handler: 101 at once, then position
 * + 1 after 300 ms. Declining unregisters the stored notification token if there is one, clears
 * the session and notification preferences, and returns to LoginActivity. The handler always comes
 * from the host in onAttach, and position is kept across recreation through the saved state. The
 * WebViewClient hides the page and shows the spinner while a page loads, then runs a style script
 * from resources and shows the page.
 */
package com.fentevio.aeropaq.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.fentevio.aeropaq.GoogleCS;
import com.fentevio.aeropaq.InitActivity;
import com.fentevio.aeropaq.LoginActivity;
import com.fentevio.aeropaq.R;

/**
 * Shows the terms page and reports the user's choice to the host through the host's handler.
 */
public class TerminosFragment extends Fragment {

    private WebView web;
    private ProgressBar loading;
    /**
     * Page index within the host; accepting sends position + 1 so the host can move past this
     * page.
     */
    private int position;
    private Handler handler;

    public TerminosFragment(Handler handler, int position) {
        this.handler=handler;
        this.position=position;
    }

    /**
     * For the system, which makes the page again after a rotation or a process restore; the handler
     * then comes from the host and the position from the saved state.
     */
    public TerminosFragment() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Replaces any handler given to the constructor with the host's own, so the host must be
        // an InitActivity or this cast throws.
        handler = ((InitActivity) context).getHandler();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // After recreation the position comes back from the saved state; a first creation
            // keeps the constructor value.
            position = savedInstanceState.getInt("position");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("position", position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_terminos, container, false);
        final Button aceptar= root.findViewById(R.id.ecrAceptarTerm);
        final Button cancelar= root.findViewById(R.id.ecrCancelarTerm);
        web= root.findViewById(R.id.ecrWeb);
        loading = root.findViewById(R.id.ecrLoading);

        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        web.loadUrl("https://cdn.parcelco.example/app/terms/terms.html");
        web.setWebViewClient(new MyWebView());

        aceptar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Both buttons are disabled so neither can be tapped again while the two delayed
                // messages are pending.
                aceptar.setEnabled(false);
                cancelar.setEnabled(false);
                SharedPreferences terminos = getActivity().getSharedPreferences("terminos", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = terminos.edit();
                editor.putBoolean("terminosAceptados", true);
                editor.apply();
                // Message 101 goes out first, with no delay, and the page message follows 300 ms
                // later.
                setHandler(101,0);
                setHandler(position+1,300);
            }
        });

        cancelar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                SharedPreferences userSession = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
                SharedPreferences notify = getActivity().getSharedPreferences("notifyStorage", Context.MODE_PRIVATE);
                // A stored token is unregistered with the session's "ap" value before the
                // notification preferences are cleared, because clearing them first would lose it.
                if(notify.contains("notifyStorage")){

                    GoogleCS google=new GoogleCS();
                    google.unRegisterUserForGCM(notify.getString("notifyStorage",""),userSession.getString("ap",""));
                    SharedPreferences.Editor editor = notify.edit();
                    editor.clear();
                    editor.apply();
                }
                SharedPreferences.Editor sessionEditor = userSession.edit();
                sessionEditor.clear();
                sessionEditor.apply();
                Intent objIntent = new Intent(getContext(), LoginActivity.class);
                startActivity(objIntent);
                getActivity().finish();
            }
        });

        return root;
    }

    /**
     * Sends an empty message with only its what code set, after timeMsg milliseconds; a delay of 0
     * queues it at once.
     */
    private void setHandler(int what,int timeMsg){

        Message objMessage=handler.obtainMessage();
        objMessage.what=what;
        handler.sendMessageDelayed(objMessage,timeMsg);
    }
    private class MyWebView extends WebViewClient{

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link is loaded inside this same WebView instead of opening another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (loading!=null) {

                if (loading.getVisibility() == View.VISIBLE) {
                    loading.setVisibility(View.GONE);
                }
            }
            // getResources throws IllegalStateException when the fragment is no longer attached;
            // that is caught, and in that case the page stays hidden.
            try {
                // Injects the UI mode style script into the loaded page
                web.loadUrl("javascript: (function(){ "+getResources().getString(R.string.ui_mode_style)+" })() ");
                web.setVisibility(View.VISIBLE);
            }catch (IllegalStateException ex){}
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The page is hidden until onPageFinished has run the style script, so its unstyled
            // first render is not shown.
            web.setVisibility(View.INVISIBLE);
            if (loading!=null) {

                loading.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Only the spinner is hidden here; the WebView keeps the visibility that onPageStarted
            // set.
            if (loading!=null) {

                if (loading.getVisibility() == View.VISIBLE) {
                    loading.setVisibility(View.GONE);
                }
            }
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }
}
