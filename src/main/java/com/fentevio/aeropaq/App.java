package com.fentevio.aeropaq;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.fentevio.aeropaq.helpers.Helpers;

/**
 * Notes when the app goes to the background and, when it comes back, lets Helpers open the soft
 * sign-in.
 */
public class App extends Application implements LifecycleEventObserver {

    @Override
    public void onCreate() {
        super.onCreate();
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_STOP) {
            Helpers.setTimeSoftLogout(this);
        } else if (event == Lifecycle.Event.ON_START) {
            Helpers.checkTimeSoftLogout(this);
        }
    }
}
