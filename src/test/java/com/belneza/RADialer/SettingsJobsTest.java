/*
 * Drives the settings screens of a launched dialer and checks what lands in the engine's
 * call-control config, read through configMgr by cc and ccText. Screens are reached by opening the
 * sliding menu and tapping, with NetworkJobsTest.current supplying the fragment shown. tap and
 * change call a preference's listeners directly instead of touching views. Do Not Disturb timers
 * are checked through the alarms on the shadow AlarmManager, found by dndOff.
 */
package com.belneza.RADialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;
import com.belneza.RADialer.ui.mainscreen.SettingsCallSettingScreen;
import com.belneza.RADialer.ui.mainscreen.SettingsPreferenceScreen;
import com.belneza.RADialer.ui.mainscreen.SettingsScreen;
import com.belneza.RADialer.ui.menuscreen.QuickSettingScreen;
import com.belneza.RADialer.ui.slidingmenu.framework.RADialerSettingScreenAbstract;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import stubs.host.AppHost;

/** Do Not Disturb and its timer, private mode, call settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    @After
    public void stop() throws Exception {
        AppHost.stopStandIns();
        // The manager keeps the context of the process it started in; each test is a new one.
        java.lang.reflect.Field manager = DnDManager.class.getDeclaredField("manager");
        manager.setAccessible(true);
        // The null target works because the field is static.
        manager.set(null, null);
    }

    static long cc(String key) {
        return configMgr.getIntValue(configMgr.RAConfigGroupCallControl, key);
    }

    static String ccText(String key) {
        return configMgr.getStringValue(configMgr.RAConfigGroupCallControl, key);
    }

    /** A tap on a preference of the screen. */
    static Fragment tap(RADialerSettingScreenAbstract screen, String key) {
        Preference p = screen.findPreference(key);
        // Calls the click listener directly, then reads the screen the click opened from the
        // current fragment.
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        return NetworkJobsTest.current();
    }

    /** What a switch or an edit field hands on when the user changes it. */
    static boolean change(RADialerSettingScreenAbstract screen, int keyRes, Object value) {
        Preference p = screen.findPreference(RuntimeEnvironment.getApplication().getString(keyRes));
        // The listener's result is returned as is: true means the value was accepted, false that
        // the screen refused it.
        return p.getOnPreferenceChangeListener().onPreferenceChange(p, value);
    }

    static QuickSettingScreen quickSettings(RADialer main) {
        main.getSlidingMenu().showMenu();
        // Idles so the opened menu is laid out before its identity entry is clicked.
        AppHost.idle();
        main.findViewById(R.id.identity_primary_stack_framelayout).performClick();
        return (QuickSettingScreen) NetworkJobsTest.current();
    }

    /** Menu, Settings, Preferences, Call settings. */
    static SettingsCallSettingScreen callSettings(RADialer main) {
        main.getSlidingMenu().showMenu();
        AppHost.idle();
        // Settings is picked by row title in the menu list; the preference screen and call
        // settings are then reached by preference key.
        HelpJobsTest.tapRow((ListView) main.findViewById(R.id.primary_stack_list), main.getString(R.string.title_screen_settings));
        SettingsScreen settings = (SettingsScreen) NetworkJobsTest.current();
        SettingsPreferenceScreen prefs = (SettingsPreferenceScreen) tap(settings, "preference_setting_screen");
        return (SettingsCallSettingScreen) tap(prefs, "call_setting_screen");
    }

    /** The alarm that turns Do Not Disturb off, if one is set. */
    static ShadowAlarmManager.ScheduledAlarm dndOff(Context context) {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Alarms without a PendingIntent are skipped; the first whose saved intent carries
            // DND_TURN_OFF_ACTION is returned, and null means no turn-off timer is pending.
            if (a.operation != null && AlarmListener.DND_TURN_OFF_ACTION.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                return a;
            }
        }
        return null;
    }

    @Test
    public void doNotDisturbForFifteenMinutesTurnsItselfOff() throws Exception {
        AppHost.startStandIns(true);
        RADialer main = (RADialer) AppHost.launch();
        QuickSettingScreen quick = quickSettings(main);
        tap(quick, main.getString(R.string.do_not_disturb_key));
        AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The mode constant is used as the chooser's list position, so the two must line up.
        shadowOf(chooser.getListView()).performItemClick(DnDManager.DND_FIFTEEN_MINUTES);
        AppHost.idle();
        assertEquals(1, cc(configParams.RA_I_CC_SIP_DND));
        assertEquals(DnDManager.DND_FIFTEEN_MINUTES, cc(configParams.RA_I_CC_SIP_DND_ENABLED_MODE));
        ShadowAlarmManager.ScheduledAlarm off = dndOff(main);
        // The alarm must fire 15 minutes (900000 ms) from now, within 2000 ms to allow for the
        // time between scheduling and this check.
        assertEquals(System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(15), off.triggerAtTime, 2000);

        // Sending the stored PendingIntent delivers what the alarm would; after idling, DnD is off
        // in both the config and the manager.
        off.operation.send();
        AppHost.idle();
        assertEquals(0, cc(configParams.RA_I_CC_SIP_DND));
        assertEquals(DnDManager.DND_OFF, DnDManager.getInstance(main).getCurrentMode());
    }

    @Test
    public void doNotDisturbAlwaysAndOffCancelTheTimer() throws Exception {
        AppHost.startStandIns(true);
        RADialer main = (RADialer) AppHost.launch();
        DnDManager dnd = DnDManager.getInstance(main);
        dnd.startAlarm(DnDManager.DND_ONE_HOUR);
        // One hour schedules a turn-off about 3600000 ms ahead; switching to always-on leaves no
        // such alarm for dndOff to find.
        assertEquals(System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1), dndOff(main).triggerAtTime, 2000);
        dnd.startAlarm(DnDManager.DND_ALWAYS_ON);
        assertNull(dndOff(main));
        assertEquals(DnDManager.DND_ALWAYS_ON, dnd.getCurrentMode());
        dnd.startAlarm(DnDManager.DND_OFF);
        assertEquals(DnDManager.DND_OFF, dnd.getCurrentMode());
    }

    @Test
    public void personalModeSwitchTogglesThePrivateModeForCallsAndTheDialerInterception() throws Exception {
        AppHost.startStandIns(true);
        RADialer main = (RADialer) AppHost.launch();
        QuickSettingScreen quick = quickSettings(main);
        // Turning the switch on stores the enabled value both in call control and in the default
        // shared preferences under the same key; the default of -1 shows that the key was written.
        assertTrue(change(quick, R.string.personal_mode_key, true));
        assertEquals(configMgr.PERSONAL_MODE_ENABLE, cc(configParams.RA_S_PRIVATE_MODE));
        assertEquals(configMgr.PERSONAL_MODE_ENABLE, PreferenceManager.getDefaultSharedPreferences(main).getInt(configParams.RA_S_PRIVATE_MODE, -1));
        assertTrue(change(quick, R.string.personal_mode_key, false));
        assertEquals(configMgr.PERSONAL_MODE_DISABLE, cc(configParams.RA_S_PRIVATE_MODE));
    }

    @Test
    public void forwardingToANumberThenToVoicemailIsStoredForTheEngine() throws Exception {
        AppHost.startStandIns(true);
        RADialer main = (RADialer) AppHost.launch();
        SettingsCallSettingScreen calls = callSettings(main);
        // The number is stored without its surrounding spaces, and number forwarding turns on.
        assertTrue(change(calls, R.string.forward_to_num_val_key, " 5551234 "));
        assertEquals(1, cc(configParams.RA_I_CC_SIP_FWD2NUMSTATUS));
        assertEquals("5551234", ccText(configParams.RA_S_CC_SIP_CALLFW_NUMBER));

        // Forwarding to voicemail turns number forwarding off and copies the voicemail number into
        // the forwarding number.
        assertTrue(change(calls, R.string.forward_to_vm_key, true));
        assertEquals(0, cc(configParams.RA_I_CC_SIP_FWD2NUMSTATUS));
        assertEquals(1, cc(configParams.RA_I_CC_SIP_CALLFW_VM));
        assertEquals(ccText(configParams.RA_S_CC_LINE1_EVM_NUMBER), ccText(configParams.RA_S_CC_SIP_CALLFW_NUMBER));

        assertTrue(change(calls, R.string.transfer_to_desk_val_key, "4100"));
        assertEquals("4100", ccText(configParams.RA_I_CC_SIP_TRANSFER_TO_DESK));
    }

    @Test
    public void forwardingToOnesOwnExtensionIsRefused() throws Exception {
        AppHost.startStandIns(true);
        RADialer main = (RADialer) AppHost.launch();
        SettingsCallSettingScreen calls = callSettings(main);
        // The line's own number is refused with a toast, and forwarding stays unset or 0.
        assertFalse(change(calls, R.string.forward_to_num_val_key, ccText(configParams.RA_S_CC_LINE1_NUMBER)));
        assertEquals(main.getString(R.string.msg_forward_number_is_ext), ShadowToast.getTextOfLatestToast());
        assertTrue(cc(configParams.RA_I_CC_SIP_FWD2NUMSTATUS) <= 0);
        // A blank value is accepted and sets the status to 0.
        assertTrue("an empty number turns forwarding off", change(calls, R.string.forward_to_num_val_key, "  "));
        assertEquals(0, cc(configParams.RA_I_CC_SIP_FWD2NUMSTATUS));
    }

    @Test
    public void reverseDialModeChosenInCallSettingsIsStoredForTheEngine() throws Exception {
        AppHost.startStandIns(false);
        // Server settings for reverse dial are set before provisionClient, so they are in place
        // when the client is provisioned and the launch opens RADialer.
        stubs.engine.Engine.server().setServerConfig(stubs.engine.ConfigStore.CALL_CONTROL, configParams.RA_I_CC_REVERSEDIAL_ADMIN, "1");
        stubs.engine.Engine.server().setServerConfig(stubs.engine.ConfigStore.CALL_CONTROL, configParams.RA_I_CC_REVERSEDIAL_MODE, "1");
        stubs.engine.Engine.server().provisionClient(AppHost.USER);
        RADialer main = (RADialer) AppHost.launch();
        SettingsCallSettingScreen calls = callSettings(main);
        Preference reverse = calls.findPreference(main.getString(R.string.client_reverse_mode_key));
        assertTrue(reverse.isEnabled());
        HelpJobsTest.tapRow(HelpJobsTest.findList(calls.getView()), main.getString(R.string.reverse_dial));
        AlertDialog modes = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Idles after the dialog opens so its list has child views before the third, position 2,
        // is clicked.
        AppHost.idle();
        modes.getListView().getChildAt(2).performClick();
        AppHost.idle();
        assertFalse(modes.isShowing());
        // Picking position 2 closes the dialog, stores 2 as the client's reverse dial mode and
        // sets the summary to "Reverse dial off".
        assertEquals(2, cc(configParams.RA_I_CC_REVERSEDIAL_CLIENT));
        assertEquals("Reverse dial off", reverse.getSummary().toString());
    }
}
