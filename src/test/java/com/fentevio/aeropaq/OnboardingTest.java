/*
 * Tests the onboarding pager shown on the first signed-in start. Setup signs in without accepting
 * the terms and checks that ContentActivity finishes at once and asks for InitActivity. It then
 * builds InitActivity through a controller kept for recreation. The cases walk the three pages by
 * their buttons, repeat that walk with the activity recreated before each step as on a screen
 * turn, and refuse the terms.
 */
package com.fentevio.aeropaq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.viewpager2.widget.ViewPager2;

import com.fentevio.aeropaq.helpers.SaveData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

@RunWith(Host.Runner.class)
public class OnboardingTest {

    private ActivityController<InitActivity> controller;
    private InitActivity init;

    @Before
    public void setUp() throws Exception {
        Host.start();
        assertTrue(Host.signIn(Host.AP, Host.PASSWORD).isFinishing());
        ContentActivity content = Host.follow(ContentActivity.class);
        // Without accepted terms, the content screen closes itself and hands over to the
        // onboarding.
        assertTrue(content.isFinishing());
        assertEquals(InitActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
        controller = Robolectric.buildActivity(InitActivity.class).setup();
        init = controller.get();
    }

    private void page(int position) {
        // Page changes are animated, so this runs the looper until the pager reports the expected
        // position.
        Host.waitFor(() -> ((ViewPager2) init.findViewById(R.id.viewPagerContent)).getCurrentItem() == position);
    }

    @Test
    public void acceptingTheTermsAndThePagesLandsOnTheContent() {
        init.findViewById(R.id.ecrAceptarTerm).performClick();
        page(1);
        // Accepting on page 0 saves the terms flag that the content screen checks.
        assertTrue(Host.context().getSharedPreferences("terminos", 0).getBoolean("terminosAceptados", false));
        init.findViewById(R.id.ecrBtnEnableBio).performClick();
        page(2);
        init.findViewById(R.id.ecrBtnViewPackages).performClick();
        Host.waitFor(init::isFinishing);

        assertTrue(SaveData.getBoolean(init, "biometrics_hide_vp"));
        // After the walk, the biometrics page is recorded as seen, while preview is still false
        // because no step turned it on.
        assertFalse(SaveData.getBoolean(init, "preview"));
        ContentActivity content = Host.follow(ContentActivity.class);
        assertFalse(content.isFinishing());
    }

    @Test
    public void eachPageStillWorksAfterTheScreenTurns() {
        // recreate rebuilds the activity as a configuration change would, so each button is
        // clicked on a fresh instance that must still be on the page the last step reached.
        init = controller.recreate().get();
        init.findViewById(R.id.ecrAceptarTerm).performClick();
        page(1);
        init = controller.recreate().get();
        init.findViewById(R.id.ecrBtnEnableBio).performClick();
        page(2);
        init = controller.recreate().get();
        init.findViewById(R.id.ecrBtnViewPackages).performClick();
        Host.waitFor(init::isFinishing);
    }

    @Test
    public void refusingTheTermsSignsOut() {
        init.findViewById(R.id.ecrCancelarTerm).performClick();

        // Refusing the terms finishes the onboarding, drops the session and sends the user back to
        // sign-in.
        assertTrue(init.isFinishing());
        assertFalse(Host.context().getSharedPreferences("userInfo", 0).contains("sessionID"));
        assertEquals(LoginActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
    }
}
