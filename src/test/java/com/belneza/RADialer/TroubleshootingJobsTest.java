/*
 * Drives the Troubleshooting screen and its Audio settings through real taps and dialogs, then
 * checks the engine's side: its log lines, its config values, the server's uploaded logs and the
 * started e-mail intent. Every test begins with troubleshooting(), which starts a provisioned app
 * and walks Settings, then Advanced, then Troubleshooting, borrowing tap helpers from the other
 * job tests. Work that finishes off the test thread, such as clearing, uploading or mailing, is
 * polled for rather than assumed done. Log checks use AxLog calls and then search Engine.log() for
 * the lines they wrote.
 */
package com.belneza.RADialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;
import com.belneza.RADialer.ui.mainscreen.SettingsAdvancedScreen;
import com.belneza.RADialer.ui.mainscreen.SettingsScreen;
import com.belneza.RADialer.ui.mainscreen.SettingsTroubleshootingScreen;
import com.belneza.RADialer.ui.slidingmenu.framework.RADialerSettingScreenAbstract;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.engine.Engine;
import stubs.host.AppHost;

/** Troubleshooting, logging options, uploading, e-mailing and clearing the log. */
@RunWith(RobolectricTestRunner.class)
public class TroubleshootingJobsTest {

    @After
    public void stop() {
        AppHost.stopStandIns();
    }

    /** Starts the provisioned app and opens Settings, Advanced, Troubleshooting. */
    static SettingsTroubleshootingScreen troubleshooting() throws Exception {
        // The walk needs a provisioned start; an unprovisioned start would finish RADialer before
        // the cast.
        AppHost.startStandIns(true);
        RADialer main = (RADialer) AppHost.launch();
        main.getSlidingMenu().showMenu();
        AppHost.idle();
        // Opens Settings from the sliding menu's primary stack list by the row showing its title.
        HelpJobsTest.tapRow((ListView) main.findViewById(R.id.primary_stack_list), main.getString(R.string.title_screen_settings));
        SettingsScreen settings = (SettingsScreen) NetworkJobsTest.current();
        SettingsAdvancedScreen advanced = (SettingsAdvancedScreen) SettingsJobsTest.tap(settings, "advanced_setting_screen");
        // Both steps go by preference key, and each cast fails with a ClassCastException if the
        // tap opened a different screen.
        return (SettingsTroubleshootingScreen) SettingsJobsTest.tap(advanced, "setting_trouble_shooting");
    }

    @Test
    public void clearingTheLogEmptiesTheEnginesLogFile() throws Exception {
        SettingsTroubleshootingScreen screen = troubleshooting();
        // A line is written and checked first; without it, the empty-log check at the end would
        // hold even if clearing did nothing.
        AxLog.i(2, "before the clearing\n", new Object[0]);
        assertTrue(Engine.log().lines().size() > 0);
        SettingsJobsTest.tap(screen, "clear_log_custom_pref");
        // The positive button of the confirmation dialog is what actually clears the log.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clearing is awaited: up to 200 rounds, each sleeping 100 ms and passing 100 ms, so about
        // 20 s of waiting before the assertion reports a log that is still not empty.
        for (int i = 0; i < 200 && !Engine.log().lines().isEmpty(); i++) {
            Thread.sleep(100);
            NetworkJobsTest.pass(100);
        }
        assertTrue(Engine.log().lines().isEmpty());
    }

