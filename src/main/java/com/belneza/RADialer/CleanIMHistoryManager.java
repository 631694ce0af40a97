package com.belneza.RADialer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.belneza.RADialer.IMDatabase.IMDatabase;
import com.belneza.RADialer.jni.ax.AxLog;

import java.util.Calendar;

/**
 * Keeps the IM history within the retention that configParams.RA_I_IM_HISTORY sets. Each run
 * cleans the store and arms the next run for the coming midnight, when AlarmListener gets
 * CLEAR_IM_HISTORY_ACTION.
 */
public class CleanIMHistoryManager {

	private static CleanIMHistoryManager sInstance;

	private final Context mContext;

	private CleanIMHistoryManager(Context context) {
		mContext = context;
	}

	public static synchronized CleanIMHistoryManager getInstance(Context context) {
		if (sInstance == null) {
			Context appContext = context.getApplicationContext();
			sInstance = new CleanIMHistoryManager(appContext != null ? appContext : context);
		}
		return sInstance;
	}

	/**
	 * First run, when the service starts: the retention counts back from now.
	 */
	public void startAlarm() {
		startAlarm(true);
	}

	/**
	 * Cleans in the background and arms the next alarm. The midnight run passes false, so the
	 * retention counts back from the start of the day.
	 */
	public void startAlarm(boolean isClearFromCurrentTime) {
		IMDatabase.getInstance().clearHistoryAsync(isClearFromCurrentTime);

		Calendar next = Calendar.getInstance();
		next.add(Calendar.DAY_OF_MONTH, 1);
		next.set(Calendar.HOUR_OF_DAY, 0);
		next.set(Calendar.MINUTE, 0);
		next.set(Calendar.SECOND, 0);
		next.set(Calendar.MILLISECOND, 0);

		Intent intent = new Intent(mContext, AlarmListener.class);
		intent.setAction(AlarmListener.CLEAR_IM_HISTORY_ACTION);
		// The same request code and action replace the alarm set by an earlier run.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), pendingIntent);
		AxLog.d("CleanIMHistoryManager.startAlarm(): Next IM history clean-up at %s\n", next.getTime().toString());
	}
}
