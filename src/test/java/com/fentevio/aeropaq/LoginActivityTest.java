/*
 * Tests the sign-in screen against the courier server the tests run. The cases cover empty fields,
 * good and wrong credentials, an unreachable server, the links to the recovery, registration,
 * terminals and public site pages, and a launch from a notification. Success is judged by three
 * things: the activity finishing, the next started intent naming ContentActivity, and the userInfo
 * preferences holding the session, name, ap, route and password. Failures are judged by the
 * message of the latest dialog.
 */
package com.fentevio.aeropaq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(Host.Runner.class)
public class LoginActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void emptyFieldsShowTheMessage() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.ecrUserInput));
        assertNotNull(activity.findViewById(R.id.ecrPassInput));

        // With both fields empty, the click shows the generic failed-login message rather than the
        // unknown-user one.
        activity.findViewById(R.id.ecrIngresar).performClick();

        assertEquals(activity.getString(R.string.st_error_login_failed), Host.dialogMessage());
    }

    @Test
    public void goodCredentialsOpenTheContent() {
        LoginActivity login = Host.signIn(Host.AP, Host.PASSWORD);

        assertTrue(login.isFinishing());
        assertEquals(ContentActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
        SharedPreferences user = Host.context().getSharedPreferences("userInfo", 0);
        // Only the presence of a session ID is checked, not its value; the other fields must match
        // the account the server knows.
        assertFalse(user.getString("sessionID", "").isEmpty());
        assertEquals("MARÍA PÉREZ", user.getString("name", ""));
        assertEquals("AP1001", user.getString("ap", ""));
        assertEquals("SDQ", user.getString("rutaID", ""));
        assertEquals(Host.PASSWORD, user.getString("cc", ""));
    }

    @Test
    public void wrongPasswordShowsUnknownUser() {
        LoginActivity login = Host.signIn(Host.AP, "wrong");

        assertFalse(login.isFinishing());
        assertEquals(login.getString(R.string.st_error_login_failed_due_to_unkonw_user), Host.dialogMessage());
        // A refused sign-in stores no session ID.
        assertFalse(Host.context().getSharedPreferences("userInfo", 0).contains("sessionID"));
    }

    @Test
    public void noServerShowsNoInternet() throws Exception {
        // signIn still returns here because its wait also ends when the button is enabled again
        // after the failure.
        Host.server.stop();
        try {
            LoginActivity login = Host.signIn(Host.AP, Host.PASSWORD);
            assertEquals(login.getString(R.string.no_internet), Host.dialogMessage());
        } finally {
            // Clearing the field makes Host.start launch a fresh server for the tests that follow.
            Host.server = null;
            Host.start();
        }
    }

    @Test
    public void linksOpenTheirPages() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // The link handlers are called directly with a null view; each must start a WebView
        // activity whose last loaded URL is that activity's URL constant.
        login.GoRecuperarPass(null);
        assertEquals(RecuperarPassActivity.URL, Host.loadedUrl(Host.follow(RecuperarPassActivity.class)));
        login.GoRegistro(null);
        assertEquals(InscripcionActivity.URL, Host.loadedUrl(Host.follow(InscripcionActivity.class)));
        login.GoTerminales(null);
        assertEquals(TerminalesActivity.URL, Host.loadedUrl(Host.follow(TerminalesActivity.class)));

        // The public site is not shown in the app: it goes out as an ACTION_VIEW intent for a
        // browser to handle.
        login.GoAeropaq(null);
        Intent site = Host.nextStarted();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://www.courier.example", site.getDataString());
    }

    @Test
    public void notificationOpensItsPage() {
        Host.signedIn();
        String page = "https://www.shipper.example/cdn/m/notify.php?id=7";

        // A launch with a value extra, made while signed in, passes through ContentActivity, which
        // then starts NotifyClientActivity on that page.
        Intent launch = new Intent(Host.context(), LoginActivity.class).putExtra("value", page);
        Robolectric.buildActivity(LoginActivity.class, launch).setup();
        Host.follow(ContentActivity.class);

        assertEquals(page, Host.loadedUrl(Host.follow(NotifyClientActivity.class)));
    }
}
