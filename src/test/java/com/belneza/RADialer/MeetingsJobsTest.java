/*
 * Robolectric tests of calendar meetings from the events in the phone's calendar up to a dialled
 * call. A test writes events into the calendar provider, launches the app, and waits for
 * CalendarEventManager to load them on a worker thread and set AlarmManager alarms for each
 * meeting's start and reminder. The test then fires those alarms by hand and checks the reminder
 * dialog, the notification, the Today list, the detail screen and global search. Most tests end by
 * comparing the number the engine dialled with the dial-in text. After each test the manager
 * singleton is cleared, so every test loads meetings afresh.
 */
package com.belneza.RADialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.TwoStatePreference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.belneza.RADialer.calendar.CalendarEventManager;
import com.belneza.RADialer.calendar.MeetingNotificationReceiver;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;
import com.belneza.RADialer.ui.InAppMeetingReminder;
import com.belneza.RADialer.ui.mainscreen.CalendarEventDetailScreen;
import com.belneza.RADialer.ui.mainscreen.MeetingsScreen;
import com.belneza.RADialer.ui.mainscreen.SettingsCalendarScreen;
import com.belneza.RADialer.ui.mainscreen.SettingsPreferenceScreen;
import com.belneza.RADialer.ui.mainscreen.SettingsScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import stubs.engine.Engine;
import stubs.host.AppHost;
import stubs.phone.CalendarProvider;

/** Calendar meetings, their reminders and one-tap join. */
@RunWith(RobolectricTestRunner.class)
public class MeetingsJobsTest {

    /**
     * The app turns these two lines into one dial string: "555-1000" and "4242" become
     * "5551000;4242#", with the dash dropped, the code after ';' and a closing '#'.
     */
    private static final String DIAL_IN = "Local dial in: 555-1000\nParticipant code: 4242\n";
    /**
     * One minute in milliseconds; event and alarm times are written as now + n * MIN.
     */
    private static final long MIN = 60_000L;

    private RADialer main;