    @Test
    public void uploadedLogReachesTheServerWithTheSubject() throws Exception {
        SettingsTroubleshootingScreen screen = troubleshooting();
        SettingsJobsTest.tap(screen, "upload_log_custom_pref");
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((TextView) prompt.findViewById(R.id.upload_log_subject_edit)).setText("calls drop");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String done = screen.getString(R.string.alert_log_upload_title);
        // waitFor gives up after its limit without failing, so the assertion below is what reports
        // an upload that never finished.
        VoicemailJobsTest.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && done.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertEquals(done, String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        // The first uploaded log begins with the subject typed into the prompt and then a newline.
        assertTrue(Engine.server().getUploadedLogs().get(0).startsWith("calls drop\n"));
    }

    /** The e-mail intent that the engine started with the log, once it has. */
    static Intent mailedLog() throws InterruptedException {
        // A one-element array, because a lambda can only capture effectively final locals; it
        // holds the SEND intent once one is seen.
        Intent[] mail = new Intent[1];
        VoicemailJobsTest.waitFor(() -> {
            // getNextStartedActivity takes started intents off the queue one at a time, so each
            // poll skips past non-SEND intents; if none arrives within waitFor's limit, null is
            // returned.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && Intent.ACTION_SEND.equals(next.getAction())) mail[0] = next;
            return mail[0] != null;
        });
        return mail[0];
    }

    @Test
    public void emailingTheLogOpensAnEmailWithIt() throws Exception {
        SettingsTroubleshootingScreen screen = troubleshooting();
        AxLog.i(2, "before the e-mail\n", new Object[0]);
        SettingsJobsTest.tap(screen, "send_log_via_email_custom_pref");
        assertTrue(mailedLog().getStringExtra(Intent.EXTRA_TEXT).contains("before the e-mail"));
    }

    static boolean logged(String text) {
        // Matches a substring in any line of the engine's log, so the trailing newline of the
        // written text does not matter.
        return Engine.log().lines().stream().anyMatch(l -> l.contains(text));
    }

    @Test
    public void loggingSwitchAndLevelDecideWhatTheEngineWritesToTheLog() throws Exception {
        SettingsTroubleshootingScreen screen = troubleshooting();
        ListView list = HelpJobsTest.findList(screen.getView());
        HelpJobsTest.tapRow(list, screen.getString(R.string.pref_title_log_level));
        AlertDialog levels = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Index 1 in the level list must store 1 as the logging level; at that level an error line
        // is written and an info line is not.
        shadowOf(levels.getListView()).performItemClick(1);
        AppHost.idle();
        assertEquals(1, configMgr.getIntValue(configMgr.RAConfigGroupDebug, configParams.RA_I_DBG_LOGGING_LEVELS));
        AxLog.i(2, "an info line\n", new Object[0]);
        AxLog.e(2, "an error line\n", new Object[0]);
        assertTrue(logged("an error line"));
        assertFalse(logged("an info line"));

        // Tapping the Enable log row must leave logging at 0, after which even an error line is
        // kept out of the log.
        HelpJobsTest.tapRow(list, screen.getString(R.string.pref_title_enable_log));
        assertEquals(0, configMgr.getIntValue(configMgr.RAConfigGroupDebug, configParams.RA_I_DBG_LOGGING));
        AxLog.e(2, "after logging was turned off\n", new Object[0]);
        assertFalse(logged("after logging was turned off"));
    }

    @Test
    public void copyingLogsToLogcatOnAndOffLeavesTheLogWritten() throws Exception {
        SettingsTroubleshootingScreen screen = troubleshooting();
        ListView list = HelpJobsTest.findList(screen.getView());
        // The row is tapped twice, with an error line after each tap; both lines must reach the
        // engine's log, so neither state of the logcat copy stops the log file being written.
        HelpJobsTest.tapRow(list, screen.getString(R.string.pref_title_redirect_logs_to_logcat));
        AxLog.e(2, "after the first copy switch\n", new Object[0]);
        HelpJobsTest.tapRow(list, screen.getString(R.string.pref_title_redirect_logs_to_logcat));
        AxLog.e(2, "after the second copy switch\n", new Object[0]);
        assertTrue(logged("after the first copy switch"));
        assertTrue(logged("after the second copy switch"));
    }

    @Test
    public void samplingRateChosenInAudioSettingsIsStored() throws Exception {
        SettingsTroubleshootingScreen screen = troubleshooting();
        // The audio settings screen is opened from Troubleshooting by its preference key.
        RADialerSettingScreenAbstract audio = (RADialerSettingScreenAbstract) SettingsJobsTest.tap(screen, "audio_settings");
        ListView list = HelpJobsTest.findList(audio.getView());
        // Index 0 is chosen and then index 4, so the stored value must come from the last choice,
        // not the first.
        for (int rate : new int[] {0, 4}) {
            HelpJobsTest.tapRow(list, screen.getString(R.string.pref_title_sampling_freq));
            shadowOf(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView()).performItemClick(rate);
            AppHost.idle();
        }
        assertEquals("48000", configMgr.getStringValue(configMgr.RAConfigGroupDebug, configParams.RA_I_AUDIO_SAMPLING_FREQ));
    }
}
