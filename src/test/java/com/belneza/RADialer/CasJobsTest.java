package com.belneza.RADialer;

import static com.belneza.RADialer.VoicemailJobsTest.tapRow;
import static com.belneza.RADialer.VoicemailJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.belneza.RADialer.cas.CasManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.cas.CasStandInServer;
import stubs.cas.CasUser;
import stubs.host.AppHost;

/** Communicator (CAS) login and status, call handling mode, extension assignment. */
@RunWith(RobolectricTestRunner.class)
public class CasJobsTest {

    private CasStandInServer cas;
    /**
     * The test user's server-side record. Tests set permissions and extensions on it and read back
     * the mode and assignment the app sets.
     */
    private CasUser alice;
    private RADialer main;

    @Before
    public void start() throws Exception {
        VoicemailJobsTest.newProcess();
        cas = AppHost.startStandIns(true);
        alice = cas.getUser(AppHost.USER);
        // The voicemail status checked after login must carry this number back.
        alice.setMobileDn("4085550111");
        // A mobility router before 9 (not Cosmo): the Communicator login takes a user name and password.
        stubs.engine.Engine.config().setString(stubs.engine.ConfigStore.COMMON,
                com.belneza.RADialer.jni.configmgr.configParams.RA_S_RAMP_CMN_IMGVERSION, "8.5.0");
    }

    @After
    public void stop() {
        AppHost.stopStandIns();
    }

    private boolean shows(String text) {
        // True only for an exact match with one visible text anywhere in the main window.
        return AppHost.visibleTexts(main.getWindow().getDecorView()).contains(text);
    }

    /** Launches the app, opens the menu, taps the identity bar (quick settings) and then the row. */
    private void openQuickSetting(int title) throws Exception {
        main = (RADialer) AppHost.launch();
        main.getSlidingMenu().showMenu();
        // Each idle lets the menu or dialog opened by the previous step appear before the next
        // view lookup.
        AppHost.idle();
        main.getSlidingMenu().getMenu().findViewById(R.id.identity_primary_stack_framelayout).performClick();
        AppHost.idle();
        // Fails fast if the row titled by the given string resource is missing from the quick
        // settings.
        assertTrue(tapRow(main.getWindow().getDecorView(), main.getString(title)));
        AppHost.idle();
    }

    @Test
    public void aWrongPasswordBringsTheLoginDialogAndTheTypedPasswordLogsIn() throws Exception {
        // The Communicator password is not the phone's: the stored guesses fail.
        alice.setPassword("cas-pw");
        main = (RADialer) AppHost.launch();
        main.getSlidingMenu().showMenu();
        AppHost.idle();
        // Opening voicemail from the menu is what brings up the Communicator login here.
        assertTrue(tapRow(main.getSlidingMenu().getMenu(), main.getString(R.string.tab_bar_title_voice_mail)));
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
        // No session yet: the login so far failed, and the dialog waits for the typed password.
        assertEquals(0, cas.getSessionCount(AppHost.USER));
        ((EditText) login.findViewById(R.id.presence_password)).setText("cas-pw");
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A voicemail status only arrives once login succeeds.
        waitFor(() -> CasManager.getInstance().getLastVmStatus() != null);
        assertTrue(cas.getSessionCount(AppHost.USER) > 0);
        assertEquals("4085550111", CasManager.getInstance().getLastVmStatus().getMobileDn());
    }

    @Test
    public void choosingACallHandlingModeSetsItOnTheServer() throws Exception {
        openQuickSetting(R.string.call_handing_mode_title);
        assertTrue(tapRow(main.getWindow().getDecorView(), main.getString(R.string.chm_in_a_meeting)));
        // Mode 2 is what the in-a-meeting row sets, both on the server and in the manager's last
        // status.
        waitFor(() -> alice.getChmMode() == 2);
        assertEquals(2, alice.getChmMode());
        assertEquals(2, CasManager.getInstance().getLastChmStatus().getChmMode());
    }

    @Test
    public void aModeTheServerRefusesIsNotSetAndTheAppSaysSo() throws Exception {
        openQuickSetting(R.string.call_handing_mode_title);
        // The permission is withdrawn after the list is open, so the refusal comes from the change
        // request itself.
        alice.setMayChangeChm(false);
        assertTrue(tapRow(main.getWindow().getDecorView(), main.getString(R.string.chm_in_a_meeting)));
        String refused = "Failed to change call handling mode. Error -120: Not permitted to change the call handling mode";
        waitFor(() -> ShadowToast.showedToast(refused));
        assertTrue(ShadowToast.showedToast(refused));
        // The refused change leaves the server's mode at 0.
        assertEquals(0, alice.getChmMode());
    }

    @Test
    public void choosingAnotherNumberAssignsTheExtensionToItAndShowsItNormalized() throws Exception {
        alice.addExternalExtension("408 555 7777", "Home");
        openQuickSetting(R.string.extension_assignment_title);
        waitFor(() -> shows("Home"));
        assertTrue(tapRow(main.getWindow().getDecorView(), "Home"));
        waitFor(() -> alice.isExternalAssignmentInUse());
        assertTrue(alice.isExternalAssignmentInUse());
        assertEquals("408 555 7777", alice.getExternalNumber());
        // The list shows the number as the server normalized it.
        waitFor(() -> shows("9+14085557777"));
        assertTrue(shows("9+14085557777"));
    }

    @Test
    public void aNumberTheUserMayNotAssignIsRefusedWithAToast() throws Exception {
        alice.addExternalExtension("408 555 7777", "Home");
        openQuickSetting(R.string.extension_assignment_title);
        waitFor(() -> shows("Home"));
        // The permission is removed after the list has loaded, so the row can still be tapped and
        // the server refuses the change.
        alice.setMayAssignExternal(false);
        assertTrue(tapRow(main.getWindow().getDecorView(), "Home"));
        String refused = "Failed to change extension assignment. Error -120: Not permitted to assign an external number";
        waitFor(() -> ShadowToast.showedToast(refused));
        assertTrue(ShadowToast.showedToast(refused));
        assertFalse(alice.isExternalAssignmentInUse());
    }
}
