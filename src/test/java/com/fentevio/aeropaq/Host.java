package com.fentevio.aeropaq;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.fentevio.aeropaq.helpers.SaveData;
import com.squareup.picasso.PicassoProvider;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stub.CourierServer;

/** The host's part for the tests: the stand-in server, the content providers, the main looper. */
final class Host {

    static final String AP = "AP1001";
    static final String PASSWORD = "clave&1001";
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
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Draws the activity's frames until the condition holds, as a screen would, for animations. */
    static void animate(Activity activity, BooleanSupplier condition) {
        View decor = activity.getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        waitFor(() -> {
            decor.draw(new Canvas(frame));
            return condition.getAsBoolean();
        });
    }

    /** Runs what the main looper has for the next second, delayed messages too. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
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
        nextStarted();
        context().getSharedPreferences("terminos", Context.MODE_PRIVATE).edit().putBoolean("terminosAceptados", true).commit();
        SaveData.setBoolean(context(), "biometrics_hide_vp", true);
        SaveData.setBoolean(context(), "preview_hide_vp", true);
        return context().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
    }

    /** Whether the app keeps its device token, which it does once the server has registered it. */
    static boolean registered() {
        return context().getSharedPreferences("notifyStorage", Context.MODE_PRIVATE).contains("notifyStorage");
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

    /**
     * Robolectric, taking org.apache.http from httpclient, the app's HTTP library, rather than the
     * few classes of that package that android-all holds and that don't fit it.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("org.apache.http.").build();
        }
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
