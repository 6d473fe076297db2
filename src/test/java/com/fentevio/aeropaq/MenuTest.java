/*
 * Tests the side menu of the content screen after a signed-in start on the receptions section.
 * Helpers open the drawer and draw frames until its animation ends, fetch rows from the
 * RecyclerView in the navigation header, and report which fragment fills the content frame. The
 * cases cover each row's section, the signed-in form body posted by the web sections, and the chat
 * button. They also cover the biometrics and preview switches with the language choice, and
 * signing out from the menu and from the settings screen. Both sign-outs must remove the device
 * from the server. PostingWebView is installed so that posted bodies can be read back.
 */
package com.fentevio.aeropaq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.biometrics.BiometricManager;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fentevio.aeropaq.fragments.CalculadoraFragment;
import com.fentevio.aeropaq.fragments.CuentaFragment;
import com.fentevio.aeropaq.fragments.EstadosFragment;
import com.fentevio.aeropaq.fragments.InformacionFragment;
import com.fentevio.aeropaq.fragments.PagosFragment;
import com.fentevio.aeropaq.fragments.PreCheckinFragment;
import com.fentevio.aeropaq.fragments.PromocionesFragment;
import com.fentevio.aeropaq.fragments.RecepcionesFragment;
import com.fentevio.aeropaq.helpers.SaveData;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(Host.Runner.class)
@Config(shadows = Host.PostingWebView.class)
public class MenuTest {

    private ContentActivity content;

    @Before
    public void setUp() throws Exception {
        Host.start();
        Host.signedIn();
        content = ReceptionsTest.receptions();
    }

    private View header() {
        return ((NavigationView) content.findViewById(R.id.ecrMenuLeft)).getHeaderView(0);
    }

    private void openMenu() {
        content.openMenu(content.findViewById(R.id.ecrFrameContent));
        // The drawer opens with an animation; drawing frames through Host.animate lets it reach
        // the open state before any row is touched.
        Host.animate(content, () -> ((DrawerLayout) content.findViewById(R.id.ecrMenuDraw)).isDrawerOpen(GravityCompat.START));
    }

    private View row(int position) {
        RecyclerView menu = header().findViewById(R.id.ecrContentMenu);
        // Row holders exist only once the list has been laid out, so this waits for the requested
        // position.
        Host.waitFor(() -> menu.findViewHolderForAdapterPosition(position) != null);
        return menu.findViewHolderForAdapterPosition(position).itemView;
    }

    private Fragment section() {
        return content.getSupportFragmentManager().findFragmentById(R.id.ecrFrameContent);
    }

    private Fragment choose(int position) {
        openMenu();
        row(position).findViewById(R.id.ecrMenuCard).performClick();
        // Waits for the drawer to close completely, then runs a second of looper work so the
        // chosen section has taken effect before it is read.
        Host.animate(content, () -> !((DrawerLayout) content.findViewById(R.id.ecrMenuDraw)).isDrawerVisible(GravityCompat.START));
        Host.idle();
        return section();
    }

    @Test
    public void eachRowShowsItsSection() {
        Class<?>[] sections = {RecepcionesFragment.class, PagosFragment.class, PreCheckinFragment.class,
                CalculadoraFragment.class, EstadosFragment.class, InformacionFragment.class, CuentaFragment.class,
                PromocionesFragment.class};
        // The last row, promotions, is chosen first; it is the only section checked by the URL it
        // loaded with a GET.
        assertEquals(PromocionesFragment.class, choose(7).getClass());
        assertEquals("https://www.parcelco.example/cdn/m/bannerlink/", Host.loadedUrl(content));
        // The remaining rows are walked from the second-to-last down to 0, so each choice replaces
        // the section the one before it opened.
        for (int i = sections.length - 2; i >= 0; i--) {
            assertEquals(sections[i], choose(i).getClass());
        }
    }

