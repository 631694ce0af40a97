/*
 * Robolectric tests that drive the RADialer activity through background chores: forwarding a
 * notification tap to a screen, engine alarms that count down to a registration refresh,
 * power-state reports after a pause, the crash handler, SD card eject and the install referrer
 * broadcast. Each test brings up the engine and host, launches the activity, and then idles the
 * main looper on its virtual clock, so delayed tasks and timers run without real waiting. The
 * field main keeps the activity's controller, which lets a test pause, stop and restart that same
 * activity. stop() tears the host down after every test.
 */
package com.belneza.RADialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.belneza.RADialer.jni.ax.AxAlarmManager;
import com.belneza.RADialer.receiver.PlayStoreBroadcastReceiver;
import com.belneza.RADialer.ui.mainscreen.MessagesScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;

import stubs.engine.Engine;
import stubs.host.AppHost;

/** Opening a screen from a notification; timers, idle reports, crash log, SD eject, referrer. */
@RunWith(RobolectricTestRunner.class)
public class HousekeepingJobsTest {

    /**
     * Set by launch(); tests use it to send the running activity to the background and bring it
     * back.
     */
    private ActivityController<RADialer> main;

    @After
    public void stop() {
        AppHost.stopStandIns();
    }

    private RADialer start() throws Exception {
        // The chat test passes false instead, then adds accounts and provisions the client itself
        // before calling launch().
        AppHost.startStandIns(true);
        return launch();
    }

