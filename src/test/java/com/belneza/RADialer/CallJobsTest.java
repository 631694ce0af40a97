package com.belneza.RADialer;

import static org.junit.Assert.*;

import android.os.Looper;
import android.provider.CallLog;
import android.view.View;

import com.belneza.RADialer.ui.mainscreen.InCallScreen;
import com.belneza.RADialer.ui.mainscreen.VideoScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubs.engine.Engine;
import stubs.engine.FarEnd;
import stubs.host.AppHost;
import stubs.phone.PhoneProviders;

/** Calls. */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {

    private RADialer main;

    @After
    public void stop() {
        AppHost.stopStandIns();
    }

    /**
     * Advances the main looper's clock by ms and runs every task posted or delayed within that
     * window. It never sleeps in real time, so work on other threads still needs Thread.sleep or
     * waitFor.
     */
    static void run(long ms) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The provisioned app started with the phone's contacts and call log. */
    static RADialer startWithPhoneProviders() throws Exception {
        PhoneProviders.install();
        AppHost.startStandIns(true);
        RADialer main = (RADialer) AppHost.launch();
        run(500);
        return main;
    }

    private void start() throws Exception {
        main = startWithPhoneProviders();
    }

    static void dial(String digits) {
        // The array is indexed by digit value, so c - '0' maps '5' to 5 and picks R.id.five. Only
        // 0 to 9 are accepted: '#' gives an index of -5, '*' gives -6, and both throw.
        int[] ids = {R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine};
        // The view is read once, before any press, so the keypad page must already be the current
        // fragment.
        View keypad = RADialer.viewManager.getCurrentPageFragment().getView();
        for (char c : digits.toCharArray()) {
            keypad.findViewById(ids[c - '0']).performClick();
        }
        keypad.findViewById(R.id.dialButton).performClick();
        // 1100 ms of looper time lets the posted dial work and the page change run before callers
        // assert.
        run(1100);
    }

    private View inCall() {
        // Asserting the page type first means a tap on the wrong screen fails as an assertion
        // rather than as a null view.
        assertTrue(RADialer.viewManager.getCurrentPageFragment() instanceof InCallScreen);
        return RADialer.viewManager.getCurrentPageFragment().getView();
    }

    private void tap(int id) {
        inCall().findViewById(id).performClick();
        // The 500 ms idle after each click lets the engine's answer and the screen refresh land
        // before the next assertion.
        run(500);
    }

    private static CallControlUIState ui() {
        return RADialerUIEngine.getInstance().getUIState();
    }

    private String screen() {
        // Flattens the visible texts into a list's toString, e.g. "[Active calls, Unknown,
        // 5551234, Calling, ...]". Tests match prefixes or regexes against that form.
        return AppHost.visibleTexts(RADialer.viewManager.getCurrentPageFragment().getView()).toString();
    }

    private String lastLogRow() {
        // Sorted newest first by _ID and read from the first row only. The result is
        // "number:type", e.g. "5551234:2" for an outgoing call, or null when the log is empty.
        android.database.Cursor c = main.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[] {CallLog.Calls.NUMBER, CallLog.Calls.TYPE}, null, null, CallLog.Calls._ID + " DESC");
        try {
            return c.moveToFirst() ? c.getString(0) + ":" + c.getInt(1) : null;
        } finally {
            c.close();
        }
    }

    private String toast() {
        android.widget.Toast t = ShadowToast.getLatestToast();
        // Reads the text from the toast's own R.id.text view and returns null when no toast has
        // been shown.
        return t == null ? null : ((android.widget.TextView) t.getView().findViewById(R.id.text)).getText().toString();
    }

    private android.app.AlertDialog dialog() {
        return (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    // Calling, then Connected; hang up; the call log gets its row.
    @Test
    public void dialFromTheKeypadConnectsAndHangingUpLogsTheCall() throws Exception {
        start();
        // With the delay at -1 this test answers the call itself through FarEnd.answer(0), so
        // state 3 (Calling) can be seen first.
        Engine.calls().setAnswerDelayMillis(-1);
        dial("5551234");
        assertEquals(3, ui().getActiveCall().state);
        assertTrue(screen().startsWith("[Active calls, Unknown, 5551234, Calling, Hand over"));
        FarEnd.answer(0);
        run(300);
        assertEquals(6, ui().getActiveCall().state);
        assertTrue(screen().matches("\\[Active calls, Unknown, 5551234, Connected, \\d\\d:\\d\\d, Add call, .*"));
        // Expected width = screen width / 3 − 2 × margin, with integer division done first. For a
        // 480 px screen and a 10 px margin: 160 − 20 = 140.
        assertEquals(main.getResources().getDisplayMetrics().widthPixels / 3 - 2 * main.getResources().getDimensionPixelSize(R.dimen.ic_number_margin), inCall().findViewById(R.id.holdButton).getLayoutParams().width);
        tap(R.id.endButton);
        run(1000);
        assertEquals(0, Engine.calls().getState(0));
        assertEquals("KeypadScreen", RADialer.viewManager.getCurrentPageFragment().getClass().getSimpleName());
        // The ended outgoing call is the newest row, so its type must be OUTGOING_TYPE.
        assertEquals("5551234:" + CallLog.Calls.OUTGOING_TYPE, lastLogRow());
        Thread.sleep(1000); // the keypad times presses with the wall clock
        dial("5556789");
        assertTrue(screen().startsWith("[Active calls, Unknown, 5556789, Calling, Hand over")); // not the ended call
    }

    // A press on an empty field only brings back the last number.
    @Test
    public void dialWithAnEmptyFieldRefillsTheLastNumber() throws Exception {
        start();
        // As in the other tests, 2000 ms after dialling is enough for the call to be connected
        // before it is ended.
        dial("5551234");
        run(2000);
        tap(R.id.endButton);
        run(1000);
        Thread.sleep(1000); // the keypad times presses with the wall clock
        View keypad = RADialer.viewManager.getCurrentPageFragment().getView();
        // Pressing dial with an empty field must only refill the last number; state 0 confirms
        // that no call was placed.
        keypad.findViewById(R.id.dialButton).performClick();
        run(500);
        assertEquals("5551234", ((android.widget.TextView) keypad.findViewById(R.id.digits)).getText().toString());
        assertEquals(0, Engine.calls().getState(0));
    }

    @Test
    public void callUsingListsTheRoutesAndCallsOverThePickedOne() throws Exception {
        start();
        View keypad = RADialer.viewManager.getCurrentPageFragment().getView();
        keypad.findViewById(R.id.five).performClick();
        keypad.findViewById(R.id.callusingButton).performClick();
        run(100);
        // The route list opens as a popup window, so it is found through the application shadow
        // rather than the dialog shadow.
        android.widget.PopupWindow popup = Shadows.shadowOf(main.getApplication()).getLatestPopupWindow();
        assertEquals("[Call using, Wi-Fi, Cellular data, Personal call]", AppHost.visibleTexts(popup.getContentView()).toString());
        // Item 0 is Wi-Fi in the order just asserted, which matches routing value 1 below.
        Shadows.shadowOf((android.widget.ListView) popup.getContentView().findViewById(R.id.lv_callusing)).performItemClick(0);
        run(1000);
        assertFalse(popup.isShowing());
        assertEquals("5", Engine.calls().getParty(0));
        assertEquals(1, Engine.calls().getRouting(0)); // Wi-Fi
        assertTrue(inCall().isShown());
    }

    @Test
    public void videoButtonStartsAVideoCall() throws Exception {
        start();
        View keypad = RADialer.viewManager.getCurrentPageFragment().getView();
        keypad.findViewById(R.id.five).performClick();
        keypad.findViewById(R.id.videoButton).performClick();
        run(2500);
        assertEquals(6, Engine.calls().getState(0));
        // VideoScreen is awaited with waitFor instead of a fixed run; the assertion after it
        // reports the outcome if the wait ends without the screen.
        VoicemailJobsTest.waitFor(() -> RADialer.viewManager.getCurrentPageFragment() instanceof VideoScreen);
        assertTrue(RADialer.viewManager.getCurrentPageFragment() instanceof VideoScreen);
        RADialer.viewManager.getCurrentPageFragment().getView().findViewById(R.id.end_call_btn).performClick();
        // The video manager flag, not the screen, tells when ending the call has reached the video
        // side.
        VoicemailJobsTest.waitFor(() -> !RegisterService.getService().getVideoManager().getVideoActive());
        assertFalse(RADialer.viewManager.getCurrentPageFragment() instanceof VideoScreen);
    }

    @Test
    public void videoOfferedByTheFarEndIsAcceptedOrRejected() throws Exception {
        start();
        dial("5551234");
        run(2000);
        FarEnd.addVideo(0);
        run(300);
        // The offer dialog names the number that asked. Negative rejects the offer and the in-call
        // screen stays; the second offer is then accepted with the positive button.
        assertTrue(AppHost.visibleTexts(dialog().getWindow().getDecorView()).contains("5551234 wants to add video to the call."));
        dialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        run(500);
        assertTrue(RADialer.viewManager.getCurrentPageFragment() instanceof InCallScreen);
        FarEnd.addVideo(0);
        run(300);
        dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        run(500);
        VoicemailJobsTest.waitFor(() -> RADialer.viewManager.getCurrentPageFragment() instanceof VideoScreen);
        assertTrue(RADialer.viewManager.getCurrentPageFragment() instanceof VideoScreen);
    }

    @Test
    public void incomingCallRingsAndIsAnswered() throws Exception {
        start();
        int id = FarEnd.call("5550100", "Carol");
        run(300);
        assertTrue(screen().contains("Carol"));
        assertTrue(screen().contains("Answer"));
        tap(R.id.answer_voice_call_layout);
        // tap has already idled 500 ms, so the answer is expected to reach the engine within that
        // window.
        assertEquals(6, Engine.calls().getState(id));
        assertTrue(screen().contains("Hold"));
    }

    @Test
    public void declinedCallEndsAndIsLoggedAsMissed() throws Exception {
        start();
        int id = FarEnd.call("5550100", "Carol");
        run(300);
        tap(R.id.decline_call_layout);
        run(1000);
        assertEquals(0, Engine.calls().getState(id));
        // A declined incoming call is logged with MISSED_TYPE, not as a received call.
        assertEquals("5550100:" + CallLog.Calls.MISSED_TYPE, lastLogRow());
    }

    @Test
    public void inCallControlsReachTheCall() throws Exception {
        start();
        dial("5551234");
        run(2000);
        tap(R.id.holdButton);
        assertEquals(7, Engine.calls().getState(0));
        assertTrue(screen().contains("5551234, On Hold"));
        tap(R.id.holdButton);
        assertEquals(6, Engine.calls().getState(0));
        tap(R.id.muteButton);
        assertTrue(Engine.calls().isMuted());
        tap(R.id.audioButton);
        // The first audio tap gives route 1 together with speakerphone on, and the second tap
        // turns speakerphone off again.
        assertEquals(1, Engine.calls().getRoute());
        android.media.AudioManager audio = (android.media.AudioManager) main.getSystemService(android.content.Context.AUDIO_SERVICE);
        assertTrue(audio.isSpeakerphoneOn());
        tap(R.id.audioButton);
        assertFalse(audio.isSpeakerphoneOn());
        tap(R.id.dialpadButton);
        tap(R.id.five);
        tap(R.id.pound);
        // Digits are recorded in press order; each entry pairs 0 with the key pressed, '#'
        // included.
        assertEquals("[0:5, 0:#]", Engine.calls().getDtmf().toString());
        tap(R.id.hideKeypadButton);
        tap(R.id.endButton);
        run(1000);
        assertEquals(0, Engine.calls().getState(0));
        // Ending the call also clears mute in the engine.
        assertFalse(Engine.calls().isMuted());
    }

    @Test
    public void secondCallIsAddedAndMergedIntoAConference() throws Exception {
        start();
        dial("5551234");
        run(2000);
        tap(R.id.addButton);
        Thread.sleep(1000); // the keypad times presses with the wall clock
        // The contact is added before the second dial, so only 5556789 is shown as Bob Jones while
        // 5551234 stays Unknown.
        PhoneProviders.addContact("Bob Jones", "5556789");
        dial("5556789");
        run(2000);
        assertEquals(6, Engine.calls().getState(1));
        assertEquals(7, Engine.calls().getState(0));
        assertTrue(screen().matches("\\[Active calls, Bob Jones, 5556789, Connected, \\d\\d:\\d\\d, Unknown, 5551234, On Hold, .*"));
        tap(R.id.img_right_icon); // swap
        assertEquals(6, Engine.calls().getState(0));
        assertEquals(7, Engine.calls().getState(1));
        tap(R.id.img_right_icon); // and back: the first call is held again
        assertEquals(7, Engine.calls().getState(0));
        assertTrue(screen().contains("Merge calls"));
        tap(R.id.mergeButton);
        // After the merge the first call's record holds the conference and the second record is
        // ended.
        assertEquals(13, Engine.calls().getState(0));
        assertEquals(0, Engine.calls().getState(1));
        assertFalse(screen().contains("Merge calls"));
        run(500);
        // The card names both parties, connected; once one leaves, the other.
        assertTrue(screen().startsWith("[Active calls, 5551234;Bob Jones, 5551234;5556789, Connected, 00:0"));
        assertFalse(screen().contains("Bob Jones, 5556789"));
        // One party leaves the conference and the card falls back to the remaining number.
        FarEnd.hangUp(0, "5556789");
        run(500);
        assertTrue(screen().startsWith("[Active calls, 5551234, 5551234, Connected, 00:0"));
    }

    @Test
    public void blindTransferHandsTheCallToTheDialledNumber() throws Exception {
        start();
        dial("5551234");
        run(2000);
        tap(R.id.transferButton);
        // Item 0 of the transfer dialog is blind transfer; items 1 and 2 are used by the consult
        // and desk tests.
        Shadows.shadowOf(dialog()).clickOnItem(0);
        run(300);
        View keypad = RADialer.viewManager.getCurrentPageFragment().getView();
        assertTrue(AppHost.visibleTexts(keypad).contains("Transfer"));
        Thread.sleep(1000); // the keypad times presses with the wall clock
        keypad.findViewById(R.id.two).performClick();
        keypad.findViewById(R.id.dialTransferButton).performClick();
        // The target is already set before any looper run, so the click passes it to the engine
        // synchronously.
        assertEquals("2", Engine.calls().getTransferTarget(0));
        run(1000);
        assertEquals(0, Engine.calls().getState(0));
        assertEquals(main.getString(R.string.transfer_completed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deskTransferMovesTheCallOff() throws Exception {
        start();
        dial("5551234");
        run(2000);
        assertFalse(inCall().findViewById(R.id.handoverButton).isEnabled()); // no cellular voice here
        tap(R.id.transferButton);
        // Item 2 is the desk transfer.
        Shadows.shadowOf(dialog()).clickOnItem(2);
        assertEquals("2001", Engine.calls().getTransferTarget(0)); // the line's own number: no desk number set
        run(500);
        assertEquals(0, Engine.calls().getState(0));
    }

    @Test
    public void busyNumberIsToldAndAMissedCallIsLogged() throws Exception {
        start();
        FarEnd.setBusy("5551234", true);
        dial("5551234");
        run(1000);
        // The busy far end fails the outgoing call with a toast and leaves no call in the engine.
        assertEquals("Call failed: Line busy", toast());
        assertEquals(0, Engine.calls().getState(0));
        int id = FarEnd.call("5550100", "Carol");
        run(300);
        FarEnd.hangUp(id);
        run(1000);
        assertEquals("5550100:" + CallLog.Calls.MISSED_TYPE, lastLogRow());
        // An incoming call that the far end hangs up is logged as missed and raises exactly one
        // notification.
        assertEquals(1, Shadows.shadowOf((android.app.NotificationManager) main.getSystemService("notification")).getAllNotifications().size());
    }

    private boolean toasted(String text) {
        // Checks every toast that shows its text in a custom R.id.text view first, then falls back
        // to ShadowToast for toasts made from plain text. Returns false when neither matches.
        for (android.widget.Toast t : Shadows.shadowOf(main.getApplication()).getShownToasts()) {
            View v = t.getView() == null ? null : t.getView().findViewById(R.id.text);
            if (v != null && text.equals(((android.widget.TextView) v).getText().toString())) {
                return true;
            }
        }
        return ShadowToast.showedToast(text);
    }

    // With nothing typed and nothing dialled before, there is no route to pick.
    @Test
    public void callUsingIsOffWithNothingToCall() throws Exception {
        start();
        View keypad = RADialer.viewManager.getCurrentPageFragment().getView();
        // With no typed digits and no earlier number, the call-using button starts disabled; a
        // single digit enables it.
        assertFalse(keypad.findViewById(R.id.callusingButton).isEnabled());
        keypad.findViewById(R.id.five).performClick();
        assertTrue(keypad.findViewById(R.id.callusingButton).isEnabled());
    }

    // The user adds video to an audio call.
    @Test
    public void addVideoTurnsAnAudioCallIntoVideo() throws Exception {
        start();
        dial("5551234");
        run(2000);
        tap(R.id.addVideoButton);
        run(1000);
        assertEquals(6, Engine.calls().getState(0));
        VoicemailJobsTest.waitFor(() -> RADialer.viewManager.getCurrentPageFragment() instanceof VideoScreen);
        assertTrue(RADialer.viewManager.getCurrentPageFragment() instanceof VideoScreen);
        // Ending only the video returns to the in-call screen while the audio call stays in state
        // 6.
        RADialer.viewManager.getCurrentPageFragment().getView().findViewById(R.id.end_video_btn).performClick();
        VoicemailJobsTest.waitFor(() -> RADialer.viewManager.getCurrentPageFragment() instanceof InCallScreen);
        assertFalse(RegisterService.getService().getVideoManager().getVideoActive());
        assertEquals(6, Engine.calls().getState(0));
    }

    // Consult the new party, then put both calls together.
    @Test
    public void consultTransferJoinsTheTwoCalls() throws Exception {
        start();
        dial("5551234");
        run(2000);
        tap(R.id.transferButton);
        // Item 1 of the transfer dialog is consult transfer.
        Shadows.shadowOf(dialog()).clickOnItem(1);
        run(300);
        Thread.sleep(1000); // the keypad times presses with the wall clock
        View keypad = RADialer.viewManager.getCurrentPageFragment().getView();
        keypad.findViewById(R.id.two).performClick();
        keypad.findViewById(R.id.dialTransferButton).performClick();
        // 2500 ms lets the consult call to "2" connect as the second record before the two calls
        // are joined.
        run(2500);
        assertEquals(6, Engine.calls().getState(1));
        assertEquals("2", Engine.calls().getParty(1));
        tap(R.id.transferConsultButton);
        // Joining the calls leaves neither record active in the engine.
        run(1000);
        assertEquals(0, Engine.calls().getState(0));
        assertEquals(0, Engine.calls().getState(1));
    }

    // A number longer than 40 characters is refused before it reaches the engine.
    @Test
    public void tooLongNumberIsRefused() throws Exception {
        start();
        // 41 digits, one more than the limit. The refusal toast is checked with toasted, and a
        // null party shows the engine never received the call.
        dial("12345678901234567890123456789012345678901");
        assertTrue(toasted(main.getString(R.string.call_failed_reason_number)));
        assertNull(Engine.calls().getParty(0));
    }
}