    @Test
    public void webSectionsPostTheirPageWithApAndCc() {
        // Index i is the menu row. null marks rows skipped because they post nothing: calculator
        // and information; row 0 is never visited.
        String[] pages = {null, "pagos", "prealerta", null, "estado", null, "micuenta"};
        for (int i = 1; i < pages.length; i++) {
            if (pages[i] != null) {
                choose(i);
                // For the prealerta row the expected body is
                // UrlID=prealerta&mn=0&UsuarioID=AP1001&UsuarioPW=clave%261001, with the & of the
                // password sent as %26.
                assertEquals("UrlID=" + pages[i] + "&mn=0&UsuarioID=AP1001&UsuarioPW=clave%261001", Host.PostingWebView.data);
            }
        }
    }

    @Test
    public void chatButtonOpensTheChat() {
        content.findViewById(R.id.ecrShowChat).performClick();
        assertEquals(ChatActivity.URL, Host.loadedUrl(Host.follow(ChatActivity.class)));
    }

    @Test
    public void settingsKeepTheSwitchesAndTheLanguage() {
        openMenu();
        SwitchCompat biometrics = header().findViewById(R.id.ecrAccessSwitchBio);
        ShadowBiometricManager device = Shadow.extract(content.getSystemService(BiometricManager.class));
        // While the device cannot authenticate, turning the switch on is undone, nothing is saved
        // and a no-hardware toast shows; once it can, the same action saves biometrics as true.
        device.setCanAuthenticate(false);
        biometrics.setChecked(true);
        assertFalse(biometrics.isChecked());
        assertFalse(SaveData.getBoolean(content, "biometrics"));
        assertEquals(content.getString(R.string.str_not_biometric_hardware), ShadowToast.getTextOfLatestToast());
        device.setCanAuthenticate(true);
        biometrics.setChecked(true);
        assertTrue(SaveData.getBoolean(content, "biometrics"));

        ((SwitchCompat) header().findViewById(R.id.ecrAccessSwitchPre)).setChecked(true);
        assertTrue(SaveData.getBoolean(content, "preview"));

        header().findViewById(R.id.ecrBtnTransalate).performClick();
        ListView languages = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Item 1 is English: the test re-reads the first row's title until the menu has been
        // rebuilt in the new language, then checks the saved lang code.
        shadowOf(languages).performItemClick(1);
        Host.waitFor(() -> "Receptions".equals(ReceptionsTest.text(row(0), R.id.ecrMenuTitle)));
        assertEquals("Payments", ReceptionsTest.text(row(1), R.id.ecrMenuTitle));
        assertEquals("en", SaveData.getString(content, "lang"));
    }

    @Test
    public void signingOutFromTheMenuUnregistersTheDevice() {
        // Waits until the device token is stored, so the server holds a device for AP1001 before
        // the sign-out.
        Host.waitFor(Host::registered);
        openMenu();
        header().findViewById(R.id.ecrBtnLogOut).performClick();
        Host.animate(content, content::isFinishing);

        // The server drops the device only after the activity starts finishing, so the test waits
        // for it.
        Host.waitFor(() -> !Host.server.devices.containsKey("AP1001"));
        assertFalse(Host.context().getSharedPreferences("userInfo", 0).contains("sessionID"));
        assertEquals(LoginActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
        assertTrue(content.isFinishing());
    }

    @Test
    public void signingOutFromTheSettingsScreenUnregistersTheDevice() {
        Host.waitFor(Host::registered);
        // A HistorialActivity is built only to call goConfig, which asks for the settings screen;
        // follow then builds that screen from the intent.
        Robolectric.buildActivity(HistorialActivity.class).setup().get().goConfig(null);
        ConfigActivity config = Host.follow(ConfigActivity.class);
        // The settings screen shows the signed-in account's ap.
        assertEquals("AP1001", ReceptionsTest.text(config.getWindow().getDecorView(), R.id.ecrApConfig));

        config.findViewById(R.id.ecrBtnConfig).performClick();

        Host.waitFor(() -> !Host.server.devices.containsKey("AP1001"));
        assertFalse(Host.context().getSharedPreferences("userInfo", 0).contains("sessionID"));
        assertEquals(LoginActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
    }
}
