/*
 * Robolectric tests cover the setup tasks end to end: syncing configuration from Settings,
 * Advanced, Setup; registering the line again after Settings is left; checking for updates from
 * Help, About; and fetching an update with DownloadService. Each test first calls start, which
 * launches the app and waits until Engine reports the line registered. Menus are then walked with
 * preference click listeners or by tapping views found by their text. Results are read from
 * Engine's config store, the latest dialog, recorded intents and the download notification.
 */
package com.belneza.RADialer;

import static com.belneza.RADialer.ProvisioningJobsTest.dialogMessage;
import static com.belneza.RADialer.VoicemailJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.belneza.RADialer.jni.configmgr.configParams;
import com.belneza.RADialer.ui.slidingmenu.framework.RADialerSettingScreenAbstract;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import stubs.engine.ConfigStore;
import stubs.engine.Engine;
import stubs.engine.FarEnd;
import stubs.host.AppHost;

/** Configuration sync, registering again from settings, update check and download. */
@RunWith(RobolectricTestRunner.class)
public class SetupJobsTest {

    private RADialer main;
    /**
     * Local HTTP server created only by download; it stays null in other tests, which is why stop
     * checks it.
     */
    private HttpServer files;

    @After
    public void stop() {
        if (files != null) {
            files.stop(0);
        }
        AppHost.stopStandIns();
    }

    private RADialer start() throws Exception {
        AppHost.startStandIns(true);
        main = (RADialer) AppHost.launch();
        // Waiting for registration means every test begins with the line up.
        waitFor(() -> Engine.calls().isRegistered());
        return main;
    }

