/*
 * Handles meeting alarm broadcasts and passes each one to the running RegisterService's
 * onMeetingStart along with a reminder flag. An intent is acted on only when the client is
 * enabled, the service exists, the action matches and a meeting ID extra is present.
 */
package com.belneza.RADialer.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belneza.RADialer.RADialer;
import com.belneza.RADialer.RegisterService;

public class MeetingNotificationReceiver extends BroadcastReceiver {
	public final static String MEETING_REMINDER_ALARM_INTENT_TYPE = "meeting_reminder_alarm_intent_type";

	public static final String MEETING_ALARM_INTENT_TYPE = "meeting_alarm_intent_type";
	public static final String MEETING_ALARM_INTENT_ACTION = MeetingNotificationReceiver.class.getName() + ".ALARM_TRIGGERED";

	public static final String MEETING_ALARM_MEETING_ID_CATEGORY = "meeting_alarm_meeting_id_category_";
	public static final String MEETING_ALARM_EVENT_ID_CATEGORY = "meeting_alarm_event_id_category_";

	public static final String MEETING_ALARM_MEETING_ID_KEY_NAME = MeetingNotificationReceiver.class.getName() + ".MeetingId";

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean isEnabled = RADialer.isClientEnabled(context);
		if (isEnabled) {
			RegisterService regService = RegisterService.getService();
			if (regService != null) {
				String action = intent.getAction();
				boolean supportedIntent = MEETING_ALARM_INTENT_ACTION.equals(action);

				if (supportedIntent) {
					// -1 is the default when the extra is missing, so such intents are ignored.
					long meetingId = intent.getLongExtra(MeetingNotificationReceiver.MEETING_ALARM_MEETING_ID_KEY_NAME, -1);
					if (meetingId != -1) {
						// The intent's type tells a reminder from a start alarm. Alarm intents
						// must set a type, since getType() is dereferenced directly.
						boolean isReminder = intent.getType().equals(MeetingNotificationReceiver.MEETING_REMINDER_ALARM_INTENT_TYPE);
						regService.onMeetingStart(isReminder, meetingId);
					}
				}
			}
		}
	}
}