    private RADialer launch() {
        // setup() runs create, start and resume, so the activity is in the foreground before the
        // services start.
        main = Robolectric.buildActivity(RADialer.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        AppHost.startServices();
        // Polls in 50 ms steps of looper time, at most 100 times (5 s), until the engine reports
        // it is registered; on a timeout it returns anyway and the test's own asserts fail.
        for (int i = 0; i < 100 && !Engine.calls().isRegistered(); i++) {
            idleFor(50);
        }
        return main.get();
    }

    /**
     * Moves the main looper's clock forward by millis and runs every task that falls due by then.
     */
    private static void idleFor(long millis) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The target screen id goes inside a Bundle stored under DATA, not as a direct extra of the
     * intent.
     */
    private static Intent navigation(int target) {
        Bundle data = new Bundle();
        data.putInt(ScreenNavigationActivity.NAVIGATE_TO_SCREEN, target);
        return new Intent(RuntimeEnvironment.getApplication(), ScreenNavigationActivity.class)
                .putExtra(ScreenNavigationActivity.DATA, data);
    }

    // --- 60 notification navigation ---------------------------------------------------------

    @Test
    public void notificationOpensTheMessagesScreen() throws Exception {
        RADialer app = start();
        // The app is sent to the background first, as it is when the user taps a notification from
        // elsewhere.
        main.pause().stop();
        ScreenNavigationActivity nav = Robolectric.buildActivity(ScreenNavigationActivity.class,
                navigation(ScreenNavigationActivity.NAVIGATE_TO_MESSAGES_SCREEN)).setup().get();
        // ScreenNavigationActivity does not show the screen itself; it forwards to RADialer.
        Intent next = Shadows.shadowOf(nav).getNextStartedActivity();
        assertEquals(RADialer.class.getName(), next.getComponent().getClassName());
        main.restart().start().resume();
        AppHost.idle();
        assertTrue(RADialer.viewManager.getCurrentPageFragment() instanceof MessagesScreen);
        // The navigation activity finishes only after a delay, so the clock must move on before
        // isFinishing() is true.
        idleFor(1000);
        assertTrue(nav.isFinishing());
        // Checks that returning to the foreground reused the first RADialer rather than creating a
        // second one.
        assertTrue(app == RADialer.getInstance());
    }

    @Test
    public void aChatMessageInTheBackgroundNotifiesAndItsTapOpensTheChat() throws Exception {
        AppHost.startStandIns(false);
        stubs.engine.EngineServer.Account alice = Engine.server().getAccount(AppHost.USER);
        // The full name is set so that the notification's title, checked below, can be matched.
        alice.addBuddy(Engine.server().addAccount("bob", "pw", "2002").setFullName("Bob Stone"), alice.addGroup("Team"));
        Engine.server().provisionClient(AppHost.USER);
        launch();
        idleFor(1500);
        main.pause().stop();
        // The app clears chat notifications once it has gone to the background.
        idleFor(1500);
        stubs.engine.FarEnd.message("bob", "are you there?");
        idleFor(1500);
        android.app.Notification n = Shadows.shadowOf((android.app.NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Bob Stone", Shadows.shadowOf(n).getContentTitle().toString());
        // Reads the intent that the notification's PendingIntent wraps, so the test can replay the
        // user's tap.
        Intent tapped = Shadows.shadowOf(n.contentIntent).getSavedIntent();
        ScreenNavigationActivity nav = Robolectric.buildActivity(ScreenNavigationActivity.class, tapped).setup().get();
        assertEquals(RADialer.class.getName(), Shadows.shadowOf(nav).getNextStartedActivity().getComponent().getClassName());
        main.restart().start().resume();
        idleFor(1000);
        assertTrue(RADialer.viewManager.getCurrentPageFragment() instanceof com.belneza.RADialer.ui.mainscreen.ChatScreen);
        assertTrue(AppHost.visibleTexts(RADialer.viewManager.getCurrentPageFragment().getView()).contains("are you there?"));
    }

    @Test
    public void anUnknownTargetOpensNothing() throws Exception {
        start();
        ScreenNavigationActivity nav = Robolectric.buildActivity(ScreenNavigationActivity.class,
                navigation(9)).setup().get();
        assertNull(Shadows.shadowOf(nav).getNextStartedActivity());
        assertNull(RADialerUIEngine.getInstance().getForceOpenScreenBundle());
    }

    // --- 61 housekeeping --------------------------------------------------------------------

    /** Delivers the engine's next alarm as the AlarmManager would; false when none is set. */
    private static boolean fireEngineAlarm() {
        Context context = RuntimeEnvironment.getApplication();
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : Shadows.shadowOf(am).getScheduledAlarms()) {
            PendingIntent op = alarm.operation;
            // Only the first alarm with the engine's action is delivered. Cancelling it first
            // keeps it from being found again, so a later call finds an alarm only if handling the
            // broadcast set a new one.
            Intent intent = Shadows.shadowOf(op).getSavedIntent();
            if (AxAlarmManager.AX_ALARM_INTENT_ACTION.equals(intent.getAction())) {
                am.cancel(op);
                context.sendBroadcast(intent);
                AppHost.idle();
                return true;
            }
        }
        return false;
    }

    @Test
    public void registrationTimerCountsDownInStepsThenReachesTheEngine() throws Exception {
        start();
        assertTrue(Engine.calls().isRegistered());
        // The server moves away: the engine notices at its next registration refresh (30 min, in
        // 128 steps of at most 15 s).
        Engine.server().setAddress("192.0.2.1");
        int steps = 0;
        // Stops when the engine drops its registration or when no engine alarm is left. 128 steps
        // covering 30 minutes are 1800 s / 128, about 14.1 s each, which is within the 15 s limit.
        while (Engine.calls().isRegistered() && fireEngineAlarm()) {
            steps++;
            idleFor(100);
        }
        assertEquals(128, steps);
        assertFalse(Engine.calls().isRegistered());
    }

    @Test
    public void anAlarmWhileTheClientIsDisabledIsIgnored() throws Exception {
        RADialer app = start();
        RADialer.setClientEnabled(app, false);
        Engine.server().setAddress("192.0.2.1");
        // 130 alarms are more than the 128 steps the countdown needs, so the refresh would have
        // been reached if the alarms had been acted on.
        for (int i = 0; i < 130; i++) {
            fireEngineAlarm();
        }
        idleFor(100);
        assertTrue(Engine.calls().isRegistered());
    }

    @Test
    public void backgroundReportsIdleAfterAPauseAndEveryFiveMinutes() throws Exception {
        start();
        main.pause();
        // At 500 ms after the pause no report has been made yet. By 800 ms the value has changed,
        // and it changes again five minutes later.
        idleFor(500);
        assertEquals(0, Engine.calls().getPowerState());
        idleFor(300);
        assertEquals(2, Engine.calls().getPowerState());
        idleFor(300000);
        assertEquals(1, Engine.calls().getPowerState());
        // Resuming puts the reported state back to the value it had before the pause.
        main.resume();
        AppHost.idle();
        assertEquals(0, Engine.calls().getPowerState());
    }

    @Test
    public void aCrashIsLoggedAndPassedOn() throws Exception {
        start();
        // start() has installed CrashHandler as the handler of the test thread.
        assertTrue(Thread.currentThread().getUncaughtExceptionHandler() instanceof CrashHandler);
        final Throwable[] passedOn = new Throwable[1];
        Thread thread = new Thread();
        thread.setUncaughtExceptionHandler((t, e) -> passedOn[0] = e);
        // The handler wraps the thread's previous handler, so after logging it can pass the same
        // throwable on.
        CrashHandler handler = new CrashHandler(thread.getUncaughtExceptionHandler());
        RuntimeException boom = new RuntimeException("boom");
        handler.uncaughtException(thread, boom);
        assertTrue(String.join("\n", Engine.log().lines()).contains("Unhandled exception"));
        assertEquals(boom, passedOn[0]);
    }

    @Test
    public void sdCardEjectMovesTheLogAndTheReferrerIsKept() throws Exception {
        start();
        Context context = RuntimeEnvironment.getApplication();
        // The log is marked as external so that the eject has something to move.
        Engine.log().setInternal(false); // the log is on the SD card
        // Robolectric matches no manifest filter that names a data scheme; deliver as Android does.
        new SdCardEjectListener().onReceive(context, new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///sdcard")));
        AppHost.idle();
        assertTrue(Engine.log().isInternal());
        // The referrer broadcast goes through the app's manifest receiver, which stores the
        // referrer string in the RADialerSharedPref preferences under INSTALL_CONTENT.
        context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=demo"));
        AppHost.idle();
        assertEquals("utm_source=demo", context.getSharedPreferences("RADialerSharedPref", Context.MODE_PRIVATE)
                .getString(PlayStoreBroadcastReceiver.INSTALL_CONTENT, null));
    }
}
