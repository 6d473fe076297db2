package com.fentevio.aeropaq;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.fentevio.aeropaq.helpers.SaveData;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stub.CourierServer;

/** The host's part for the tests: the stand-in server, the content providers, the main looper. */
final class Host {

    static final String AP = "AP1001";
    static final String PASSWORD = "clave1001";
    static CourierServer server;

    static void start() throws Exception {
        if (server == null) {
            server = CourierServer.start();
        }
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds: the app's threads post their answers there. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Signs in on LoginActivity and returns it, once it has answered. */
    static LoginActivity signIn(String ap, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.ecrUserInput)).setText(ap);
        ((TextView) login.findViewById(R.id.ecrPassInput)).setText(password);
        login.findViewById(R.id.ecrIngresar).performClick();
        waitFor(() -> login.findViewById(R.id.ecrIngresar).isEnabled() || login.isFinishing());
        return login;
    }

    /** A signed-in client who has been through the onboarding. */
    static SharedPreferences signedIn() {
        assertTrue(signIn(AP, PASSWORD).isFinishing());
        context().getSharedPreferences("terminos", Context.MODE_PRIVATE).edit().putBoolean("terminosAceptados", true).commit();
        SaveData.setBoolean(context(), "biometrics_hide_vp", true);
        SaveData.setBoolean(context(), "preview_hide_vp", true);
        return context().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts the activity the last one asked for, as Android would. */
    static <T extends Activity> T follow(Class<T> type) {
        Intent intent = nextStarted();
        assertTrue(intent + " is not " + type, intent != null && type.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    static String loadedUrl(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.ecrWeb)).getLastLoadedUrl();
    }

    /** Keeps what the app posts to a WebView, which ShadowWebView does not. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        static String url;
        static String data;

        @Implementation
        protected void postUrl(String url, byte[] data) {
            PostingWebView.url = url;
            PostingWebView.data = new String(data, StandardCharsets.UTF_8);
        }
    }
}
