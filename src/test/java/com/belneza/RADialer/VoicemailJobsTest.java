/*
 * Exercises the voicemail screen against the CAS users served by AppHost: fetching and refreshing
 * the list, playback marking a message heard, deleting, calling back, the 1 key dialing the box,
 * and an MWI notification while in the background. Before each test, newProcess() clears static
 * singletons, startStandIns(true) yields the CAS server, and the media player is set to treat any
 * stream as 3 s long. Every asynchronous result is awaited through waitFor, which polls while
 * advancing the main looper, and rows are found and tapped by their shown text with tapRow.
 */
package com.belneza.RADialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belneza.RADialer.cas.CasManager;
import com.belneza.RADialer.jni.configmgr.configParams;
import com.belneza.RADialer.ui.mainscreen.VoiceMailScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.function.BooleanSupplier;

import stubs.cas.CasStandInServer;
import stubs.cas.CasUser;
import stubs.engine.ConfigStore;
import stubs.engine.Engine;
import stubs.engine.FarEnd;
import stubs.host.AppHost;

/** The voicemail box from the CAS stand-in, playback, delete, call back, the box's number, MWI. */
@RunWith(RobolectricTestRunner.class)
public class VoicemailJobsTest {

    /**
     * The CAS server returned by AppHost.startStandIns; its user alice is where each test places
     * messages.
     */
    private CasStandInServer cas;
    private CasUser alice;
    /**
     * Set by openVoicemail or by a direct launch; screen() and shows() read it.
     */
    private RADialer main;

