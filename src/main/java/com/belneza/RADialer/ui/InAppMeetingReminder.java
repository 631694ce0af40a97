package com.belneza.RADialer.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.belneza.RADialer.R;
import com.belneza.RADialer.RADActivity;
import com.belneza.RADialer.calendar.CalendarEventManager;
import com.belneza.RADialer.calendar.CalendarUtils;
import com.belneza.RADialer.calendar.dao.MeetingDAO;
import com.belneza.RADialer.util.NewRelicHelpers;

/**
 * The meeting reminder RegisterService opens while the app is in front: the meeting's title and
 * time with Join and Dismiss. Extras: "MeetingObject" (the meeting id) and
 * "AdvancedMeetingReminder" (true for the reminder ahead of the start, false at the start).
 */
public class InAppMeetingReminder extends RADActivity implements DialogInterface.OnClickListener,
		DialogInterface.OnDismissListener {

	private MeetingDAO.MeetingEvent mMeeting;
	private AlertDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		long meetingId = getIntent().getLongExtra("MeetingObject", -1L);
		if (meetingId != -1L) {
			mMeeting = CalendarEventManager.getInstance(getApplicationContext()).findMeetingById(meetingId);
		}
		// A meeting removed since the alarm was set has nothing to show.
		if (mMeeting == null) {
			finish();
			return;
		}
		boolean advanced = getIntent().getBooleanExtra("AdvancedMeetingReminder", false);
		mDialog = new AlertDialog.Builder(this)
				.setTitle(mMeeting.getTitle())
				.setMessage(getString(advanced ? R.string.meeting_reminder_soon : R.string.meeting_reminder_now,
						mMeeting.getFormattedTime()))
				.setPositiveButton(R.string.lay_join, this)
				.setNegativeButton(R.string.alert_dialog_dismiss, this)
				.create();
		// Back, a button or onDestroy all end here, so the activity never stays without its dialog.
		mDialog.setOnDismissListener(this);
		mDialog.show();
	}

	@Override
	protected void onDestroy() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			String voipUrl = mMeeting.getVoipUrl();
			NewRelicHelpers.recordCallAttemptFromMeetingReminder(voipUrl);
			CalendarUtils.joinMeeting(this, voipUrl, false);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		finish();
	}
}
