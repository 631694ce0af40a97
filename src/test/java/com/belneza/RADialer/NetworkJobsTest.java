/*
 * Robolectric tests that launch the dialer, raise network and certificate events through FarEnd or
 * Android broadcasts, and check what the status screen, dialogs and Engine then show. Each test
 * calls AppHost.startStandIns and AppHost.launch, triggers one event, then calls pass so the main
 * looper and drawing catch up before it asserts. The static helpers read the app's shared
 * singletons (RADialer.getInstance, RADialer.viewManager, configMgr), so tests must not run in
 * parallel. Before each test ProvisionActivity.sInstance is cleared by reflection, and after each
 * test the started services are stopped.
 */
package com.belneza.RADialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;
import com.belneza.RADialer.ui.menuscreen.NetworkStatusScreen;
import com.belneza.RADialer.ui.menuscreen.QuickSettingScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.List;

import stubs.engine.Engine;
import stubs.engine.FarEnd;
import stubs.host.AppHost;

/** Connection status, server certificate trust, network info for the engine. */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {

    @org.junit.Before
    public void newProcess() throws Exception {
        // A provisioning screen left by an earlier test of the same JVM would take the dialogs.
        java.lang.reflect.Field open = ProvisionActivity.class.getDeclaredField("sInstance");
        // getDeclaredField finds the field whatever its access, and setAccessible lets the write
        // reach it even if it is not public.
        open.setAccessible(true);
        // The null target works only because the field is static; for an instance field set would
        // throw.
        open.set(null, null);
    }

    @After
    public void stop() {
        // Runs after every test, pass or fail, so the next test's startStandIns begins with
        // nothing left running.
        AppHost.stopStandIns();
    }

    /** Lets time pass while the screen is drawn, as on a phone, so that the pager's slide ends. */
    static void pass(long millis) {
        // A fixed 480 by 800 bitmap gives draw a surface to paint on; the pixels are never read.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        // Time advances in 100 ms steps, each with one frame drawn, so pass(1000) runs ten steps.
        // A value that is not a multiple of 100 rounds up (pass(150) runs two steps, 200 ms), and
        // zero or a negative value runs none.
        for (long t = 0; t < millis; t += 100) {
            RADialer.getInstance().getWindow().getDecorView().draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    static Fragment current() {
        // The full second lets the pager's slide finish, so the page read next is the one just
        // opened and not the one sliding out.
        pass(1000);
        return RADialer.viewManager.getCurrentPageFragment();
    }

    /** Opens the menu, taps the identity bar (quick settings), then the preference of keyRes. */
    static Fragment quickSetting(RADialer main, int keyRes) {
        main.getSlidingMenu().showMenu();
        AppHost.idle();
        main.findViewById(R.id.identity_primary_stack_framelayout).performClick();
        // The cast fails with ClassCastException if the identity bar opened any screen other than
        // quick settings.
        QuickSettingScreen quick = (QuickSettingScreen) current();
        Preference p = quick.findPreference(main.getString(keyRes));
        // The click listener is called directly instead of tapping the row; findPreference returns
        // null for an unknown key, and this line then throws NullPointerException.
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        return current();
    }

    static List<String> texts(Fragment screen) {
        return AppHost.visibleTexts(screen.getView());
    }

    @Test
    public void connectionStatusScreenShowsTheRegisteredLineAndFollowsItsLoss() throws Exception {
        AppHost.startStandIns(true);
        RADialer main = (RADialer) AppHost.launch();
        Fragment screen = quickSetting(main, R.string.connection_status_key);
        assertEquals(NetworkStatusScreen.class, screen.getClass());
        assertTrue(texts(screen).containsAll(List.of("Registered", "Voice service", "Enterprise connection")));

        // The registered texts must change without reopening the screen, so the same fragment is
        // read again after one second.
        FarEnd.network(false);
        pass(1000);
        assertTrue(texts(screen).containsAll(List.of("Not registered", "Network unavailable")));
        assertFalse(texts(screen).contains("Voice service"));
    }

    static String server() {
        return configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RASERVER_ADDRESS);
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void acceptingTheServerCertificateRegistersTheLineAgain() throws Exception {
        AppHost.startStandIns(true);
        RADialer main = (RADialer) AppHost.launch();
        // The assertion below pairs this code with the self-signed message; the rejection test
        // pairs code 27 with the untrusted-authority message.
        FarEnd.certificate(18, "smr.example.com");
        pass(1000);
        assertFalse(Engine.calls().isRegistered());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(main.getString(R.string.cert_self_signed, server()), message(dialog));
        // The positive button accepts the certificate; registration is expected to follow within
        // the next second.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pass(1000);
        assertTrue(Engine.calls().isRegistered());

        // The same certificate is presented a second time; the line must stay registered, with no
        // new prompt to answer.
        FarEnd.certificate(18, "smr.example.com");
        pass(1000);
        assertTrue("a trusted certificate is not asked for again", Engine.calls().isRegistered());
    }

    @Test
    public void rejectingTheCertificateKeepsTheLineDownAndOpensProvisioning() throws Exception {
        AppHost.startStandIns(true);
        RADialer main = (RADialer) AppHost.launch();
        FarEnd.certificate(27, "smr.example.com");
        pass(1000);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(main.getString(R.string.cert_signed_by_non_trusted_authority, server()), message(dialog));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        pass(1000);
        assertFalse(Engine.calls().isRegistered());
        // getNextStartedActivity returns the intent of the next activity the main screen started,
        // here the provisioning screen.
        assertEquals(ProvisionActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Sets the Wi-Fi info and the active network, then broadcasts the state change, so listeners
     * see one consistent state whether they read the broadcast extra or query the managers.
     */
    static void wifi(String ssid, String ip, NetworkInfo.State state) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        NetworkInfo network = ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, state);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(state == NetworkInfo.State.CONNECTED ? network : null);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
    }

    @Test
    public void theEngineLearnsTheWifiNetworkAndItsLossAfterTheGraceTime() throws Exception {
        AppHost.startStandIns(true);
        RADialer main = (RADialer) AppHost.launch();
        wifi("Lobby", "10.0.0.7", NetworkInfo.State.CONNECTED);
        Fragment screen = quickSetting(main, R.string.connection_status_key);
        assertTrue(texts(screen).contains("Lobby"));

        wifi("<unknown ssid>", "0.0.0.0", NetworkInfo.State.DISCONNECTED);
        // Asks the communication manager for a status update right away instead of waiting for its
        // own schedule.
        RegisterService.getService().getComManager().requestConnectionStatus();
        pass(1000);
        assertTrue("a Wi-Fi loss counts only after 5 s", texts(screen).contains("Lobby"));
        // After 1 s plus these 5 s, the loss is 6 s old, which is past the grace time the message
        // above names, so the next status request reports it.
        pass(5000);
        RegisterService.getService().getComManager().requestConnectionStatus();
        pass(500);
        assertTrue(texts(screen).contains("No Connection"));
    }
}