    @After
    public void stop() throws Exception {
        AppHost.stopStandIns();
        // The manager is a singleton of the process; each test is a new one.
        java.lang.reflect.Field instance = CalendarEventManager.class.getDeclaredField("theInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The provisioned app started with the phone's calendar as it is, settings as a new install has them. */
    private void start() throws Exception {
        AppHost.startStandIns(true);
        main = (RADialer) AppHost.launch();
    }

    /** As start() with an empty calendar, reminders set to minutes. */
    private void start(int minutes) throws Exception {
        // The empty calendar is installed before launch so the app sees it from the start. The
        // reminder minutes are set after launch and apply to the loads that follow, such as the
        // one turnRemindersOn() starts.
        CalendarProvider.install();
        start();
        configMgr.setIntValue(configMgr.RAConfigGroupCommon, configParams.RA_I_CALENDAR_CONF_REMINDER, minutes);
    }

    /** Menu, Settings, Preferences, Calendar: the user turns meeting reminders on. */
    private SettingsCalendarScreen turnRemindersOn() {
        // Follows the same path a user takes: the Settings screen, then its preferences, then the
        // calendar section.
        SettingsPreferenceScreen prefs = (SettingsPreferenceScreen) SettingsJobsTest.tap(
                (SettingsScreen) openSection(R.string.title_screen_settings), "preference_setting_screen");
        SettingsCalendarScreen calendar = (SettingsCalendarScreen) SettingsJobsTest.tap(prefs, "advanced_settings_calendar_key");
        ((TwoStatePreference) calendar.findPreference("advanced_settings_calendar_reminder_enabled")).setChecked(true);
        return calendar;
    }

    /** Taps the menu's row titled title; returns the page shown. */
    private android.support.v4.app.Fragment openSection(int title) {
        main.getSlidingMenu().showMenu();
        // Idles after opening the menu so its list is laid out before the row is tapped by its
        // localized title.
        AppHost.idle();
        HelpJobsTest.tapRow((ListView) main.findViewById(R.id.primary_stack_list), main.getString(title));
        return NetworkJobsTest.current();
    }

    /** Lets the calendar query run on its worker thread and hand back its result. */
    private int meetingsLoaded(int expected) throws Exception {
        int n = -1;
        // The query runs on a real worker thread that the virtual clock does not drive, so this
        // sleeps for real: 1500 rounds of 20 ms, about 30 s. Each round idles the main looper so
        // results posted back are handled. It returns the last count, or -1 when there is no
        // cursor, so a timeout shows up as a mismatch in the caller's assert.
        for (int i = 0; i < 1500 && n != expected; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            android.database.Cursor c = CalendarEventManager.getInstance(main).retrieveMeetings();
            n = c == null ? -1 : c.getCount();
            if (c != null) c.close();
        }
        return n;
    }

    /** The meeting alarms set, as "type@time". */
    private List<String> alarms() {
        List<String> out = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : alarmManager().getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            // Keeps only meeting alarms. Their type tells a reminder from a start alarm, and
            // triggerAtTime is an absolute time, so it can be compared with begin - 5 * MIN.
            if (MeetingNotificationReceiver.MEETING_ALARM_INTENT_ACTION.equals(i.getAction())) {
                out.add(i.getType() + "@" + a.triggerAtTime);
            }
        }
        return out;
    }

    private ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    /** Fires the alarm of that type or action, as the alarm clock does at its time. */
    private void fire(String type) throws Exception {
        for (ShadowAlarmManager.ScheduledAlarm a : alarmManager().getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            // Matching on type or on action lets the daily refresh alarm, which is known by its
            // action, be fired too. Only the first match is sent; when nothing matches, the test
            // fails and lists the alarms that are set.
            if (type.equals(i.getType()) || type.equals(i.getAction())) {
                a.operation.send();
                AppHost.idle();
                return;
            }
        }
        throw new AssertionError("no alarm " + type + " in " + alarms());
    }

    // The reminder comes the 5 minutes ahead that the settings show for a new install.
    @Test
    public void reminderBeforeTheMeetingJoinsItWithOneTap() throws Exception {
        // Starting 30 minutes ahead leaves the 5-minute reminder 25 minutes in the future, so it
        // is still scheduled.
        long begin = System.currentTimeMillis() + 30 * MIN;
        CalendarProvider.install();
        CalendarProvider.addEvent("Budget review", "Agenda\n" + DIAL_IN, begin, begin + 60 * MIN, "Room 4", "boss@x.com");
        start();
        turnRemindersOn();
        assertEquals(1, meetingsLoaded(1));
        assertTrue(alarms().toString(), alarms().contains("meeting_reminder_alarm_intent_type@" + (begin - 5 * MIN)));
        assertTrue(alarms().contains("meeting_alarm_intent_type@" + begin));

        fire(MeetingNotificationReceiver.MEETING_REMINDER_ALARM_INTENT_TYPE);
        Activity reminder = AppHost.foreground(main);
        assertTrue(reminder instanceof InAppMeetingReminder);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Budget review", shadowOf(dialog).getTitle().toString());
        // The dialog's positive button joins the meeting, which dials the string parsed from
        // DIAL_IN.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals("5551000;4242#", Engine.calls().getParty(0));
    }

    @Test
    public void reminderInTheBackgroundOpensTheMeetingWhoseJoinButtonDials() throws Exception {
        start(15);
        long now = System.currentTimeMillis();
        // Added first, so its event id (1) differs from its meeting id (2: meetings go by start).
        CalendarProvider.addEvent("Planning", "Local dial in: 5552000\nParticipant code: 77", now + 5 * 60 * MIN,
                now + 6 * 60 * MIN, "Room 9", "carol@x.com");
        long soon = now + 30 * MIN;
        CalendarProvider.addEvent("Budget review", DIAL_IN, soon, soon + 60 * MIN, "Room 4", "boss@x.com");
        turnRemindersOn();
        assertEquals(2, meetingsLoaded(2));
        // Pausing puts the app in the background, where the start alarm shows a notification
        // rather than an in-app reminder.
        main.onPause();
        fire(MeetingNotificationReceiver.MEETING_ALARM_INTENT_TYPE);
        Notification n = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification("MeetingAlarm", 5);
        // The title confirms that the alarm which fired belongs to Budget review.
        assertEquals("Budget review", shadowOf(n).getContentTitle().toString());

        // Replays the tap: the PendingIntent starts an activity, and its intent is passed to the
        // running RADialer through onNewIntent and onResume.
        n.contentIntent.send();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        main.onNewIntent(open);
        main.onResume();
        AppHost.idle();
        CalendarEventDetailScreen detail = (CalendarEventDetailScreen) NetworkJobsTest.current();
        List<String> shown = AppHost.visibleTexts(detail.getView());
        // If the event and meeting ids were mixed up, the detail screen would show Planning, whose
        // location appears as ROOM 9.
        assertTrue(shown.toString(), shown.contains("ROOM 4"));
        assertFalse(shown.contains("ROOM 9"));
        detail.getView().findViewById(R.id.meeting_detail_summary_join_button).performClick();
        AppHost.idle();
        assertEquals("5551000;4242#", Engine.calls().getParty(0));
    }

    @Test
    public void alarmsGoOnlyToDialInMeetingsAndRemindersOnlyWhileAheadAndTurnedOn() throws Exception {
        // With 15-minute reminders, the stand-up's reminder (now - 5 min) is already past. Budget
        // review's reminder is at now + 45 min.
        start(15);
        long now = System.currentTimeMillis();
        long soon = now + 10 * MIN;
        long later = now + 60 * MIN;
        CalendarProvider.addEvent("Stand-up", DIAL_IN, soon, soon + 15 * MIN, "Room 1", "boss@x.com");
        CalendarProvider.addEvent("Lunch", "No number here", now + 30 * MIN, now + 90 * MIN, "Cafe", "bob@x.com");
        CalendarProvider.addEvent("Budget review", DIAL_IN, later, later + 60 * MIN, "Room 4", "boss@x.com");
        SettingsCalendarScreen calendar = turnRemindersOn();
        assertEquals(3, meetingsLoaded(3));
        // The stand-up's reminder time has passed, so it keeps only its start alarm; lunch has no dial-in.
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("meeting_alarm_intent_type@" + soon,
                "meeting_alarm_intent_type@" + later, "meeting_reminder_alarm_intent_type@" + (later - 15 * MIN))),
                new java.util.HashSet<>(alarms()));

