/*
 * Checks the dialer's help section under Robolectric: the help overlays and their setting, the
 * tutorial video index and player, contact support and the About row. Helpers walk view trees to
 * collect texts, find lists and tap rows by label, so tests name rows by what they show; only the
 * video list uses positions, offset by its refresh header. Most tests start provisioned servers
 * and open Help through the sliding menu. Tests that need other server settings start
 * unprovisioned, change the config, provision the client and then call launchHelp. openVideos
 * clears the video manager's static instance and waits for its index before the list is read.
 */
package com.belneza.RADialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.engine.Engine;
import stubs.host.AppHost;
import stubs.videos.VideoStandInServer;

/** Help overlays and their setting, tutorial videos, contact support. */
@RunWith(RobolectricTestRunner.class)
public class HelpJobsTest {

    /**
     * Set by launchHelp, or directly by tests that launch without opening Help.
     */
    private RADialer main;

    @After
    public void stop() {
        AppHost.stopStandIns();
    }

    /**
     * Collects every text view's text depth-first, whatever its visibility, unlike
     * AppHost.visibleTexts.
     */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        // Builds each adapter row afresh with a null convert view, so rows outside the visible
        // area are included.
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.addAll(texts(list.getAdapter().getView(i, null, list)));
        return out;
    }

    /** Taps the row of list that shows text, as the user would. */
    static void tapRow(ListView list, String text) {
        // The first row whose texts contain the label is clicked. If none match, the failure lists
        // all rows.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(text)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                AppHost.idle();
                return;
            }
        }
        fail("no row " + text + " in " + rows(list));
    }

    /**
     * Depth-first search that returns the first ListView found, or null.
     */
    static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        return null;
    }

    static Fragment page(RADialer main) {
        return RADialer.viewManager.getCurrentPageFragment();
    }

    /** Starts the provisioned app and opens Help from the sliding menu; returns the help list. */
    private ListView openHelp() throws Exception {
        AppHost.startStandIns(true);
        return launchHelp();
    }

    /** Starts the app on the stand-ins already started and opens Help. */
    private ListView launchHelp() {
        main = (RADialer) AppHost.launch();
        main.getSlidingMenu().showMenu();
        AppHost.idle();
        // The Help row is found by its label, not its position.
        tapRow((ListView) main.getSlidingMenu().getMenu().findViewById(R.id.primary_stack_list), main.getString(R.string.menu_help));
        return (ListView) page(main).getView().findViewById(R.id.help_list_view);
    }

    private View keypadOverlay() {
        // Advances the looper by 600 ms so delayed work has run, then returns the overlay, or null
        // when the window has none.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return main.getWindow().getDecorView().findViewById(R.id.help_overlay);
    }

    // --- 56 help overlays -------------------------------------------------------------------

    @Test
    public void helpScreensSettingTurnsTheOverlaysOffAndOn() throws Exception {
        ListView help = openHelp();
        // Four rows in this order while a support number is configured; the last test shows the
        // list without one.
        assertEquals("[Help screens, Tutorial videos, Contact support, About]", rows(help).toString());
        tapRow(help, main.getString(R.string.help_screens));
        ListView prefs = findList(page(main).getView());
        assertTrue(AppHost.visibleTexts(prefs).contains(main.getString(R.string.settings_enabled)));
        // Tapping the preference row flips it from enabled to disabled.
        tapRow(prefs, main.getString(R.string.pref_title_enable_all_helpscreens));
        assertTrue(texts(prefs).contains(main.getString(R.string.settings_disabled)));
        // Two back steps return to the keypad screen, where the overlay must not appear now.
        main.switchToPreviousContentView();
        main.switchToPreviousContentView();
        AppHost.idle();
        assertTrue(page(main) instanceof com.belneza.RADialer.ui.mainscreen.KeypadScreen);
        assertNull(keypadOverlay());
    }

    @Test
    public void tappingTheKeypadOverlayDismissesItForGood() throws Exception {
        AppHost.startStandIns(true);
        main = (RADialer) AppHost.launch();
        // On a fresh launch the keypad shows its overlay.
        View overlay = keypadOverlay();
        assertNotNull(overlay);
        // A tap removes it from the window at once.
        overlay.performClick();
        assertNull(main.getWindow().getDecorView().findViewById(R.id.help_overlay));
        // Opening and closing the menu brings the keypad back into view, and the overlay must stay
        // gone.
        main.getSlidingMenu().showMenu();
        AppHost.idle();
        main.getSlidingMenu().showContent();
        AppHost.idle();
        assertNull(keypadOverlay());
    }

    // --- 57 tutorial videos -----------------------------------------------------------------

    /** Starts the app on the stand-ins already started and opens Help > Tutorial videos. */
    private ListView openVideos() throws Exception {
        // A new process has no index loaded yet; the manager is a static singleton.
        java.lang.reflect.Field instance = TutorialVideosManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        tapRow(launchHelp(), main.getString(R.string.tutorial_videos));
        ListView list = (ListView) page(main).getView().findViewById(R.id.tutorial_videos_list_view);
        // Waits up to 30 seconds of real time, checking every 20 ms, for the index load to end. A
        // timeout does not fail here; the later checks do.
        long end = System.currentTimeMillis() + 30000;
        while (TutorialVideosManager.getInstance().isLoading() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Lets the list pick up the loaded index.
        AppHost.idle();
        return list;
    }

    @Test
    public void videoFromTheIndexPlaysFullScreenUntilItEnds() throws Exception {
        AppHost.startStandIns(true);
        ListView list = openVideos();
        assertTrue(AppHost.visibleTexts(list).contains("Making calls"));
        list.performItemClick(null, 1, 0); // row 0 is the pull-to-refresh header
        // The tap starts the full-screen player, which is now in front of main.
        Activity player = AppHost.foreground(main);
        assertTrue(player instanceof PlayVideoFullscreenActivity);
        ShadowVideoView video = Shadows.shadowOf((VideoView) player.findViewById(R.id.video_view));
        // The intent's data is the server URL of the video listed for this row.
        assertEquals(AppHost.videos().getVideoUrl("calls.mp4"), player.getIntent().getData().toString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // Reporting the end of playback finishes the player.
        video.getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
    }

    @Test
    public void indexKeepsOneFittingResolutionPerTitleAndDropsOtherVersions() throws Exception {
        AppHost.startStandIns(true);
        VideoStandInServer videos = AppHost.videos();
        // The default video is removed. One title is added in three sizes, plus two videos whose
        // release values exclude them.
        videos.removeVideo("calls.mp4");
        videos.addVideo("small.mp4", new byte[] {1}, "Presence", "160x120", "buddies", null, null);
        videos.addVideo("big.mp4", new byte[] {1}, "Presence", "320x240", "buddies", null, null);
        videos.addVideo("huge.mp4", new byte[] {1}, "Presence", "4000x3000", "buddies", null, null);
        videos.addVideo("future.mp4", new byte[] {1}, "Next release", "160x120", null, "9.0", null);
        videos.addVideo("past.mp4", new byte[] {1}, "Old release", "160x120", null, null, "0.9");
        ListView list = openVideos();
        // Only one title survives, so the list reads the refresh header and that title.
        assertEquals("[Pull down to refresh, Presence]", texts(list).toString());
        list.performItemClick(null, 1, 0);
        // Of the 160x120, 320x240 and 4000x3000 files, the 320x240 one plays: 4000x3000 does not
        // fit and the smaller size gives way to the larger.
        assertEquals(videos.getVideoUrl("big.mp4"), AppHost.foreground(main).getIntent().getData().toString());
    }

    @Test
    public void withoutAnIndexUrlTheListSaysSoAndPlaysNothing() throws Exception {
        AppHost.startStandIns(false);
        // The empty index URL is set before provisioning, so the client receives it.
        Engine.server().setServerConfig(configMgr.RAConfigGroupCommon, TutorialVideosManager.INDEX_URL_KEY, "");
        Engine.server().provisionClient(AppHost.USER);
        ListView list = openVideos();
        assertTrue(AppHost.visibleTexts(list).contains("No tutorial video index is configured."));
        // Tapping where a video would be starts nothing, and main stays in front.
        list.performItemClick(null, 1, 0);
        assertEquals(main, AppHost.foreground(main));
    }

    @Test
    public void aVideoThatFailsClosesThePlayerWithTheReason() throws Exception {
        AppHost.startStandIns(true);
        openVideos().performItemClick(null, 1, 0);
        Activity player = AppHost.foreground(main);
        // An unsupported-format error shows its reason in a toast and closes the player.
        Shadows.shadowOf((VideoView) player.findViewById(R.id.video_view)).getOnErrorListener()
                .onError(null, 1, android.media.MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
        assertEquals("Playback Failed. The video format is not supported.", ShadowToast.getTextOfLatestToast());
        assertTrue(player.isFinishing());
    }

    // --- 58 contact support -----------------------------------------------------------------

    @Test
    public void contactSupportCallsTheSupportNumber() throws Exception {
        tapRow(openHelp(), main.getString(R.string.contact_support));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The call button closes the dialog and dials the support number from the common config.
        dialog.findViewById(R.id.makeCall).performClick();
        AppHost.idle();
        assertFalse(dialog.isShowing());
        String support = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_SUPPORT_PHONE_NUMBER);
        assertEquals("8800", support);
        assertEquals(support, Engine.calls().getParty(0));
    }

    @Test
    public void supportDetailsListTheNumberAndTheAddressOnlyWhenLoggingIsOn() throws Exception {
        ListView help = openHelp();
        // Logging is set to 0 before the dialog opens, so the dialog hides the e-mail option.
        configMgr.setIntValue(configMgr.RAConfigGroupDebug, configParams.RA_I_DBG_LOGGING, 0);
        tapRow(help, main.getString(R.string.contact_support));
        Dialog contact = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, contact.findViewById(R.id.sendEmail).getVisibility());
        contact.findViewById(R.id.viewDetails).performClick();
        AppHost.idle();
        ListView details = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // With logging off the details list holds just the support-number label and the number.
        assertEquals("[" + main.getString(R.string.support_phone_number) + ", 8800]", rows(details).toString());
        ShadowDialog.getLatestDialog().dismiss();
        contact.dismiss();
        // With logging on, the reopened dialog shows the e-mail button.
        configMgr.setIntValue(configMgr.RAConfigGroupDebug, configParams.RA_I_DBG_LOGGING, 1);
        tapRow(help, main.getString(R.string.contact_support));
        contact = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, contact.findViewById(R.id.sendEmail).getVisibility());
        contact.findViewById(R.id.sendEmail).performClick();
        // The mailed log's body carries the send-log instruction.
        assertTrue(TroubleshootingJobsTest.mailedLog().getStringExtra(Intent.EXTRA_TEXT).contains("Click Send Log button"));
        contact.findViewById(R.id.viewDetails).performClick();
        AppHost.idle();
        details = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // With logging on the details hold four texts, two more than with logging off.
        assertEquals(4, rows(details).size());
    }

    @Test
    public void withoutASupportNumberTheThirdRowIsAbout() throws Exception {
        AppHost.startStandIns(false);
        // The empty support number is set before provisioning, which removes Contact support from
        // Help.
        Engine.server().setServerConfig(configMgr.RAConfigGroupCommon, configParams.RA_S_SUPPORT_PHONE_NUMBER, "");
        Engine.server().provisionClient(AppHost.USER);
        ListView help = launchHelp();
        // About moves up to the third row.
        assertEquals("[Help screens, Tutorial videos, About]", rows(help).toString());
        tapRow(help, main.getString(R.string.about));
        // The About dialog's window shows the app name.
        assertTrue(AppHost.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(main.getString(R.string.about_dialog_app_name)));
    }
}
