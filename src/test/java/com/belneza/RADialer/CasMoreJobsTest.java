/*
 * Drives the dialer under Robolectric against a CAS server object whose user has a mobile number,
 * with a mobility router version below 9. Each test resets process state in start, launches the
 * main activity and moves through the sliding menu. It then polls with waitFor until the UI or
 * CasManager reaches the state it checks. loginDialogAfterThePasswordChanged and apply work as a
 * pair: the first brings up the CAS login dialog after a password change, and the second fills and
 * submits it. stop pauses the activity before the servers stop, so the app sees the move to the
 * background first.
 */
package com.belneza.RADialer;

import static com.belneza.RADialer.VoicemailJobsTest.tapRow;
import static com.belneza.RADialer.VoicemailJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.view.MotionEvent;
import android.widget.ListView;

import com.belneza.RADialer.cas.CasManager;
import com.belneza.RADialer.jni.configmgr.configParams;
import com.belneza.RADialer.ui.mainscreen.DetailContactScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.cas.CasStandInServer;
import stubs.cas.CasUser;
import stubs.engine.ConfigStore;
import stubs.engine.Engine;
import stubs.host.AppHost;
import stubs.phone.PhoneProviders;

/** One contact's voicemail, and the CAS password update without mobile access. */
@RunWith(RobolectricTestRunner.class)
public class CasMoreJobsTest {

    /**
     * Set in start; tests ask it for the user account and for how many sessions the user holds.
     */
    private CasStandInServer cas;
    /**
     * The app user's CAS account. Tests change its password, voicemails or mobile access before
     * launching, so the app sees the change on its first login.
     */
    private CasUser alice;
    /**
     * Stays null when a test fails before launching, which is why stop checks it.
     */
    private RADialer main;

    @Before
    public void start() throws Exception {
        VoicemailJobsTest.newProcess();
        // The login dialog's static shown flag lives on between tests in one JVM, so it is cleared
        // along with the process state.
        com.belneza.RADialer.ui.CASServerLoginDialog.isShown = false;
        // true starts a provisioned client; the returned server hands out the user account below.
        cas = AppHost.startStandIns(true);
        alice = cas.getUser(AppHost.USER);
        // This is the number that getLastVmStatus().getMobileDn() must report after the login in
        // the password test.
        alice.setMobileDn("4085550111");
        // A mobility router before 9 (not Cosmo).
        Engine.config().setString(ConfigStore.COMMON, configParams.RA_S_RAMP_CMN_IMGVERSION, "8.5.0");
    }

    @After
    public void stop() {
        // The app goes to the background before Android ends it.
        if (main != null) {
            main.onPause();
        }
        // Runs even when main is null, so servers started in start are stopped after every test.
        AppHost.stopStandIns();
    }

    /**
     * True when the window's visible texts, menu and page together, include exactly this string;
     * used as a waitFor condition.
     */
    private boolean shows(String text) {
        return AppHost.visibleTexts(main.getWindow().getDecorView()).contains(text);
    }

    /**
     * Opens the menu, then taps the row whose label is the given string resource. The assertion
     * fails at once if no row matches, instead of leaving the test waiting on a later condition.
     * Each idle runs the menu animation and the tap's queued work.
     */
    private void openMenuRow(int title) throws Exception {
        main.getSlidingMenu().showMenu();
        AppHost.idle();
        assertTrue(tapRow(main.getSlidingMenu().getMenu(), main.getString(title)));
        AppHost.idle();
    }

    @Test
    public void theContactsVoicemailTabShowsOnlyThatContactsMessages() throws Exception {
        // Installed before the contact is added, so the contact lands in the provider the contacts
        // screen reads.
        PhoneProviders.install();
        PhoneProviders.addContact("Bob Jones", "5551234");
        // Two voicemails: one from the contact's number and one from a number no contact has. The
        // tab must list only the first.
        alice.addVoicemail("Bob Jones", "5551234", 5000, "hello", false);
        alice.addVoicemail("Carol King", "2002", 3000, "", false);
        main = (RADialer) AppHost.launch();
        main.getSlidingMenu().showMenu();
        AppHost.idle();
        // The menu's third row: the contacts.
        ListView rows = (ListView) main.getSlidingMenu().getMenu().findViewById(R.id.primary_stack_list);
        // Position 2 is the third row; the id argument simply repeats the position.
        rows.performItemClick(null, 2, 2);
        waitFor(() -> shows("Bob Jones"));
        assertTrue(tapRow(main.getWindow().getDecorView(), "Bob Jones"));
        // The tap replaces the current page asynchronously, so the detail screen is awaited before
        // its view is read.
        waitFor(() -> RADialer.viewManager.getCurrentPageFragment() instanceof DetailContactScreen);
        Fragment detail = RADialer.viewManager.getCurrentPageFragment();
        detail.getView().findViewById(R.id.tabVoiceMail).performClick();
        // The voicemail list fills later, so the contact's number is awaited before checking that
        // the other caller's number is absent.
        waitFor(() -> AppHost.visibleTexts(detail.getView()).contains("5551234"));
        assertTrue(AppHost.visibleTexts(detail.getView()).contains("5551234"));
        assertFalse(AppHost.visibleTexts(detail.getView()).contains("2002"));
    }