    /** A new process: the app's CAS manager and session host start without the last test's state. */
    static void newProcess() throws Exception {
        // Static fields outlive a test in the same JVM, so they are nulled reflectively; a renamed
        // field makes getDeclaredField throw NoSuchFieldException and fails every test here.
        java.lang.reflect.Field f = CasManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        f = RADialer.class.getDeclaredField("sSessionHost");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Before
    public void start() throws Exception {
        // Runs before startStandIns, so the launched app never reuses the previous test's CAS
        // manager or session host.
        newProcess();
        cas = AppHost.startStandIns(true);
        alice = cas.getUser(AppHost.USER);
        // The phone's audio decoder: any voicemail stream plays for 3 s.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    @After
    public void stop() {
        AppHost.stopStandIns();
    }

    /**
     * Up to 600 rounds, each sleeping 50 ms and moving the main looper 100 ms, which is about 30 s
     * of waiting at most; it never fails by itself, so callers assert afterwards.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        AppHost.idle();
    }

    /**
     * Compares a TextView's whole text exactly, searching the subtree depth first; it does not
     * check isShown, so it also works on detached rows.
     */
    private static boolean hasText(View v, String text) {
        if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString())) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (hasText(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Taps the shown list row that shows the text. */
    static boolean tapRow(View v, String text) {
        if (v instanceof ListView && v.isShown()) {
            ListView l = (ListView) v;
            for (int i = 0; i < l.getChildCount(); i++) {
                if (AppHost.visibleTexts(l.getChildAt(i)).contains(text)) {
                    // A ListView's children are only the rows on screen, so the adapter position
                    // is the first visible one plus the child index: first visible 3 and child 2
                    // give position 5.
                    int pos = l.getFirstVisiblePosition() + i;
                    return l.performItemClick(l.getChildAt(i), pos, l.getItemIdAtPosition(pos));
                }
            }
            // A row below the fold: scrolled to, then tapped.
            for (int pos = 0; pos < l.getCount(); pos++) {
                // A null convertView makes the adapter build a fresh, detached row, whose texts
                // are read with hasText because visibleTexts would need it on screen.
                View row = l.getAdapter().getView(pos, null, l);
                if (hasText(row, text)) {
                    return l.performItemClick(row, pos, l.getItemIdAtPosition(pos));
                }
            }
        }
        // For any other shown group, children are searched depth first and the first tap that
        // succeeds ends the search; hidden groups are skipped.
        if (v instanceof ViewGroup && v.isShown()) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (tapRow(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private View screen() {
        return main.getWindow().getDecorView();
    }

    private boolean shows(String text) {
        return AppHost.visibleTexts(screen()).contains(text);
    }

    /** Launches the app and opens "Voice mail" from the sliding menu. */
    private VoiceMailScreen openVoicemail() throws Exception {
        // The voicemail entry is tapped in the sliding menu, and the returned fragment's cast
        // fails if a different page opened.
        main = (RADialer) AppHost.launch();
        main.getSlidingMenu().showMenu();
        AppHost.idle();
        assertTrue(tapRow(main.getSlidingMenu().getMenu(), main.getString(R.string.tab_bar_title_voice_mail)));
        AppHost.idle();
        return (VoiceMailScreen) RADialer.viewManager.getCurrentPageFragment();
    }

    @Test
    public void theListShowsTheBoxAndPullToRefreshFetchesNewMessages() throws Exception {
        alice.addVoicemail("Bob Jones", "4085551234", 5000, "hello", false);
        VoiceMailScreen vm = openVoicemail();
        waitFor(() -> shows("Bob Jones"));
        assertTrue(shows("4085551234"));
        // The single message counts as unheard in the status that the CAS manager fetched last.
        assertEquals(1, CasManager.getInstance().getLastVmStatus().getUnheardVmCount());

        alice.addVoicemail("Carol", "2002", 3000, "", false);
        // The second message is added after the first fetch, so it can only appear through this
        // refresh, and both names must then be shown.
        vm.refreshAction(true);
        waitFor(() -> shows("Carol"));
        assertTrue(shows("Carol") && shows("Bob Jones"));
    }

    @Test
    public void playingAMessageStreamsItAndMarksItHeard() throws Exception {
        String id = alice.addVoicemail("Bob Jones", "4085551234", 5000, "hello", false);
        VoiceMailScreen vm = openVoicemail();
        waitFor(() -> shows("Bob Jones"));
        assertTrue(tapRow(screen(), "Bob Jones"));
        // Tapping the row starts playback, and the server's copy must become heard, leaving no
        // unheard messages.
        waitFor(() -> alice.isHeard(id));
        assertTrue(alice.isHeard(id));
        assertEquals(0, alice.getUnheardCount());
        // The message plays to its end, so its stream is done before the app's process ends.
        waitFor(() -> org.robolectric.util.ReflectionHelpers.getField(vm, "mStreamingMediaPlayer") == null);
    }

    @Test
    public void callBackDialsTheSender() throws Exception {
        alice.addVoicemail("Bob Jones", "4085551234", 5000, "", false);
        openVoicemail();
        waitFor(() -> shows("Bob Jones"));
        // With the one message listed, the callback button must start a call whose first party
        // ends with the sender's number.
        screen().findViewById(R.id.vm_callback_layout).performClick();
        waitFor(() -> Engine.calls().getParty(0) != null);
        assertTrue(Engine.calls().getParty(0).endsWith("4085551234"));
    }

    @Test
    public void deleteRemovesTheSelectedMessage() throws Exception {
        String bob = alice.addVoicemail("Bob Jones", "4085551234", 5000, "", false);
        alice.addVoicemail("Carol", "2002", 3000, "", false);
        openVoicemail();
        waitFor(() -> shows("Bob Jones") && shows("Carol"));
        // Bob is selected first so that delete acts on him and Carol stays.
        tapRow(screen(), "Bob Jones");
        AppHost.idle();
        screen().findViewById(R.id.vm_delete_layout).performClick();
        // Waits for both the server moving the message to the deleted folder and the list dropping
        // the row.
        waitFor(() -> alice.getFolder(bob) == CasUser.FOLDER_DELETED && !shows("Bob Jones") && shows("Carol"));
        assertEquals(CasUser.FOLDER_DELETED, alice.getFolder(bob));
        assertFalse(shows("Bob Jones"));
        assertTrue(shows("Carol"));
    }

    @Test
    public void aMessageFromAHiddenNumberCannotBeCalledBack() throws Exception {
        // A sender number of "private" must leave delete enabled but callback disabled once the
        // row is selected.
        alice.addVoicemail("Someone", "private", 5000, "", false);
        openVoicemail();
        waitFor(() -> shows("Someone"));
        assertTrue(tapRow(screen(), "Someone"));
        AppHost.idle();
        assertTrue(screen().findViewById(R.id.vm_delete_layout).isEnabled());
        assertFalse(screen().findViewById(R.id.vm_callback_layout).isEnabled());
    }

    @Test
    public void longPressOnOneCallsTheVoicemailBox() throws Exception {
        main = (RADialer) AppHost.launch();
        // Registration is awaited first; then a long press on the 1 key must start a call to 8000.
        waitFor(() -> Engine.calls().isRegistered());
        assertTrue(screen().findViewById(R.id.one).performLongClick());
        waitFor(() -> Engine.calls().getParty(0) != null);
        assertEquals("8000", Engine.calls().getParty(0));
    }

    @Test
    public void withoutAVoicemailNumberTheKeypadSaysSo() throws Exception {
        // The box number is emptied before launch, so the long press shows the enterprise_vm_empty
        // message and no call is started.
        Engine.config().setString(ConfigStore.CALL_CONTROL, configParams.RA_S_CC_LINE1_EVM_NUMBER, "");
        main = (RADialer) AppHost.launch();
        screen().findViewById(R.id.one).performLongClick();
        AppHost.idle();
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(Shadows.shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()
                .equals(main.getString(R.string.enterprise_vm_empty)));
        assertEquals(null, Engine.calls().getParty(0));
    }

    @Test
    public void aNewVoicemailInTheBackgroundPostsANotification() throws Exception {
        openVoicemail();
        waitFor(() -> CasManager.getInstance().getLastVmStatus() != null);
        // onPause is called directly, and the wait below lasts until the UI engine no longer
        // counts the app as in the foreground.
        main.onPause();
        // The app counts as in the background 750 ms after its last activity paused.
        waitFor(() -> !RADialerUIEngine.getInstance().isAppInForeground());
        // The MWI arrives only after the app is in the background, which is the case that must
        // post a notification.
        FarEnd.voicemail(AppHost.USER, "Bob Jones", "4085551234", false);
        // Nothing in the first commit sends the engine's "update CAS status" message on MWI; it is sent here.
        RADialerUIEngine.getInstance().sendEmptyMessage(RADialerUIEngine.UPDATE_CAS_STATUS);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification must be posted for the one new message.
        waitFor(() -> Shadows.shadowOf(nm).size() > 0);
        assertEquals(1, Shadows.shadowOf(nm).size());
    }
}
