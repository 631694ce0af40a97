/*
 * Keeps a local list of calendar instances around the current day and sets alarms for those whose
 * description yields a VoIP address or dial-in string. onStart starts the DAO and the content
 * observer, whose first registration triggers a refresh, then registers the daily refresh receiver
 * and its repeating alarm. Each refresh goes through onChange, which starts an asynchronous
 * instances query. Its callback cancels the old alarms, clears the DAO and stores every row
 * through processEvent, which calls scheduleMeeting and scheduleAlarm. The one registered UI
 * observer is told after each refresh, and onStop undoes what onStart set up.
 */
package com.belneza.RADialer.calendar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.belneza.RADialer.RADialer;
import com.belneza.RADialer.RegisterService;
import com.belneza.RADialer.calendar.dao.MeetingDAO;
import com.belneza.RADialer.calendar.internal.CalendarConstants;
import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CalendarEventManager
{
	private static final String TAG = "CalendarEventManager";

	public static final int MEETING_DAY_TOTAL_COVERAGE = 9;
	public static final int MEETING_DAY_HALF_COVERAGE = 4;

	public static final long MILLIS_PER_MINUTE = 60L * 1000L;
	public static final long MILLIS_PER_DAY = 24L * 60L * MILLIS_PER_MINUTE;

	/**
	 * Token shared by startQuery and cancelOperation, so a new refresh cancels a still pending one
	 * and only the latest query is in flight.
	 */
	private static final int MEETING_QUERY_TOKEN = 1;

	/**
	 * onQueryComplete looks these columns up by name, so their order here does not matter.
	 */
	private static final String[] INSTANCE_PROJECTION = new String[]{
			CalendarConstants.Instances_ID,
			CalendarConstants.Instances_EVENT_ID,
			CalendarConstants.Instances_TITLE,
			CalendarConstants.Instances_DESCRIPTION,
			CalendarConstants.Instances_BEGIN,
			CalendarConstants.Instances_END,
			CalendarConstants.Instances_EVENT_LOCATION,
			CalendarConstants.Instances_STATUS};
	/**
	 * Ascending begin time makes meetings reach the DAO in chronological order.
	 */
	private static String INSTANCE_SORT_ORDER = CalendarConstants.Instances_BEGIN + " ASC";

	/**
	 * The organizer column comes back on every attendee row, so each attendee carries the event's
	 * organizer string.
	 */
	private static String[] ATTENDEE_PROJECTION = new String[]{
			CalendarConstants.Attendees_ROLE,
			CalendarConstants.Attendees_NAME,
			CalendarConstants.Attendees_EMAIL,
			CalendarConstants.Event_ORGANIZER};
	private static String ATTENDEE_SORT_ORDER = CalendarConstants.Attendees_NAME + " ASC";

	/**
	 * The same action is used for the receiver's filter and the alarm's intent; both must match
	 * for the daily refresh to arrive.
	 */
	private static final String DAILY_MEETING_REFRESH_ALARM_INTENT_ACTION =
			"com.belneza.RADialer.Calendar.CalendarDailyRefreshReceiver.ALARM_TRIGGERED";

	/**
	 * Created from the first Context passed to getInstance; contexts passed later are ignored.
	 */
	private static CalendarEventManager theInstance;

	public static synchronized CalendarEventManager getInstance(Context context) {
		if (theInstance == null) {
			theInstance = new CalendarEventManager(context);
		}
		return theInstance;
	}

	private Context mContext;
	/**
	 * Guards receiver registration and the daily alarm so repeated onStart or onStop calls neither
	 * register twice nor unregister a receiver that is not registered.
	 */
	private boolean mStarted;
	private AlarmManager mAlarmMgr;
	private MeetingDAO mDao;
	private CalendarDataObserver mUiObserver;
	private CalendarEventObserver mObserver;
	/**
	 * Kept so setUpDailyRefresh can cancel the exact PendingIntent it set.
	 */
	private PendingIntent mDailyRefreshIntent;
	private AsyncQueryHandler mQueryHandler;

	private CalendarEventManager(Context context) {
		mContext = context;
		mObserver = new CalendarEventObserver(this, context);
		mDao = new MeetingDAO();
		mAlarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		mQueryHandler = new AsyncQueryHandler(context.getContentResolver()) {
			@Override
			protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
				// A null cursor leaves the stored meetings and their alarms as they were.
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						// Reminders count as enabled only for a config value above zero; when
						// disabled, processEvent schedules no alarm of either kind.
						boolean reminderSupported =
								configMgr.getIntValue(configMgr.RAConfigGroupCommon,
										configParams.RA_I_CALENDAR_CONF_REMINDER_SUPPORT, 0L) > 0L;

						int reminderPeriod = 0;
						if (reminderSupported) {
							reminderPeriod = (int) configMgr.getIntValue(configMgr.RAConfigGroupCommon,
									configParams.RA_I_CALENDAR_CONF_REMINDER);
						}
						else {
							AxLog.d(TAG + ".onQueryComplete() - Notification disabled.");
						}

						// Indices are found by name and logged so a missing column, reported as
						// -1, shows up in the log.
						int idx_eventId = cursor.getColumnIndex(CalendarConstants.Attendees_EVENT_ID);
						int idx_title = cursor.getColumnIndex(CalendarConstants.Instances_TITLE);
						int idx_description = cursor.getColumnIndex(CalendarConstants.Instances_DESCRIPTION);
						int idx_startTime = cursor.getColumnIndex(CalendarConstants.Instances_BEGIN);
						int idx_endTime = cursor.getColumnIndex(CalendarConstants.Instances_END);
						int idx_location = cursor.getColumnIndex(CalendarConstants.Instances_EVENT_LOCATION);
						int idx_status = cursor.getColumnIndex(CalendarConstants.Instances_STATUS);

						AxLog.d(TAG + ".onQueryComplete() - List index :  idx_eventId=" + idx_eventId +
								" idx_title=" + idx_title + " idx_description=" + idx_description +
								" idx_startTime=" + idx_startTime + " idx_endTime=" + idx_endTime +
								" idx_location=" + idx_location + " idx_status=" + idx_status);

						//
						// Clear any existing meetings first
						//
						cancelMeetingNotifications();
						// Cancelling must come before clearing, because cancelMeetingNotifications
						// reads the stored meetings to rebuild their PendingIntents; clearing
						// first would leave old alarms armed.
						mDao.clearMeetings();

						do {
							long eventId = cursor.getLong(idx_eventId);
							String title = cursor.getString(idx_title);
							String description = cursor.getString(idx_description);
							long startTime = cursor.getLong(idx_startTime);
							long endTime = cursor.getLong(idx_endTime);
							String location = cursor.getString(idx_location);
							long status = cursor.getLong(idx_status);

							processEvent(reminderSupported, reminderPeriod, eventId, title,
									startTime, endTime, location, status, description);

						} while (cursor.moveToNext());

						// Propagate the UI as the list changed.
						if (mUiObserver != null) {
							mUiObserver.onCalendarEventListChanged();
						}
					}
					else {
						// An empty result still clears the list and notifies the UI, so meetings
						// deleted from the calendar disappear.
						AxLog.d(TAG + ".onQueryComplete() - No meeting instances found !!!");
						cancelMeetingNotifications();
						mDao.clearMeetings();
						if (mUiObserver != null) {
							mUiObserver.onCalendarEventListChanged();
						}
					}

					cursor.close();
				}
			}
		};
	}

	/**
	 * The DAO and observer start on every call; the observer's own flag keeps it registered once,
	 * and only its first registration triggers the initial refresh.
	 */
	public void onStart() {
		mDao.onStart(mContext);
		mObserver.onStart();
		if (!mStarted) {
			IntentFilter intentFilter = new IntentFilter(DAILY_MEETING_REFRESH_ALARM_INTENT_ACTION);
			mContext.registerReceiver(mDailyRefreshReceiver, intentFilter);
			setUpDailyRefresh(true);
			mStarted = true;
		}
	}

	/**
	 * Alarms are cancelled before meetings are cleared for the same reason as in onQueryComplete,
	 * and the DAO is stopped last.
	 */
	public void onStop() {
		mObserver.onStop();
		if (mStarted) {
			mContext.unregisterReceiver(mDailyRefreshReceiver);
			setUpDailyRefresh(false);
			cancelMeetingNotifications();
			mDao.clearMeetings();
			mStarted = false;
		}
		mDao.onStop();
	}

	/**
	 * Only one observer is held; registering another replaces it.
	 */
	public void registerDataObserver(CalendarDataObserver observer) {
		mUiObserver = observer;
	}

	/**
	 * A stale unregister from an older observer does not detach the newer one.
	 */
	public void unregisterDataObserver(CalendarDataObserver observer) {
		if (mUiObserver == observer) {
			mUiObserver = null;
		}
	}

	public MeetingDAO.MeetingCursor retrieveMeetings() {
		return mDao.retrieveMeetings();
	}

	public MeetingDAO.MeetingEvent findMeetingById(long id) {
		return mDao.findMeetingById(id);
	}

	public MeetingDAO.MeetingEvent findMeetingByEventId(long eventId) {
		return mDao.findMeetingByEventId(eventId);
	}

	public MeetingDAO.MeetingCursor findMeetingsByText(String query) {
		return mDao.findMeetingsByText(query);
	}

	/**
	 * Runs a synchronous query on the calling thread, with attendees sorted by name. The display
	 * name falls back to the email when the name is empty, the phone number is always null, and
	 * the role column is passed as the first constructor argument.
	 */
	public List<MeetingDAO.MeetingAttendee> findAttendeesByEventId(long eventId) {
		List<MeetingDAO.MeetingAttendee> attendees = new ArrayList<>(4);

		final ContentResolver cr = mContext.getContentResolver();
		String selection = CalendarConstants.Attendees_EVENT_ID + " = ?";
		Cursor cursor = cr.query(CalendarConstants.Attendees_CONTENT_URI, ATTENDEE_PROJECTION,
				selection, new String[]{String.valueOf(eventId)}, ATTENDEE_SORT_ORDER);

		if (cursor.moveToFirst()) {
			do {
				int status = (int) cursor.getLong(cursor.getColumnIndex(CalendarConstants.Attendees_ROLE));
				String displayName = cursor.getString(cursor.getColumnIndex(CalendarConstants.Attendees_NAME));
				if (TextUtils.isEmpty(displayName)) {
					displayName = cursor.getString(cursor.getColumnIndex(CalendarConstants.Attendees_EMAIL));
				}
				String phoneNumber = null;
				String organizer = cursor.getString(cursor.getColumnIndex(CalendarConstants.Event_ORGANIZER));

				attendees.add(new MeetingDAO.MeetingAttendee(status, displayName, phoneNumber, organizer));

			} while (cursor.moveToNext());
		}
		cursor.close();

		return attendees;
	}

	/**
	 * Only the local record is removed; no alarm is cancelled here.
	 */
	public void onMeetingStart(long meetingId) {
		mDao.removeMeeting(meetingId);
	}

	/**
	 * A null URI, or one whose last segment is not an id, triggers a full refresh; a URI ending in
	 * an event id throws instead.
	 */
	public void onChange(Uri uri) {
		// Cancel if the query is still pending
		mQueryHandler.cancelOperation(MEETING_QUERY_TOKEN);

		String selection = null;
		String[] selectionArgs = null;
		String sortOrder = INSTANCE_SORT_ORDER;

		if (uri != null && ContentUris.parseId(uri) != -1L) {
			throw new UnsupportedOperationException(TAG + ".onChange() - " +
					"Unable to handle specific Calendar event change. Uri= " + uri);
		}

		AxLog.e(TAG + ".onChange() - uri= " + uri);

		long current = System.currentTimeMillis();

		// start is the day start computed for four days before now, and end is nine days later, so
		// the window spans nine days beginning four days back.
		long start = CalendarUtils.getTimeForBeginningOfDay(current - (4L * MILLIS_PER_DAY));
		long end = start + (9L * MILLIS_PER_DAY);

		// start and end go into the instances URI as two appended id segments.
		Uri.Builder builder = CalendarConstants.Instances_CONTENT_URI.buildUpon();
		ContentUris.appendId(builder, start);
		ContentUris.appendId(builder, end);
		Uri queryUri = builder.build();

		// The selection keeps only instances that begin inside [start, end), dropping ones that
		// began earlier but overlap; values are formatted in, so selectionArgs stays null.
		selection = String.format("%d <= %s AND %s < %d",
				start, CalendarConstants.Instances_BEGIN,
				CalendarConstants.Instances_BEGIN, end);
		mQueryHandler.startQuery(MEETING_QUERY_TOKEN, null, queryUri,
				INSTANCE_PROJECTION, selection, selectionArgs, sortOrder);
	}

	/**
	 * AlarmManager.cancel matches intents by action, type, categories and component but not
	 * extras, so rebuilding both intents without the meeting id extra still cancels the start
	 * alarm and the reminder.
	 */
	private void cancelMeetingNotifications() {
		MeetingDAO.MeetingCursor cursor = retrieveMeetings();
		if (cursor == null) {
			AxLog.d(TAG + ".cancelMeetingNotifications() - No notification to cancel");
			return;
		}

		int notificationCount = 0;
		if (cursor.moveToFirst()) {
			do {
				MeetingDAO.MeetingEvent meeting = cursor.getMeeting();

				// Cancel reminder alarm
				Intent intent = new Intent(mContext, MeetingNotificationReceiver.class);
				intent.setAction(MeetingNotificationReceiver.MEETING_ALARM_INTENT_ACTION);
				intent.addCategory("meeting_alarm_meeting_id_category_" + meeting.getId());
				intent.addCategory("meeting_alarm_event_id_category_" + meeting.getEventId());
				intent.setType("meeting_reminder_alarm_intent_type");
				PendingIntent alarmIntent = PendingIntent.getBroadcast(mContext, 0, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				mAlarmMgr.cancel(alarmIntent);

				// Cancel alarm
				intent.setType("meeting_alarm_intent_type");
				alarmIntent = PendingIntent.getBroadcast(mContext, 0, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				mAlarmMgr.cancel(alarmIntent);

				notificationCount++;
			} while (cursor.moveToNext());
		}

		cursor.close();

		// The count is of meetings; each one gets two cancel calls.
		AxLog.d(TAG + ".cancelMeetingNotifications() - Cancelled %d notification(s)", notificationCount);
	}

	/**
	 * Every instance is stored; alarms are set only when insertion returns an id of 0 or more, a
	 * VoIP string exists and reminders are enabled.
	 */
	private void processEvent(boolean reminderSupported, int reminderPeriod, long eventId, String title,
							  long startTime, long endTime, String location, long status, String description) {

		AxLog.d(TAG + ".processEvent() - eventId= " + eventId + ", title= " + title +
				", startTime= " + new Date(startTime) + ", endTime= " + new Date(endTime));

		String voipUrl = extractVoipUrl(description);
		long meetingId = mDao.insertMeeting(eventId, title, startTime, endTime,
				location, status, voipUrl, description);

		if ((meetingId > -1L) && !TextUtils.isEmpty(voipUrl) && reminderSupported) {
			scheduleMeeting(title, reminderPeriod, eventId, meetingId, startTime);
		}

	}

	/**
	 * Example with a 15 minute reminder at 10:00: a 10:20 meeting gets a start alarm at 10:20 and
	 * a reminder at 10:05, and a 10:10 meeting gets only the start alarm, since 10 minus 15 is not
	 * above zero. A meeting that started up to a minute ago still gets its start alarm. Later
	 * meetings are left for the daily refresh.
	 */
	private void scheduleMeeting(String title, int reminderPeriodMins, long eventId,
								 long meetingId, long startTimeMillis) {

		long currentMillis = System.currentTimeMillis();
		long millisUntilStartTime = startTimeMillis - currentMillis;
		long endOfDay = CalendarUtils.getTimeForBeginningOfDay(currentMillis + MILLIS_PER_DAY);
		// The int is widened to long before multiplying, so large periods do not overflow.
		long reminderPeriodMillis = reminderPeriodMins * MILLIS_PER_MINUTE;

		if ((millisUntilStartTime > -MILLIS_PER_MINUTE) &&
				(startTimeMillis < endOfDay + reminderPeriodMillis)) {

			AxLog.d(TAG + ".scheduleMeeting() - eventId= " + eventId + " meetingId= " + meetingId +
					", title= " + title + ", at= " + new Date(startTimeMillis));
			scheduleAlarm("meeting_alarm_intent_type",
					meetingId, eventId, startTimeMillis);

			if (reminderPeriodMins > 0 && (millisUntilStartTime - reminderPeriodMillis > 0)) {
				AxLog.d(TAG + ".scheduleMeeting() reminder - eventId= " + eventId +
						" meetingId= " + meetingId + ", title= " + title + ", at= " +
						new Date(startTimeMillis - reminderPeriodMillis));
				scheduleAlarm("meeting_reminder_alarm_intent_type",
						meetingId, eventId, startTimeMillis - reminderPeriodMillis);
			}

		}
	}

	/**
	 * An alarm's identity comes from its action, type and two id categories, all with request code
	 * 0; FLAG_UPDATE_CURRENT refreshes the extra, and set on an equal PendingIntent replaces the
	 * earlier alarm.
	 */
	private void scheduleAlarm(String type, long meetingId, long eventId, long exactTimeMillis) {
		Intent intent = new Intent(mContext, MeetingNotificationReceiver.class);
		intent.setAction(MeetingNotificationReceiver.MEETING_ALARM_INTENT_ACTION);
		intent.setType(type);
		intent.addCategory("meeting_alarm_meeting_id_category_" + meetingId);
		intent.addCategory("meeting_alarm_event_id_category_" + eventId);
		intent.putExtra(MeetingNotificationReceiver.MEETING_ALARM_MEETING_ID_KEY_NAME, meetingId);
		PendingIntent sender = PendingIntent.getBroadcast(mContext, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mAlarmMgr.set(AlarmManager.RTC_WAKEUP, exactTimeMillis, sender);

	}

	/**
	 * Cancels any previous alarm first so repeated enables do not stack; when enabled, the first
	 * alarm is at the computed next day start and then every 24 hours.
	 */
	private void setUpDailyRefresh(boolean enable) {
		if (mDailyRefreshIntent != null) {
			mAlarmMgr.cancel(mDailyRefreshIntent);
			mDailyRefreshIntent = null;
		}

		if (enable) {
			Intent intent = new Intent(DAILY_MEETING_REFRESH_ALARM_INTENT_ACTION);
			mDailyRefreshIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			long endOfDay = CalendarUtils.getTimeForBeginningOfDay(System.currentTimeMillis() + (1L * MILLIS_PER_DAY));
			mAlarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, endOfDay, MILLIS_PER_DAY, mDailyRefreshIntent);
		}
	}

	/**
	 * Refreshes only when the client is enabled and RegisterService is running; otherwise that
	 * day's tick is skipped.
	 */
	private BroadcastReceiver mDailyRefreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (RADialer.isClientEnabled(context)) {
				RegisterService regService = RegisterService.getService();
				if (regService != null) {
					boolean supportedIntent = DAILY_MEETING_REFRESH_ALARM_INTENT_ACTION.equals(intent.getAction());

					if (supportedIntent) {
						getInstance(context).onChange(null);
					}
				}
			}
		}
	};

	/**
	 * Prefers the VoIP property; otherwise, when the dial-in number and conference id are both
	 * non-empty, it builds "number;id#", for example "5551234;987#". In any other case it returns
	 * the VoIP lookup's result as it is.
	 */
	private static String extractVoipUrl(String eventDescription) {
		String voIPURL = CalendarUtils.getMeetingProperty(CalendarUtils.MeetingEventPropertyType.MeetingEventPropertyTypeVoIP, eventDescription);
		if (TextUtils.isEmpty(voIPURL)) {
			String dialinNumber = CalendarUtils.getMeetingProperty(CalendarUtils.MeetingEventPropertyType.MeetingEventPropertyTypeDialInLocal, eventDescription);
			String confId = CalendarUtils.getMeetingProperty(CalendarUtils.MeetingEventPropertyType.MeetingEventPropertyTypeDialInConfID, eventDescription);

			if (dialinNumber != null && dialinNumber.length() > 0 && confId != null && confId.length() > 0) {
				voIPURL = String.format("%s;%s#", dialinNumber, confId);
			}
		}

		return voIPURL;
	}

	/**
	 * Minimalist interface for monitoring activity to the Events known by this EventManager and is reacting
	 * to relevant events that may impact the UI such as a global refresh.
	 *
	 * @see CalendarEventManager#registerDataObserver(CalendarDataObserver)
	 */
	public interface CalendarDataObserver {

		/**
		 * Called to notify that the events retrieved by CalendarEventManager could have changed
		 * and that a full UI refresh may be needed.
		 */
		void onCalendarEventListChanged();
	}
}
