/*
 * Robolectric tests cover business SMS end to end against SmsStandInServer, which keeps phone
 * numbers, messages and queued pushes. start gives the user an SMS number, points bootstrap at
 * that server, launches the app and waits for the SmsInitialize thread. Each test then changes the
 * server: a message arrives, a setting changes, a delivery fails, pushes are lost or history is
 * prevented. deliverPushes then hands the queued pushes to the app as broadcasts and drains the
 * handler service, and the outcome is checked in the UI, the IM database or the server's message
 * list.
 */
package com.belneza.RADialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.belneza.RADialer.IMDatabase.IMDatabase;
import com.belneza.RADialer.sms.SmsHistory;
import com.belneza.RADialer.sms.SmsSettings;
import com.belneza.RADialer.ui.mainscreen.MessagesScreen;
import com.belneza.RADialer.ui.mainscreen.SettingsScreen;
import com.belneza.RADialer.ui.slidingmenu.framework.RADialerSettingScreenAbstract;
import com.belneza.RADialer.ui.slidingmenu.framework.ScreenEntry;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.engine.Engine;
import stubs.host.AppHost;
import stubs.sms.SmsStandInServer;

/** Business SMS through the SMS stand-in and its pushes. */
@RunWith(RobolectricTestRunner.class)
public class SmsJobsTest {

    /**
     * DID is the user's SMS number; FAR is the other party in most tests.
     */
    private static final String DID = "+15550102001";
    private static final String FAR = "+15557654321";

    private SmsStandInServer sms;
    private RADialer main;

    @After
    public void stop() {
        SmsHistory.getInstance().clearMessages(); // the IM database outlives the test's app
        AppHost.stopStandIns();
        if (sms != null) {
            sms.stop();
        }
    }