    /** The Communicator uses ABC tickets, which the server issues with the CAS login it keeps for the user. */
    private void useAbcTickets() {
        Engine.config().setInt(ConfigStore.COMMON, configParams.RA_I_AUTH_DIRECTORY, 3);
    }

    /** The user's CAS password was changed on the CAS: the server's ticket request is refused, the app asks. */
    private AlertDialog loginDialogAfterThePasswordChanged() throws Exception {
        // Must run before launch, so the app starts in the ticket mode.
        useAbcTickets();
        // The server now expects a password the app does not hold, so the app's login is refused.
        alice.setPassword("new-pw");
        main = (RADialer) AppHost.launch();
        // Opening Voice mail makes the app log in, and that refused login brings up the dialog.
        openMenuRow(R.string.tab_bar_title_voice_mail);
        // The password field check stops an unrelated dialog from satisfying the wait.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.belneza_password) != null);
        AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.alert_dialog_belneza_login), Shadows.shadowOf(login).getTitle().toString());
        // No session exists yet, so a count above zero later proves that the typed password logged
        // in.
        assertEquals(0, cas.getSessionCount(AppHost.USER));
        return login;
    }

    /**
     * Fills the CAS id and password fields and presses the positive button as a tap would.
     */
    private static void apply(AlertDialog login, String casId, String password) {
        ((EditText) login.findViewById(R.id.belneza_username)).setText(casId);
        ((EditText) login.findViewById(R.id.belneza_password)).setText(password);
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void theNewCasPasswordTypedInTheLoginDialogIsSentToTheServerAndLogsIn() throws Exception {
        AlertDialog login = loginDialogAfterThePasswordChanged();
        apply(login, AppHost.USER, "new-pw");
        // The voicemail status appears once a login has succeeded and the box has been read.
        waitFor(() -> CasManager.getInstance().getLastVmStatus() != null);
        assertTrue(cas.getSessionCount(AppHost.USER) > 0);
        // The status carries the mobile number set on the CAS account in start, so it came from
        // this user's session.
        assertEquals("4085550111", CasManager.getInstance().getLastVmStatus().getMobileDn());
    }

    @Test
    public void aWrongCasPasswordIsRefusedWithAToastAndAnEmptyOneCannotBeApplied() throws Exception {
        AlertDialog login = loginDialogAfterThePasswordChanged();
        // With nothing typed the positive button is disabled, so an empty password cannot be
        // applied.
        assertFalse(login.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // The account's password is new-pw, so this one is refused.
        apply(login, AppHost.USER, "secret");
        // The voicemail screen may toast its own failed login too, before or after this one.
        String refused = main.getString(R.string.alert_update_password_failed_confirm);
        waitFor(() -> ShadowToast.showedToast(refused));
        assertTrue(ShadowToast.showedToast(refused));
        // The refused password opened no session.
        assertEquals(0, cas.getSessionCount(AppHost.USER));
        // Opening Voice mail again asks again, so the user can retry.
        openMenuRow(R.string.tab_bar_title_voice_mail);
        // The dialog must differ from the first one, so the check proves a fresh prompt and not
        // the old dialog still on screen.
        waitFor(() -> ShadowDialog.getLatestDialog() != login && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.belneza_password) != null);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.belneza_password).isShown());
    }

    @Test
    public void withoutMobileAccessTheAppSaysSo() throws Exception {
        // Set before launch, so the first login already reports mobile access as off.
        alice.setMobileAccessAllowed(false);
        main = (RADialer) AppHost.launch();
        openMenuRow(R.string.tab_bar_title_voice_mail);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(main.getString(R.string.err_no_mobile_access),
                Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // The Communicator settings read this to turn their switch off.
        assertFalse(com.belneza.cas.network.android.AndroidSessionHost.getInstance().isAllowMobileAccess());
    }

    @Test
    public void pullingTheExtensionListDownRefreshesTheStatusFromTheServer() throws Exception {
        main = (RADialer) AppHost.launch();
        main.getSlidingMenu().showMenu();
        AppHost.idle();
        // The identity frame in the menu header leads to the screen that holds the extension
        // assignment row.
        main.getSlidingMenu().getMenu().findViewById(R.id.identity_primary_stack_framelayout).performClick();
        AppHost.idle();
        assertTrue(tapRow(main.getWindow().getDecorView(), main.getString(R.string.extension_assignment_title)));
        // The first status must load before the server changes; the entry added next can then
        // appear only through a new request.
        waitFor(() -> CasManager.getInstance().getLastEaStatus() != null);
        // Added after the first load; this label is what the refresh must bring in.
        alice.addExternalExtension("408 555 8888", "Cabin");
        ListView list = (ListView) RADialer.viewManager.getCurrentPageFragment().getView().findViewById(R.id.ListSetCHM);
        // Builds a pull gesture. Down at y 0, move to y 400 and up at y 400, all at x 10 and one
        // timestamp, so the list sees a 400-pixel downward drag.
        long t = android.os.SystemClock.uptimeMillis();
        for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}}) {
            // Arguments are down time, event time, action, x, y and meta state.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 10, e[1], 0));
        }
        waitFor(() -> shows("Cabin"));
        assertTrue(shows("Cabin"));
    }
}