    /** Taps the shown view with that text: a list row, or the clickable view around it. */
    private static boolean tap(View v, String text) {
        // Matches only a shown TextView whose full text equals text.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) {
            // Walks up from the match: the first AdapterView ancestor gets an item click for the
            // row holding the text, otherwise the nearest clickable view is clicked; if neither is
            // found, the search goes on through the rest of the tree.
            for (View c = v; c.getParent() instanceof View; c = (View) c.getParent()) {
                View p = (View) c.getParent();
                if (p instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) p;
                    // c is the list's direct child here, so its position is the tapped row's
                    // position.
                    int pos = list.getPositionForView(c);
                    return list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
                }
                if (c.isClickable()) {
                    return c.performClick();
                }
            }
        }
        // Depth-first through the children; the first successful tap ends the search.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (tap(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Opens Settings from the sliding menu. */
    private RADialerSettingScreenAbstract openSettings() {
        main.getSlidingMenu().showMenu();
        AppHost.idle();
        HelpJobsTest.tapRow((ListView) main.findViewById(R.id.primary_stack_list), main.getString(R.string.title_screen_settings));
        AppHost.idle();
        // Looked up by tag, so the result is null if Settings did not open.
        return (RADialerSettingScreenAbstract) main.getViewManager().getFragmentByTag("SettingsScreen");
    }

    private RADialerSettingScreenAbstract click(RADialerSettingScreenAbstract screen, String key, String next) {
        Preference p = screen.findPreference(key);
        // Calls the preference's click listener directly instead of tapping a row; a preference
        // with no listener throws here.
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        AppHost.idle();
        // next is null when the click opens no new screen.
        return next == null ? null : (RADialerSettingScreenAbstract) main.getViewManager().getFragmentByTag(next);
    }

    private static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    private void syncConfiguration() throws InterruptedException {
        RADialerSettingScreenAbstract advanced = click(openSettings(), "advanced_setting_screen", "SettingsAdvanced");
        RADialerSettingScreenAbstract setup = click(advanced, "setup_setting_screen", "SettingsSetup");
        click(setup, "sync_configuration", null);
        // Waits until a dialog exists and is no longer a ProgressDialog, so the result dialog is
        // the latest one.
        waitFor(() -> !(latest() instanceof android.app.ProgressDialog) && latest() != null);
    }

    @Test
    public void syncConfigurationFromSetupFetchesTheServersChanges() throws Exception {
        start();
        // The server value changes after start, so only the sync can bring it to the client.
        Engine.server().setServerConfig(ConfigStore.COMMON, configParams.RA_S_SUPPORT_PHONE_NUMBER, "8899");
        syncConfiguration();
        assertEquals("8899", Engine.config().getString(ConfigStore.COMMON, configParams.RA_S_SUPPORT_PHONE_NUMBER));
        assertTrue(AppHost.visibleTexts(latest().getWindow().getDecorView())
                .contains(main.getString(R.string.lay_sync_complete)));
    }

    @Test
    public void syncOfADisabledClientFailsAndDeprovisions() throws Exception {
        start();
        Engine.server().getAccount(AppHost.USER).setClientDisabled(true);
        syncConfiguration();
        assertEquals(main.getString(R.string.alert_dialog_config_invalid_relaunch_app), dialogMessage());
        // The failed sync also sets RA_APP_PROVISIONED to 0.
        assertEquals(0, Engine.config().getInt(ConfigStore.COMMON, configParams.RA_APP_PROVISIONED));
    }

    @Test
    public void settingsRegisterTheLineAgain() throws Exception {
        start();
        // An address under the reserved .invalid name plus a network drop makes the line lose its
        // registration; restoring the address and idling are not enough to register again.
        Engine.server().setAddress("mr.invalid");
        FarEnd.network(false);
        FarEnd.network(true);
        waitFor(() -> !Engine.calls().isRegistered());
        Engine.server().setAddress("127.0.0.1");
        AppHost.idle();
        assertFalse(Engine.calls().isRegistered());
        openSettings();
        // Leaving the settings registers the line again.
        AppHost.home();
        waitFor(() -> Engine.calls().isRegistered());
        assertTrue(Engine.calls().isRegistered());
    }

    private String checkForUpdate() throws InterruptedException {
        main.getSlidingMenu().showMenu();
        AppHost.idle();
        HelpJobsTest.tapRow((ListView) main.findViewById(R.id.primary_stack_list), main.getString(R.string.menu_help));
        AppHost.idle();
        // About is found by its text anywhere in the window; the assert fails the test if nothing
        // matched.
        assertTrue(tap(main.getWindow().getDecorView(), main.getString(R.string.about)));
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        about.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Skips the About dialog and any message containing "wait", so the value returned is the
        // result of the check.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != about && dialogMessage() != null
                && !dialogMessage().contains("wait"));
        return dialogMessage();
    }

    @Test
    public void checkForUpdateOffersTheNewVersionAndOpensItsAddress() throws Exception {
        start();
        // The offered address is only compared, never fetched.
        Engine.server().offerClientVersion("99.0.0", "http://127.0.0.1:1/radialer.apk", 2);
        assertEquals(main.getString(R.string.alert_dialog_update_download, "99.0.0"), checkForUpdate());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // Confirming opens the download address as an ACTION_VIEW intent, which Robolectric
        // records instead of starting.
        Intent view = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1:1/radialer.apk", view.getDataString());
    }

    @Test
    public void checkForUpdateWithoutANewerVersionSaysSo() throws Exception {
        start();
        assertEquals(main.getString(R.string.alert_dialog_update_no_new_image), checkForUpdate());
    }

    @Test
    public void theEngineAnnouncesANewVersion() throws Exception {
        start();
        // The engine announces the version itself, with no check started from Help.
        FarEnd.newVersion("99.0.0", "http://127.0.0.1:1/radialer.apk");
        AppHost.idle();
        assertEquals(main.getString(R.string.alert_dialog_update_download, "99.0.0"), dialogMessage());
    }

    /** Serves the new version, and lets DownloadService fetch it as Android runs it. */
    private String download(int freeBlocks) throws Exception {
        byte[] apk = "new version".getBytes("UTF-8");
        // Port 0 lets the system choose a free port, which is read back through
        // getAddress().getPort() for the URL.
        files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/radialer.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        files.start();
        // Registers external storage as 100000 blocks with freeBlocks both free and available, so
        // 0 leaves no room for the file.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, freeBlocks, freeBlocks);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadService.class)
                .putExtra("ApkUrl", "http://127.0.0.1:" + files.getAddress().getPort() + "/radialer.apk");
        org.robolectric.android.controller.IntentServiceController<DownloadService> running =
                Robolectric.buildIntentService(DownloadService.class, intent).create();
        // onHandleIntent runs on the test thread, so the download is finished when it returns.
        running.get().onHandleIntent(intent);
        running.destroy();
        // The notification is looked up by tag and id 0, and its RemoteViews are applied so the
        // status text can be read.
        Notification n = Shadows.shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification("download_notification", 0);
        View shown = n.contentView.apply(RuntimeEnvironment.getApplication(), null);
        return ((TextView) shown.findViewById(R.id.status_text)).getText().toString();
    }

    @Test
    public void downloadServiceFetchesTheNewVersionAndAsksToInstallIt() throws Exception {
        start();
        assertEquals(main.getString(R.string.notification_download_new_version_completed), download(50000));
        File saved = new File(Environment.getExternalStorageDirectory(), "RADialer/radialer.apk");
        assertEquals("new version", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        // The install request is started from the application context, so it is read from the
        // application's shadow.
        Intent install = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.fromFile(saved), install.getData());
    }

    @Test
    public void downloadWithoutRoomFails() throws Exception {
        start();
        assertEquals(main.getString(R.string.alert_dialog_download_no_space), download(0));
    }
}
