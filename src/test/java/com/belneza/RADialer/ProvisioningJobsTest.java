package com.belneza.RADialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import com.belneza.RADialer.jni.configmgr.configParams;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import stubs.engine.ConfigStore;
import stubs.engine.Engine;
import stubs.engine.FarEnd;
import stubs.host.AppHost;

/** Boot autostart, provisioning on the screen and from a URL, re-provisioning. */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningJobsTest {

    @After
    public void stop() {
        AppHost.stopStandIns();
    }

    /** Lets the main looper and the app's background tasks run until done (5 s at most). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each round checks the condition, runs pending work, then sleeps 25 ms so background
        // threads can progress; after 1200 rounds it returns without failing, so callers assert
        // the outcome themselves.
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            AppHost.idle();
            Thread.sleep(25);
        }
        // One last idle runs whatever the final round or a background task posted after the
        // condition turned true.
        AppHost.idle();
    }

    static long provisioned() {
        // The tests expect 1 here after a successful provisioning and 0 after a reprovision
        // request is confirmed.
        return Engine.config().getInt(ConfigStore.COMMON, configParams.RA_APP_PROVISIONED);
    }

    static String dialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert dialog was shown or the latest one is dismissed, so a closed dialog
        // from an earlier step does not count.
        return d == null || !d.isShowing() ? null : String.valueOf(Shadows.shadowOf(d).getMessage());
    }

    private static void connect(ProvisionActivity screen, String server, String user, String password)
            throws InterruptedException {
        ((EditText) screen.findViewById(R.id.router_edit)).setText(server);
        ((EditText) screen.findViewById(R.id.username_edit)).setText(user);
        ((EditText) screen.findViewById(R.id.password_edit)).setText(password);
        // Clears earlier toasts so the wait below only stops for a toast raised by this attempt.
        ShadowToast.reset();
        screen.findViewById(R.id.provision_ok_btn).performClick();
        // The attempt is over once the screen finishes, a toast appears, a dialog shows a message
        // without "wait" (one containing it keeps the wait going), or the view switcher shows its
        // second child.
        waitFor(() -> screen.isFinishing() || ShadowToast.getLatestToast() != null
                || dialogMessage() != null && !dialogMessage().contains("wait")
                || ((ViewSwitcher) screen.findViewById(R.id.provision_view_switcher)).getDisplayedChild() == 1);
    }

    private static ProvisionActivity newInstall() throws Exception {
        AppHost.startStandIns(false);
        // The cast holds only if the unprovisioned launch brings the provisioning screen to the
        // foreground.
        return (ProvisionActivity) AppHost.foreground(AppHost.launch());
    }

    private static Intent bootAndNextService() {
        // Idling after the broadcast lets the boot receivers run; the result is the first service
        // they started, or null when none was.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.idle();
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void bootStartsTheServiceOfAProvisionedClient() throws Exception {
        AppHost.startStandIns(true);
        Intent started = bootAndNextService();
        assertEquals(RegisterService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void bootStartsNothingWhenAutostartIsOffOrTheClientIsNotProvisioned() throws Exception {
        AppHost.startStandIns(true);
        // First half: provisioned, but with the autostart_onreboot preference off, so no service
        // starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("autostart_onreboot", false).commit();
        assertNull(bootAndNextService());

        AppHost.startStandIns(false);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("autostart_onreboot", true).commit();
        assertNull(bootAndNextService());
    }

    @Test
    public void provisionWithServerUserAndPasswordOpensTheKeypad() throws Exception {
        ProvisionActivity screen = newInstall();
        connect(screen, "127.0.0.1", AppHost.USER, AppHost.PASSWORD);
        // Valid details finish the screen in one step, mark the app provisioned and leave exactly
        // one device on the account.
        assertTrue(screen.isFinishing());
        assertEquals(1, provisioned());
        assertEquals(1, Engine.server().getAccount(AppHost.USER).getDevices().size());
        // The activity that replaces the finished screen is the keypad, showing the account's
        // extension.
        Activity main = AppHost.foreground(screen);
        assertTrue(main instanceof RADialer);
        assertTrue(AppHost.visibleTexts(main.getWindow().getDecorView()).contains(AppHost.EXTENSION));
        // The service started anew with the new configuration: the line registers and calls go out.
        VoicemailJobsTest.waitFor(() -> Engine.calls().isRegistered());
        // waitFor does not fail on timeout, so registration is asserted here before a number is
        // dialled.
        assertTrue(Engine.calls().isRegistered());
        CallJobsTest.dial("5551234");
        assertEquals("5551234", Engine.calls().getParty(0));
    }

    /** Nothing answers at 127.0.0.2: the screen offers the tunnel to the server's remote address. */
    private static void remotely(ProvisionActivity screen, String password, String remoteAddress)
            throws InterruptedException {
        connect(screen, "127.0.0.2", AppHost.USER, password);
        // The failed attempt must end with the remote-provisioning prompt; accepting it opens a
        // second dialog for address and port.
        assertEquals(screen.getString(R.string.alert_provision_failed_prompt_for_remote_provision), dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        AlertDialog remote = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) remote.findViewById(R.id.remote_server_address_edit)).setText(remoteAddress);
        ((EditText) remote.findViewById(R.id.remote_server_port_edit)).setText("8443");
        remote.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The comparison is by reference, so the remote form itself never ends the wait; only a
        // finished screen or a different dialog with a message without "wait" does.
        waitFor(() -> screen.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != remote
                && dialogMessage() != null && !dialogMessage().contains("wait"));
    }

    @Test
    public void aServerThatDoesNotAnswerDirectlyProvisionsThroughTheRemoteTunnel() throws Exception {
        ProvisionActivity screen = newInstall();
        Engine.server().setRemoteAccess("127.0.0.1", "localhost", 8443);
        remotely(screen, AppHost.PASSWORD, "127.0.0.1:8443");
        // An address with the port appended fails to resolve, and the screen stays open for the
        // next try.
        assertEquals("Failed to resolve remote server address 127.0.0.1:8443. ", dialogMessage());
        remotely(screen, "wrong", "127.0.0.1");
        assertEquals("Invalid Password", dialogMessage());
        // Only the third attempt, with the bare address and the right password, provisions and
        // opens the keypad.
        remotely(screen, AppHost.PASSWORD, "127.0.0.1");
        assertEquals(1, provisioned());
        Activity main = AppHost.foreground(screen);
        assertTrue(AppHost.visibleTexts(main.getWindow().getDecorView()).contains(AppHost.EXTENSION));
    }

    @Test
    public void emptyUserNameAndWrongPasswordAreRefused() throws Exception {
        ProvisionActivity screen = newInstall();
        connect(screen, "127.0.0.1", "", AppHost.PASSWORD);
        // An empty user name is caught on the screen with a toast, before any dialog.
        assertEquals(screen.getString(R.string.provision_fields_missing), ShadowToast.getTextOfLatestToast());

        connect(screen, "127.0.0.1", AppHost.USER, "wrong");
        // A wrong password comes back as a dialog; the screen stays open and the app is not marked
        // provisioned.
        assertEquals("Invalid Password", dialogMessage());
        assertFalse(screen.isFinishing());
        assertTrue(provisioned() != 1);
    }

    @Test
    public void anAccountWithADeviceReplacesItOrAddsANewOne() throws Exception {
        ProvisionActivity screen = newInstall();
        // The account already holds a device, so connecting shows a choice instead of finishing.
        Engine.server().getAccount(AppHost.USER).addDevice("D7", "Old phone", true);
        connect(screen, "127.0.0.1", AppHost.USER, AppHost.PASSWORD);
        ListView devices = (ListView) screen.findViewById(R.id.replace_device_list);
        // Two entries are listed, the existing "Old phone" at position 1.
        assertEquals(2, devices.getAdapter().getCount());
        assertEquals("Old phone", devices.getAdapter().getItem(1));
        devices.setItemChecked(1, true);
        screen.findViewById(R.id.provision_device_selection_ok_btn).performClick();
        waitFor(screen::isFinishing);
        assertEquals(1, provisioned());
        // Confirming the old phone replaces it: the account still holds one device, not two.
        assertEquals(1, Engine.server().getAccount(AppHost.USER).getDevices().size());
    }

    @Test
    public void provisioningUrlOpensTheProvisioningScreenFilledIn() throws Exception {
        AppHost.startStandIns(false);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("radialer://provision?server=127.0.0.1&user=alice"));
        Activity url = Robolectric.buildActivity(UrlProvisioningActivity.class, view).setup().get();
        // The URL activity finishes at once and hands over to the provisioning screen filled from
        // the query; the user check holds only while AppHost.USER is "alice".
        assertTrue(url.isFinishing());
        ProvisionActivity screen = (ProvisionActivity) AppHost.foreground(url);
        assertEquals("127.0.0.1", ((EditText) screen.findViewById(R.id.router_edit)).getText().toString());
        assertEquals(AppHost.USER, ((EditText) screen.findViewById(R.id.username_edit)).getText().toString());
        connect(screen, "127.0.0.1", AppHost.USER, AppHost.PASSWORD);
        assertEquals(1, provisioned());
        assertTrue(AppHost.foreground(screen) instanceof RADialer);

        Activity bare = Robolectric.buildActivity(UrlProvisioningActivity.class, new Intent(Intent.ACTION_VIEW))
                .setup().get();
        // A VIEW intent without data leaves the URL activity open and starts no other activity.
        assertFalse(bare.isFinishing());
        assertNull(Shadows.shadowOf(bare).getNextStartedActivity());
    }

    @Test
    public void configurationInvalidAsksToRelaunchAndTheNextStartProvisions() throws Exception {
        AppHost.startStandIns(true);
        RADialer main = (RADialer) AppHost.launch();
        FarEnd.reprovision();
        AppHost.idle();
        // A reprovision request from the far end while the keypad is open shows the relaunch
        // dialog once the looper idles.
        assertEquals(main.getString(R.string.alert_dialog_config_invalid_relaunch_app), dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertTrue(main.isFinishing());
        // Confirming closes the keypad and resets the flag to 0, so the next launch opens the
        // provisioning screen.
        assertEquals(0, provisioned());
        assertEquals(ProvisionActivity.class, AppHost.foreground(AppHost.launch()).getClass());
    }

    @Test
    public void configurationInvalidInTheBackgroundWaitsForTheUserAndBackDoesNotDismissIt() throws Exception {
        AppHost.startStandIns(true);
        RADialer main = (RADialer) AppHost.launch();
        AppHost.home();
        FarEnd.reprovision();
        AppHost.idle();
        // With the app sent home, the reprovision request raises no dialog yet.
        assertNull(dialogMessage());
        Instrumentation back = ((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
        // Restart, start and resume are called in lifecycle order to bring the keypad back; only
        // then does the held dialog appear.
        back.callActivityOnRestart(main);
        back.callActivityOnStart(main);
        back.callActivityOnResume(main);
        AppHost.idle();
        assertEquals(main.getString(R.string.alert_dialog_config_invalid_relaunch_app), dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        AppHost.idle();
        // Back leaves the dialog showing and the keypad running.
        assertNotNull(dialogMessage());
        assertFalse(main.isFinishing());
    }
}
