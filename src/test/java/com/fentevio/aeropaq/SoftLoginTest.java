/*
 * Robolectric tests of the soft sign-in for an already signed-in client. They check that it opens
 * again only after more than thirty minutes away and accepts only the same client id. They also
 * check that it shows the preview and biometric buttons only when their preferences are set, and
 * that unlinking signs the device out. Each test starts from Host.start and Host.signedIn.
 * softLogin types the credentials and presses the sign-in button, leaving the outcome for the
 * caller to check.
 */
package com.fentevio.aeropaq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.fentevio.aeropaq.helpers.SaveData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

@RunWith(Host.Runner.class)
public class SoftLoginTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
        Host.signedIn();
    }

    private static SoftLoginActivity softLogin(String ap, String password) {
        SoftLoginActivity soft = Robolectric.buildActivity(SoftLoginActivity.class).setup().get();
        ((TextView) soft.findViewById(R.id.ecrUserInput)).setText(ap);
        ((TextView) soft.findViewById(R.id.ecrPassInput)).setText(password);
        soft.findViewById(R.id.ecrIngresar).performClick();
        return soft;
    }

    @Test
    public void backAfterThirtyMinutesAwayAsksToSignInAgain() {
        // This content provider sets up androidx's ProcessLifecycleOwner; under Robolectric it is
        // installed by hand so that app-wide stop and start are seen.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        ActivityController<ContentActivity> content = Robolectric.buildActivity(ContentActivity.class).setup();
        // Drains every intent started so far, so later nextStarted calls see only what the
        // restarts open.
        while (Host.nextStarted() != null) {
            // The first start has no time of leaving yet: the soft sign-in opens then too.
        }

        content.pause().stop();
        Host.idle();
        int left = SaveData.getInt(Host.context(), "timesoftlogout");
        // The leave time is stored in whole seconds and must be within a minute of now.
        assertTrue(Math.abs(new Date().getTime() / 1000 - left) < 60);
        content.restart().resume();
        Host.idle();
        // Back within seconds, so nothing may be started.
        assertNull(Host.nextStarted());

        content.pause().stop();
        Host.idle();
        // Moves the leave time 31 minutes (1860 s) back, just past the thirty-minute limit,
        // instead of waiting that long.
        SaveData.setInt(Host.context(), "timesoftlogout", SaveData.getInt(Host.context(), "timesoftlogout") - 31 * 60);
        content.restart().resume();
        Host.idle();
        assertEquals(SoftLoginActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
    }

    @Test
    public void passwordAgainOpensTheContent() {
        SoftLoginActivity soft = softLogin(Host.AP, Host.PASSWORD);
        // The right credentials must finish the soft sign-in and start ContentActivity.
        Host.waitFor(soft::isFinishing);
        assertEquals(ContentActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
    }

    @Test
    public void anotherClientIdIsRefused() {
        SoftLoginActivity soft = softLogin("AP2002", "clave2002");
        // AP2002 is not the signed-in client, so it is refused with str_error_ap_diff and the
        // activity stays open.
        assertEquals(soft.getString(R.string.str_error_ap_diff), Host.dialogMessage());
        assertFalse(soft.isFinishing());
    }

    @Test
    public void previewAndBiometricPromptShowOnlyWhenChosen() {
        SoftLoginActivity hidden = Robolectric.buildActivity(SoftLoginActivity.class).setup().get();
        assertEquals(View.GONE, hidden.findViewById(R.id.ecrBtnShowPreview).getVisibility());
        assertEquals(View.GONE, hidden.findViewById(R.id.ecrBtnAccessBio).getVisibility());

        // Both preferences are set before the second build, so the new activity sees them when it
        // is created.
        SaveData.setBoolean(Host.context(), "preview", true);
        SaveData.setBoolean(Host.context(), "biometrics", true);
        SoftLoginActivity soft = Robolectric.buildActivity(SoftLoginActivity.class).setup().get();
        soft.findViewById(R.id.ecrBtnAccessBio).performClick();
        Host.idle();
        // The biometric prompt counts as shown when androidx's BiometricFragment is attached under
        // its tag.
        assertNotNull(soft.getSupportFragmentManager().findFragmentByTag("androidx.biometric.BiometricFragment"));
        soft.findViewById(R.id.ecrBtnShowPreview).performClick();
        // The preview uses the receptions list id and must show the same three receptions.
        Host.waitFor(() -> ReceptionsTest.list(soft).getAdapter() != null);
        assertEquals(3, ReceptionsTest.list(soft).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, soft.findViewById(R.id.ecrContentPreview).getVisibility());
        Host.idle();
        // Idles first so the list lays out its rows before the children are counted.
        assertTrue("no reception row has room", ReceptionsTest.list(soft).getChildCount() > 0);
    }

    @Test
    public void unlinkingClearsTheSession() {
        SoftLoginActivity soft = Robolectric.buildActivity(SoftLoginActivity.class).setup().get();
        // Confirming the dialog must finish the activity, drop sessionID and the accepted terms,
        // and open LoginActivity.
        soft.desvincular(soft.findViewById(R.id.ecrIngresar));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();

        assertTrue(soft.isFinishing());
        assertFalse(Host.context().getSharedPreferences("userInfo", 0).contains("sessionID"));
        assertFalse(Host.context().getSharedPreferences("terminos", 0).contains("terminosAceptados"));
        assertEquals(LoginActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
    }
}
