/*
 * Robolectric tests drive the settings screens through the app's own UI. Each test starts the
 * engine helpers through AppHost, launches RADialer, opens Settings from the sliding menu and
 * walks into a sub-screen by following preference keys. Changes are made by tapping rows by their
 * titles, so clicks take the same path a user's would. Results are checked on the preference
 * widgets and in configMgr, where the settings are stored. The main field is set by navigate and
 * read by tap, so a test must navigate before it taps, and stop tears everything down after each
 * test.
 */
package com.belneza.RADialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.preference.TwoStatePreference;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;

import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;
import com.belneza.RADialer.ui.mainscreen.SettingsPreferenceScreen;
import com.belneza.RADialer.ui.mainscreen.SettingsScreen;
import com.belneza.RADialer.ui.slidingmenu.framework.RADialerSettingScreenAbstract;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.engine.Engine;
import stubs.host.AppHost;

/** Network policy and preferred Wi-Fi; calendar, video and setup settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensJobsTest {

    /**
     * Activity set by navigate; tap resolves row titles through it, so it is null until navigate
     * has run.
     */
    private RADialer main;

    @After
    public void stop() {
        // Runs after every test, pass or fail, so what startStandIns began is stopped before the
        // next test starts.
        AppHost.stopStandIns();
    }

    /** Starts the app, opens Settings from the menu, then each preference of keys in turn. */
    private RADialerSettingScreenAbstract open(String... keys) throws Exception {
        // Tests that must change the server or the device before launch call startStandIns
        // themselves, adjust things, then call navigate directly.
        AppHost.startStandIns(true);
        return navigate(keys);
    }

    private RADialerSettingScreenAbstract navigate(String... keys) {
        main = (RADialer) AppHost.launch();
        main.getSlidingMenu().showMenu();
        AppHost.idle();
        // Opens Settings the way a user does: the menu row whose text equals the Settings title is
        // clicked.
        HelpJobsTest.tapRow((ListView) main.getSlidingMenu().getMenu().findViewById(R.id.primary_stack_list),
                main.getString(R.string.title_screen_settings));
        // The cast fails the test at once if Settings did not become the current screen.
        RADialerSettingScreenAbstract screen = (SettingsScreen) NetworkJobsTest.current();
        for (String key : keys) {
            // The keys form a path: each is a preference on the current screen, and tapping it
            // returns the next screen, so preference_setting_screen then network_setting_screen
            // ends on the network screen.
            screen = (RADialerSettingScreenAbstract) SettingsJobsTest.tap(screen, key);
        }
        return screen;
    }

    /** Taps the row titled titleRes in the screen's list, as the user does. */
    private void tap(RADialerSettingScreenAbstract screen, int titleRes) {
        // Finds the list inside the fragment's view and clicks the row whose text matches the
        // resolved string, so main must already be set.
        HelpJobsTest.tapRow(HelpJobsTest.findList(screen.getView()), main.getString(titleRes));
    }

    private static boolean checked(RADialerSettingScreenAbstract screen, String key) {
        // The cast needs the key to name a checkbox or switch preference; a key that is not on the
        // screen gives a NullPointerException.
        return ((TwoStatePreference) screen.findPreference(key)).isChecked();
    }

    static long cm(String key) {
        // Reads an integer setting from the CommManager group; the long result lets assertEquals
        // compare it with plain int literals through the long overload.
        return configMgr.getIntValue(configMgr.RAConfigGroupCommManager, key);
    }

    static long common(String key) {
        return configMgr.getIntValue(configMgr.RAConfigGroupCommon, key);
    }

    // --- 52 call routing and network policy -------------------------------------------------

    @Test
    public void turningWifiOffForbidsVoiceOverWifiAndIsStoredForTheEngine() throws Exception {
        // In the default configuration both Wi-Fi switches start checked.
        RADialerSettingScreenAbstract network = open("preference_setting_screen", "network_setting_screen");
        assertTrue(checked(network, "adn_wifi"));
        assertTrue(checked(network, "crp_wifi"));
        // Turning Wi-Fi off stores 0 and also unchecks and disables crp_wifi, which depends on it.
        tap(network, R.string.pref_title_adn_wifi);
        assertEquals(0, cm(configParams.RA_I_COMM_ALLOW_WIFI_CONNECTION));
        assertFalse(checked(network, "crp_wifi"));
        assertFalse(network.findPreference("crp_wifi").isEnabled());

        // Turning Wi-Fi back on stores 1 and enables crp_wifi again; the test does not check
        // whether crp_wifi is checked again.
        tap(network, R.string.pref_title_adn_wifi);
        assertEquals(1, cm(configParams.RA_I_COMM_ALLOW_WIFI_CONNECTION));
        assertTrue(network.findPreference("crp_wifi").isEnabled());
    }

    @Test
    public void turningCellularVoiceOffWarnsUntilTheUserAsksNotToBeWarned() throws Exception {
        // Started with false so that the cell number and provisioning are on the server before the
        // app launches.
        AppHost.startStandIns(false);
        Engine.server().getAccount(AppHost.USER).setCellNumber("5550199");
        Engine.server().provisionClient(AppHost.USER);
        RADialerSettingScreenAbstract network = navigate("preference_setting_screen", "network_setting_screen");
        assertTrue(checked(network, "crp_cellular_voice"));
        tap(network, R.string.pref_title_crp_cellular_voice);
        assertEquals(0, cm(configParams.RA_I_COMM_ENABLE_CELLULAR_VOICE));
        // The warning is the latest dialog shown, and its tv_warning text must equal the resource
        // string.
        AlertDialog warning = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(main.getString(R.string.alert_dialog_warning_cellular_voice_disabled),
                ((android.widget.TextView) warning.findViewById(R.id.tv_warning)).getText().toString());
        // Ticking cbShowWarning and then confirming stores 1 in the Common group once the main
        // looper has run.
        warning.findViewById(R.id.cbShowWarning).performClick();
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(1, common(configParams.RA_I_DONT_SHOW_CELLULAR_VOICE_WARNING));

        // Back on (1), then off again; the latest dialog is still the first warning, which proves
        // no second warning appeared.
        tap(network, R.string.pref_title_crp_cellular_voice);
        assertEquals(1, cm(configParams.RA_I_COMM_ENABLE_CELLULAR_VOICE));
        tap(network, R.string.pref_title_crp_cellular_voice);
        assertTrue("no second warning", ShadowAlertDialog.getLatestDialog() == warning);
        // A fourth tap turns cellular voice on again, and the selection mode is read only after
        // leaving the screen and idling; the expected meaning of 3 is the one given in the
        // assertion message.
        tap(network, R.string.pref_title_crp_cellular_voice);
        main.switchToPreviousContentView();
        AppHost.idle();
        assertEquals("cellular voice with VoIP over cell data", 3, cm(configParams.RA_I_COMM_NETWORK_SELECTION_MODE));
    }

    /**
     * Adds each name as a saved Wi-Fi configuration so the preferred-network dialog has rows to
     * list; the SSID is wrapped in double quotes as Android keeps it, so Office becomes "Office".
     */
    static void knownWifi(Context context, String... ssids) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        for (String ssid : ssids) {
            WifiConfiguration c = new WifiConfiguration();
            c.SSID = "\"" + ssid + "\"";
            wifi.addNetwork(c);
        }
    }

    private AlertDialog preferredWifi(RADialerSettingScreenAbstract network) {
        tap(network, R.string.settings_wifi_title);
        // Calls NetworkJobsTest.pass(300) before reading the latest dialog, so the dialog opened
        // by the tap is the one returned.
        NetworkJobsTest.pass(300);
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static CheckBox networkBox(AlertDialog dialog, int row) {
        ListView list = dialog.findViewById(R.id.preferred_network_list_view);
        // Builds a fresh row from the adapter with a null convertView rather than reading laid-out
        // children; row 1 is the one whose choice stores "Lobby".
        View view = list.getAdapter().getView(row, null, list);
        return view.findViewById(R.id.network_check);
    }

    @Test
    public void choosingAPreferredWifiNetworkStoresItsName() throws Exception {
        // The saved networks must exist before the app opens so the dialog can list them.
        knownWifi(org.robolectric.RuntimeEnvironment.getApplication(), "Office", "Lobby");
        RADialerSettingScreenAbstract network = open("preference_setting_screen", "network_setting_screen");
        AlertDialog dialog = preferredWifi(network);
        // With nothing stored yet, the any-network option is selected.
        assertTrue(((RadioButton) dialog.findViewById(R.id.any_network_option)).isChecked());
        ((RadioButton) dialog.findViewById(R.id.preferred_network_option)).performClick();
        networkBox(dialog, 1).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // Choosing only Lobby stores its quoted SSID as the whole list.
        assertEquals("\"Lobby\"", configMgr.getStringValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_PREFERRED_SSIDLIST_WIFI));

        // Reopening the dialog must show the stored choice: the preferred option selected, with
        // only row 1 ticked.
        dialog = preferredWifi(network);
        assertTrue(((RadioButton) dialog.findViewById(R.id.preferred_network_option)).isChecked());
        assertTrue(networkBox(dialog, 1).isChecked());
        assertFalse(networkBox(dialog, 0).isChecked());
        ((RadioButton) dialog.findViewById(R.id.any_network_option)).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // Switching back to any network stores -1 ahead of the kept list, giving -1,"Lobby" rather
        // than clearing the choice.
        assertEquals("any network, the choice kept behind it", "-1,\"Lobby\"",
                configMgr.getStringValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_PREFERRED_SSIDLIST_WIFI));
    }

    // --- 53 other settings screens --------------------------------------------------------

    @Test
    public void calendarRemindersFollowTheConferenceSwitchAndStoreTheMinutes() throws Exception {
        RADialerSettingScreenAbstract calendar = open("preference_setting_screen", "advanced_settings_calendar_key");
        // Enabling reminders stores 1 in RA_I_CALENDAR_CONF_REMINDER_SUPPORT.
        tap(calendar, R.string.pref_title_calendar_reminder_enabled);
        assertEquals(1, common(configParams.RA_I_CALENDAR_CONF_REMINDER_SUPPORT));
        // Turning the conference switch off stores 0 and disables both reminder preferences, which
        // depend on it.
        tap(calendar, R.string.pref_title_calendar_conference);
        assertEquals(0, common(configParams.RA_I_CALENDAR_CONF_DIALER));
        assertFalse(calendar.findPreference("advanced_settings_calendar_reminder_enabled").isEnabled());
        assertFalse(calendar.findPreference("advanced_settings_calendar_reminder").isEnabled());
        tap(calendar, R.string.pref_title_calendar_conference);
        assertEquals(1, common(configParams.RA_I_CALENDAR_CONF_DIALER));

        com.belneza.RADialer.ui.SeekBarPreference minutes =
                (com.belneza.RADialer.ui.SeekBarPreference) calendar.findPreference("advanced_settings_calendar_reminder");
        ListView list = HelpJobsTest.findList(calendar.getView());
        // The row is built straight from the preference, so its seek bar and value label are the
        // ones the listener updates.
        View row = minutes.getView(null, list);
        android.widget.SeekBar bar = (android.widget.SeekBar) ((android.view.ViewGroup) row.findViewById(R.id.seekBarPrefBarContainer)).getChildAt(0);
        bar.setProgress(20);
        // The listener is called directly with fromUser true, so 20 is both stored and shown in
        // the label as "20".
        minutes.onProgressChanged(bar, 20, true);
        assertEquals(20, common(configParams.RA_I_CALENDAR_CONF_REMINDER));
        assertEquals("20", ((android.widget.TextView) row.findViewById(R.id.seekBarPrefValue)).getText().toString());
    }

    @Test
    public void videoCallingSwitchStoresTheChoiceAndUnlocksTheThumbnail() throws Exception {
        RADialerSettingScreenAbstract video = open("preference_setting_screen", "video_setting_key");
        // The screen is given 500 ms before the first tap.
        NetworkJobsTest.pass(500);
        // One tap on video stores 1 and enables vc_thumbnail; the thumbnail tap then stores 0.
        tap(video, R.string.pref_title_vc_video);
        assertEquals(1, cm(configParams.RA_I_COMM_CLIENT_ENABLE_VIDEO_CALL));
        assertTrue(video.findPreference("vc_thumbnail").isEnabled());
        tap(video, R.string.pref_title_vc_thumbnail);
        assertEquals(0, cm(configParams.RA_I_COMM_VIDEO_THUMBNAIL_ENABLED));
    }

    @Test
    public void videoSettingsCloseThemselvesWhenTheServerOffersNoVideo() throws Exception {
        AppHost.startStandIns(false);
        // Video is turned off on the server in the CommManager group before provisioning, so the
        // app starts with that value.
        Engine.server().setServerConfig(stubs.engine.ConfigStore.COMM_MANAGER, configParams.RA_I_COMM_SERV_ENABLE_VIDEO_CALL, "0");
        Engine.server().provisionClient(AppHost.USER);
        RADialerSettingScreenAbstract prefs = navigate("preference_setting_screen");
        SettingsJobsTest.tap(prefs, "video_setting_key");
        // After the tap the preference screen is still current, so the video screen did not stay
        // open.
        assertTrue(NetworkJobsTest.current() instanceof SettingsPreferenceScreen);
    }

    @Test
    public void keepScreenOnInACallIsStoredAndShownWhenSetupIsOpenedAgain() throws Exception {
        RADialerSettingScreenAbstract setup = open("advanced_setting_screen", "setup_setting_screen");
        // The start state is read rather than assumed, so the expected stored value is its
        // opposite: checked expects 0 and unchecked expects 1.
        boolean before = checked(setup, "keep_screen_on");
        tap(setup, R.string.pref_title_keep_screen_on);
        assertEquals(before ? 0 : 1, common(configParams.RA_KEEP_SCREEN_ON_INCALL));
        // Going back and opening setup again shows the value read from the store, not the widget
        // left over from the first visit.
        main.switchToPreviousContentView();
        AppHost.idle();
        setup = (RADialerSettingScreenAbstract) SettingsJobsTest.tap((RADialerSettingScreenAbstract) NetworkJobsTest.current(), "setup_setting_screen");
        assertEquals(!before, checked(setup, "keep_screen_on"));
    }

    private static void touch(ListView list, int action, View row) {
        // Builds a single-pointer event at the centre of row in list coordinates; for example, a
        // row with top 100 and height 60 is touched at y 130.
        android.view.MotionEvent e = android.view.MotionEvent.obtain(0, android.os.SystemClock.uptimeMillis(), action,
                row.getLeft() + row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f, 0);
        list.dispatchTouchEvent(e);
        // recycle returns the event to the pool once the list has handled it.
        e.recycle();
    }

    @Test
    public void draggingTheFirstTabDownStoresTheNewTabOrder() throws Exception {
        RADialerSettingScreenAbstract advanced = open("advanced_setting_screen");
        SettingsJobsTest.tap(advanced, "setting_customize_tab_bar");
        ListView list = (ListView) main.findViewById(R.id.drapndropList);
        // The first visible text of row 0 identifies the tab being dragged.
        String first = AppHost.visibleTexts(list.getChildAt(0)).get(0);
        int[] before = com.belneza.RADialer.ui.slidingmenu.framework.ScreenManager.getInstance().getSectionsOrder();
        touch(list, android.view.MotionEvent.ACTION_DOWN, list.getChildAt(0));
        // Holding longer than the long-press timeout, plus 200 ms, before moving makes the list
        // see a long press rather than a tap.
        NetworkJobsTest.pass(android.view.ViewConfiguration.getLongPressTimeout() + 200);
        touch(list, android.view.MotionEvent.ACTION_MOVE, list.getChildAt(2));
        touch(list, android.view.MotionEvent.ACTION_UP, list.getChildAt(2));
        NetworkJobsTest.pass(300);
        assertEquals(first, AppHost.visibleTexts(list.getChildAt(2)).get(0));
        String[] stored = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_SECTIONS_ORDER).split(",");
        // Moving the first entry to third place shifts the next two up, so an order 0,1,2 is
        // stored as 1,2,0 in its first three places.
        assertEquals(before[1] + "," + before[2] + "," + before[0], stored[0] + "," + stored[1] + "," + stored[2]);
    }

    @Test
    public void voicemailSettingsShowTheEnterpriseNumberAndTakeTheMailboxFromThePhone() throws Exception {
        android.telephony.TelephonyManager phone = (android.telephony.TelephonyManager) org.robolectric.RuntimeEnvironment
                .getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // The phone's voicemail number is set before launch; opening the screen copies it into
        // RA_S_MAILBOX_NUMBER and into the cellular_vm summary.
        org.robolectric.Shadows.shadowOf(phone).setVoiceMailNumber("5550123");
        RADialerSettingScreenAbstract vm = open("preference_setting_screen", "voicemail_setting_screen");
        assertEquals("5550123", configMgr.getStringValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_MAILBOX_NUMBER));
        assertEquals("5550123", vm.findPreference("cellular_vm").getSummary().toString());
        // The enterprise summary must match whatever line-1 EVM number is stored, without
        // depending on its value.
        assertEquals(configMgr.getStringValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_CC_LINE1_EVM_NUMBER),
                vm.findPreference("enterprise_vm").getSummary().toString());
    }

    @Test
    public void generalSettingsShowTheServerTheUserAndTheWifiNetwork() throws Exception {
        AppHost.startStandIns(true);
        // A connected Wi-Fi network named Lobby is reported before launch; contains is used
        // because the summary may hold more than the name.
        NetworkJobsTest.wifi("Lobby", "10.0.0.7", android.net.NetworkInfo.State.CONNECTED);
        RADialerSettingScreenAbstract general = navigate("advanced_setting_screen", "general_setting_screen");
        assertEquals(NetworkJobsTest.server(), general.findPreference("rad_address_setting").getSummary().toString());
        assertEquals(AppHost.USER, general.findPreference("user_name").getSummary().toString());
        assertEquals(configMgr.getStringValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_CC_LINE1_NUMBER),
                general.findPreference("enterprise_extension").getSummary().toString());
        assertTrue(general.findPreference("connected_ssid").getSummary().toString().contains("Lobby"));
    }
}