        ((TwoStatePreference) calendar.findPreference("advanced_settings_calendar_reminder_enabled")).setChecked(false);
        AppHost.idle();
        assertTrue(alarms().toString(), alarms().isEmpty());
    }

    // From the start, with no setting touched: Today lists the meetings, a new one after a refresh;
    // a Join button dials, a tap opens the meeting.
    @Test
    public void todayListsTheMeetingsJoinsOneAndOpensIt() throws Exception {
        long soon = System.currentTimeMillis() + 30 * MIN;
        CalendarProvider.install();
        CalendarProvider.addEvent("Budget review", DIAL_IN, soon, soon + 60 * MIN, "Room 4", "boss@x.com");
        start();
        // No reminder setting is touched here, yet Today still lists the meetings.
        MeetingsScreen today = (MeetingsScreen) openSection(R.string.tab_bar_title_today);
        ListView list = (ListView) today.getView().findViewById(android.R.id.list);
        VoicemailJobsTest.waitFor(() -> AppHost.visibleTexts(list).contains("Budget review"));
        assertTrue(AppHost.visibleTexts(list).toString(), AppHost.visibleTexts(list).contains("ROOM 4"));
        // Added after launch, Planning appears only once the daily refresh alarm has fired and the
        // calendar has been read again.
        CalendarProvider.addEvent("Planning", "Agenda", soon + 60 * MIN, soon + 90 * MIN, "Room 9", "carol@x.com");
        fire("com.belneza.RADialer.Calendar.CalendarDailyRefreshReceiver.ALARM_TRIGGERED");
        VoicemailJobsTest.waitFor(() -> AppHost.visibleTexts(list).contains("Planning"));
        assertTrue(AppHost.visibleTexts(list).contains("ROOM 9"));
        // Row 1 is Budget review's row, as the dialled number and the ROOM 4 detail confirm;
        // Planning has no dial-in.
        list.getChildAt(1).findViewById(R.id.meeting_list_entry_join_button).performClick();
        AppHost.idle();
        assertEquals("5551000;4242#", Engine.calls().getParty(0));
        shadowOf(list).performItemClick(1);
        CalendarEventDetailScreen detail = (CalendarEventDetailScreen) NetworkJobsTest.current();
        assertTrue(AppHost.visibleTexts(detail.getView()).contains("ROOM 4"));
    }

    // The last meeting, deleted in the phone's calendar, leaves Today and its alarms at the next refresh.
    @Test
    public void deletedLastMeetingLeavesTodayAndItsAlarms() throws Exception {
        long soon = System.currentTimeMillis() + 30 * MIN;
        CalendarProvider.install();
        long id = CalendarProvider.addEvent("Budget review", DIAL_IN, soon, soon + 60 * MIN, "Room 4", "boss@x.com");
        start();
        turnRemindersOn();
        assertEquals(1, meetingsLoaded(1));
        assertTrue(alarms().toString(), alarms().contains("meeting_alarm_intent_type@" + soon));
        MeetingsScreen today = (MeetingsScreen) openSection(R.string.tab_bar_title_today);
        ListView list = (ListView) today.getView().findViewById(android.R.id.list);
        VoicemailJobsTest.waitFor(() -> AppHost.visibleTexts(list).contains("Budget review"));
        // The event is removed from the calendar only; the app learns of it at the refresh that
        // follows.
        CalendarProvider.deleteEvent(id);
        fire("com.belneza.RADialer.Calendar.CalendarDailyRefreshReceiver.ALARM_TRIGGERED");
        VoicemailJobsTest.waitFor(() -> !AppHost.visibleTexts(list).contains("Budget review"));
        assertFalse(AppHost.visibleTexts(list).contains("Budget review"));
        assertTrue(alarms().toString(), alarms().isEmpty());
    }

    // Meetings are in the global search from the start; one without dial-in offers no Join.
    @Test
    public void globalSearchFindsMeetingsAndOffersJoinOnlyWithDialIn() throws Exception {
        long soon = System.currentTimeMillis() + 30 * MIN;
        CalendarProvider.install();
        CalendarProvider.addEvent("Budget review", DIAL_IN, soon, soon + 60 * MIN, "Room 4", "boss@x.com");
        CalendarProvider.addEvent("Budget lunch", "No number here", soon + 60 * MIN, soon + 90 * MIN, "Cafe", "bob@x.com");
        start();
        ContactsJobsTest.openGlobalSearch(main);
        ((EditText) main.findViewById(R.id.global_search_cell_text_view)).setText("budget");
        ListView results = (ListView) main.findViewById(R.id.all_search_list_view);
        // "budget" matches both titles. The test waits for the later one so that both rows have
        // been shown before it counts the Join labels.
        VoicemailJobsTest.waitFor(() -> AppHost.visibleTexts(results).contains("Budget lunch"));
        List<String> shown = AppHost.visibleTexts(results);
        assertTrue(shown.toString(), shown.contains("Budget review"));
        // Exactly one Join label means Budget lunch, which has no dial-in number, offers none.
        assertEquals(1, java.util.Collections.frequency(shown, main.getString(R.string.lay_join)));
    }
}
