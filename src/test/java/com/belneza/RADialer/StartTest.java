/*
 * Launches the app through AppHost in both starting states and checks what appears: after
 * startStandIns(false) the launched activity is finishing and ProvisionActivity is in front, and
 * after startStandIns(true) the keypad shows "Video call", the sliding menu lists voice mail,
 * RegisterService reports success and the engine's line is registered.
 */
package com.belneza.RADialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.engine.Engine;
import stubs.host.AppHost;

/** The launcher starts the app (README's start). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void stop() {
        // Runs after each test, so that every test's own startStandIns call begins from a stopped
        // host.
        AppHost.stopStandIns();
    }

    @Test
    public void unprovisionedStartShowsTheProvisioningScreen() throws Exception {
        AppHost.startStandIns(false);
        Activity main = AppHost.launch();
        assertTrue(main.isFinishing());
        assertEquals(ProvisionActivity.class, AppHost.foreground(main).getClass());
    }

    @Test
    public void provisionedStartShowsTheKeypadWithTheMenuAndRegistersTheLine() throws Exception {
        AppHost.startStandIns(true);
        RADialer main = (RADialer) AppHost.launch();
        assertTrue(AppHost.visibleTexts(main.getWindow().getDecorView()).contains("Video call"));
        main.getSlidingMenu().showMenu();
        // Lets the work posted by showMenu run before the menu's texts are read.
        AppHost.idle();
        assertTrue(AppHost.visibleTexts(main.getSlidingMenu().getMenu()).contains(main.getString(R.string.tab_bar_title_voice_mail)));
        assertTrue(RegisterService.getService().isSuccessfullyInitialized());
        assertTrue(Engine.calls().isRegistered());
    }
}