    /** Alice has an SMS number; the app starts provisioned and registers its line, then SMS. */
    private void start() throws Exception {
        // Started with false so the number and bootstrap address are on the server before
        // provisioning and launch.
        AppHost.startStandIns(false);
        sms = new SmsStandInServer().start();
        sms.addPhoneNumber(AppHost.USER, DID);
        Engine.server().setBootstrapAddress(sms.getBootstrapperAddress());
        Engine.server().provisionClient(AppHost.USER);
        main = (RADialer) AppHost.launch();
        // Runs one second of main-looper time so that start-up work posted with delays gets done.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Joins the SmsInitialize thread by name for up to 10 s so SMS setup has finished; if no
        // such thread exists, nothing waits.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("SmsInitialize")) {
                t.join(10000);
            }
        }
        AppHost.idle();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The push service hands the device's waiting pushes to the app, each handled to the end. */
    private void deliverPushes() {
        // Takes the pushes addressed to the device's registration id and handles each one fully
        // before the next.
        for (Intent push : sms.takePushes(SmsSettings.getGcmRegistrationId(app()))) {
            app().sendBroadcast(push);
            AppHost.startServices();
            for (Looper l : ShadowLooper.getAllLoopers()) {
                // IntentService loopers are found by thread name and idled so the handler finishes
                // on its own thread's queue.
                if (l.getThread().getName().startsWith("IntentService[PushNotificationHandlerService")) {
                    shadowOf(l).idle();
                }
            }
            AppHost.idle();
        }
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to 30 s, idling the main looper each time; a timeout does not
        // fail here, so the assertions that follow report it.
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            AppHost.idle();
        }
        AppHost.idle();
    }

    private List<String> texts() {
        return AppHost.visibleTexts(main.getWindow().getDecorView());
    }

    /** Taps the sliding menu's row of that screen. */
    private void open(Class<?> screen) {
        main.getSlidingMenu().showMenu();
        AppHost.idle();
        ListView rows = (ListView) main.getSlidingMenu().getMenu().findViewById(R.id.primary_stack_list);
        // Clicks each row whose ScreenEntry has that screen class, passing a null view and using
        // the position as the id.
        for (int i = 0; i < rows.getCount(); i++) {
            ScreenEntry row = (ScreenEntry) rows.getItemAtPosition(i);
            if (row != null && row.getScreenClass() == screen) {
                rows.performItemClick(null, i, i);
            }
        }
        AppHost.idle();
    }

    /** Opens the first conversation of Messages, types the text and taps Send. */
    private void reply(String text) throws InterruptedException {
        open(MessagesScreen.class);
        ((ListView) main.findViewById(R.id.im_session_list_view)).performItemClick(null, 0, 0);
        AppHost.idle();
        EditText box = null;
        // Picks the shown message box among the touchables; if none is shown, box stays null and
        // setText throws.
        for (View v : main.getWindow().getDecorView().getTouchables()) {
            if (v.getId() == R.id.edittext_message_content && v.isShown()) {
                box = (EditText) v;
            }
        }
        box.setText(text);
        ((View) box.getParent()).findViewById(R.id.btn_send).performClick();
        EditText typed = box;
        // Done when a toast appears (a refused send) or when the box has been emptied and the text
        // shows in the conversation.
        waitFor(() -> ShadowToast.getLatestToast() != null || (typed.length() == 0 && texts().contains(text)));
    }

    private JSONObject lastOnServer() {
        List<JSONObject> messages = sms.getMessages(DID);
        // The newest message is last; an empty list throws here.
        return messages.get(messages.size() - 1);
    }

    @Test
    public void newUserRegistersForSmsReceivesByPushAndRepliesFromTheConversation() throws Exception {
        start();
        // Starting the app must register exactly the device's id for DID.
        assertEquals(List.of(SmsSettings.getGcmRegistrationId(app())), sms.getRegistrationIds(DID));

        sms.receive(FAR, DID, "Hello Alice");
        deliverPushes();
        open(MessagesScreen.class);
        assertTrue(texts().contains("Hello Alice"));

        reply("Hi back");
        JSONObject sent = lastOnServer();
        assertEquals(FAR, sent.getString("destination"));
        assertEquals("Hi back", sent.getString("text"));
        // The reply stays pending until the delivery push arrives.
        assertTrue(IMDatabase.getInstance().getMessageBySmsId(sent.getLong("id")).isSmsSendPending());
        deliverPushes();
        assertFalse(IMDatabase.getInstance().getMessageBySmsId(sent.getLong("id")).isSmsSendPending());
    }

    @Test
    public void settingsChangedOnTheServerReachGeneralSettingsByPush() throws Exception {
        start();
        open(SettingsScreen.class);
        RADialerSettingScreenAbstract screen = (RADialerSettingScreenAbstract) main.getViewManager().getFragmentByTag("SettingsScreen");
        // Each step is a preference key, then the tag of the screen it opens: Advanced, then
        // General.
        for (String[] step : new String[][] {{"advanced_setting_screen", "SettingsAdvanced"}, {"general_setting_screen", "SettingsGeneral"}}) {
            Preference p = screen.findPreference(step[0]);
            p.getOnPreferenceClickListener().onPreferenceClick(p);
            AppHost.idle();
            screen = (RADialerSettingScreenAbstract) main.getViewManager().getFragmentByTag(step[1]);
        }
        Preference international = screen.findPreference("sms_send_international");
        assertEquals(main.getString(R.string.settings_no), international.getSummary().toString());
        assertEquals(Long.toString(SmsSettings.getSmsDeviceId(app())), screen.findPreference("sms_device_id").getSummary().toString());

        sms.setInternationalAllowed(DID, true);
        deliverPushes();
        assertEquals(main.getString(R.string.settings_yes), international.getSummary().toString());
    }

    /** The harmless mistake: a reply abroad from a number that may not text abroad. */
    @Test
    public void refusedReplyIsExplainedAndGivenBackUntilTheServerAllowsIt() throws Exception {
        start();
        sms.receive("+447700900123", DID, "Hello from London");
        deliverPushes();
        reply("Hi London");
        // Only the received message is on the server, because the refused reply was never stored
        // there.
        assertEquals(1, sms.getMessages(DID).size());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("international"));
        EditText box = (EditText) main.findViewById(R.id.edittext_message_content);
        // The refused text is put back in the box so it can be sent again.
        assertEquals("Hi London", box.getText().toString());

        sms.setInternationalAllowed(DID, true);
        deliverPushes();
        // The same text is sent again once the server allows international messages.
        main.findViewById(R.id.btn_send).performClick();
        waitFor(() -> sms.getMessages(DID).size() == 2);
        assertEquals("+447700900123", lastOnServer().getString("destination"));
    }

    @Test
    public void failedDeliveryPushMarksTheReplyNotDelivered() throws Exception {
        start();
        sms.receive(FAR, DID, "Call me");
        deliverPushes();
        // Every delivery to FAR now fails with this reason.
        sms.failDeliveriesTo(FAR, "Handset unreachable");
        reply("Calling now");
        deliverPushes();
        // The visible texts are printed on failure; a match is the user's own message that ends
        // with the not-delivered text.
        assertTrue(texts().toString(), texts().stream().anyMatch(t -> t.startsWith(main.getString(R.string.chat_sender_self))
                && t.endsWith(main.getString(R.string.chat_message_not_delivered))));
    }

    @Test
    public void lostPushesAreMadeUpByFetchingTheMissedMessages() throws Exception {
        start();
        sms.receive(FAR, DID, "First");
        sms.receive(FAR, DID, "Second");
        // After losePushes, the two messages can only appear if the app fetches them.
        sms.losePushes(SmsSettings.getGcmRegistrationId(app()));
        deliverPushes();
        open(MessagesScreen.class);
        ((ListView) main.findViewById(R.id.im_session_list_view)).performItemClick(null, 0, 0);
        AppHost.idle();
        assertTrue(texts().containsAll(List.of("First", "Second")));
    }

    @Test
    public void historyPreventedOnTheServerClearsTheLocalMessages() throws Exception {
        start();
        sms.receive(FAR, DID, "Secret");
        deliverPushes();
        assertTrue(IMDatabase.getInstance().hasAnyMessages());
        // The push about prevented history must remove the message stored earlier.
        sms.preventHistory(DID);
        deliverPushes();
        assertFalse(IMDatabase.getInstance().hasAnyMessages());
        open(MessagesScreen.class);
        assertFalse(texts().contains("Secret"));
    }
}
