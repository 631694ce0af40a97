/*
 * Schedules one-shot wake-up alarms keyed by a numeric alarm id and reports each firing to native
 * code together with the thread id given when the alarm was set. setAlarm builds a broadcast
 * PendingIntent aimed at AxAlarmReceiver and records it in alarmMap. On Lollipop and later, a
 * delay above 15 seconds is split into equal steps kept in countDownTimerMap, and the receiver
 * re-arms through decreaseAndContinueCountDownTimerByKey until the count reaches zero. The final
 * firing goes through handleAlarmEvent, which removes the alarmMap entry before calling
 * notifyTimerEvent, so a cancelAlarm after that point only logs.
 */
package com.belneza.RADialer.jni.ax;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

public class AxAlarmManager
{
	//Time in msec
    private class CountDownTimer{
        public long interval; //set time in msec
        /**
         * Number of re-arms still to come after the current step; the receiver re-arms while it is
         * positive and delivers the alarm when it reaches 0.
         */
        public int countDownTimerVal = -1;
    }
    /**
     * Step state exists only for alarm ids whose delay was split; an id missing here is armed and
     * delivered as a single alarm.
     */
    private HashMap<Long, CountDownTimer> countDownTimerMap = new HashMap();

	private static final String TAG = "AxAlarmManager";
	public static final String AX_ALARM_INTENT_ACTION = "com.belneza.RADialer.jni.ax.AxAlarmManager.ALARM_TRIGGERED";
	public static final String AX_ALARM_THREAD_ID_KEY_NAME = "com.belneza.RADialer.jni.ax.AxAlarmManager.ThreadId";
	public static final String AX_ALARM_ID_KEY_NAME = "com.belneza.RADialer.jni.ax.AxAlarmManager.AlarmId";
    private static final String AX_ALARM_INTENT_TYPE_PREFIX = "axalarmid=";
	/**
	 * One entry per armed alarm id; setAlarm replaces it on each re-arm, and it is removed when
	 * the alarm is cancelled or its final firing is handled.
	 */
	private Hashtable< Long, PendingIntent > alarmMap = new Hashtable< Long, PendingIntent >();
    private PowerManager.WakeLock wakeLock;
	private AlarmManager alarmMgr;
	private Context androidContext;

	public AxAlarmManager(Context context)
	{
		this.androidContext = context;
		alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        wakeLock = ((PowerManager) androidContext.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, AxAlarmManager.TAG);
	}
	
	public void initialize()
    {
        initializeJni();
	}


    @Override
	protected void finalize()
    {
		// Cancels every still-armed alarm with the system so none fires after this object is gone,
		// then empties the map.
		Enumeration< PendingIntent > e = alarmMap.elements();
		while (e.hasMoreElements())
        {
			PendingIntent pi = (PendingIntent) e.nextElement();
			alarmMgr.cancel(pi);
		}
		alarmMap.clear();
	}

    public Integer getCountDownTimerValue(Long aid){
        // Returns -10 when the id has no step state, which the receiver treats like a plain alarm
        // and delivers at once.
        return (countDownTimerMap.containsKey(aid))?
                Integer.valueOf(countDownTimerMap.get(aid).countDownTimerVal):
                Integer.valueOf(-10);

    }

    public boolean decreaseAndContinueCountDownTimerByKey(Long aid,long threadId)
    {
        if (countDownTimerMap.containsKey(aid))
        {
            CountDownTimer myCountDownTimer = (CountDownTimer)countDownTimerMap.get(aid);
            // The map holds this same object, so the put below only re-stores it; the decrement
            // has already taken effect.
            myCountDownTimer.countDownTimerVal--;
            countDownTimerMap.put(aid, myCountDownTimer);
            // Because the id is still in countDownTimerMap, setAlarm uses the stored interval
            // rather than any new delay.
            setAlarm(aid, myCountDownTimer.interval, threadId);
            return true;
        }
        return false;// no count-down timer for that key
    }

    public void cancelCountDownTimerByIntent(Long aid,Intent intent){
        if (countDownTimerMap.containsKey(aid))
        {
            countDownTimerMap.remove(aid);
        }
        // Built from the received broadcast with the same request code and flag that setAlarm
        // used, so that it matches the alarm armed for this id.
        PendingIntent sender = PendingIntent.getBroadcast(androidContext, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        alarmMgr.cancel(sender);
    }

    public void cancelCountDownTimerByPendingIntent(Long aid, PendingIntent pIntent){
        if (countDownTimerMap.containsKey(aid))
        {
            countDownTimerMap.remove(aid);
        }
        alarmMgr.cancel(pIntent);
    }

    public void setAlarm(long alarmId, long timeMillis, long threadId)
    {
        Long aId = new Long(alarmId);
		Intent intent = new Intent(androidContext, AxAlarmReceiver.class);
		intent.setAction(AxAlarmManager.AX_ALARM_INTENT_ACTION);
        // Extras are not compared when the system matches PendingIntents, so this per-id type is
        // what keeps two alarm ids from sharing, and overwriting, one PendingIntent under request
        // code 0.
        intent.setType(AxAlarmManager.AX_ALARM_INTENT_TYPE_PREFIX + Long.toString(alarmId));
		intent.putExtra(AxAlarmManager.AX_ALARM_ID_KEY_NAME, aId);
		intent.putExtra(AxAlarmManager.AX_ALARM_THREAD_ID_KEY_NAME, threadId);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(androidContext, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        alarmMap.put(aId,pendingIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            long CountDownInterval = timeMillis;
            // Step state is created only on the first call for an id; later re-arms reuse the
            // stored interval whatever timeMillis is.
            if(!countDownTimerMap.containsKey(aId)){
                //Time > 15 sec
                if (timeMillis > 15000L) {
                    int countDownTime = 1;
                    // Doubles the step count until one step is at most 15000 ms. Example: 60000 ms
                    // gives 2 steps of 30000, then 4 steps of 15000, which stops;
                    // countDownTimerVal becomes 3, so the first firing plus three re-arms add up
                    // to 60000. Integer division drops remainders, so 45001 ms gives four steps of
                    // 11250 ms.
                    do {
                        countDownTime = countDownTime * 2;
                        CountDownInterval = timeMillis / countDownTime;
                    }while (CountDownInterval > 15000L);
                    CountDownTimer myCountDownTimer = new CountDownTimer();
                    myCountDownTimer.countDownTimerVal = countDownTime -1;
                    myCountDownTimer.interval = CountDownInterval;
                    countDownTimerMap.put(aId, myCountDownTimer);
                }
            }else{
                CountDownTimer myCountDownTimer = countDownTimerMap.get(aId);
                CountDownInterval = myCountDownTimer.interval;
            }

            // A delay of 15000 ms or less has no step state and is armed whole, since
            // CountDownInterval still equals timeMillis.
            alarmMgr.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + CountDownInterval, pendingIntent);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			alarmMgr.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeMillis, pendingIntent);
		}
		else
		{
			alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeMillis, pendingIntent);
		}
	}

	public void cancelAlarm(long alarmId)
	{
        Long aId = new Long(alarmId);
		PendingIntent pi = (PendingIntent)alarmMap.remove(aId);
		if (pi != null)
		{
            // Also drops any step state, so a running re-arm cycle for this id stops.
            cancelCountDownTimerByPendingIntent(aId, pi);
        } else {
			Log.d(TAG, "cancelAlarm() - alarmId (" + alarmId + ") not found");
		}
	}

    /**
     * Acquire a wake lock
     *
     * @param timeout
     *            Duration of the lock in ms. Use 0 for no timeout
     */
    private void acquireWakeLock(long timeout)
    {
        // A zero or negative timeout holds the lock until releaseWakeLock is called.
        if (timeout <= 0)
        {
            wakeLock.acquire();
        }
        else
        {
            wakeLock.acquire(timeout);
        }
    }

    /**
     * Release the wake lock
     * @return True if the wakelock was released, false if it was not held.
     */
    public boolean releaseWakeLock()
    {
        boolean isReleased = false;
        // WakeLock.release can throw when the lock is not held, so it is released only after this
        // check.
        if (wakeLock.isHeld())
        {
            wakeLock.release();
            isReleased = true;
        }
        return isReleased;
    }

    void handleAlarmEvent(long alarmId, long threadId)
    {
    	Long aId = new Long(alarmId);
		// Zero is the default the receiver reads when an extra is missing, so a zero id or thread
		// id marks a broadcast that did not come from setAlarm; it is logged and dropped.
		if ((alarmId == 0) || (threadId == 0))
        {
    		Log.e(TAG, "handleAlarmEvent() - Discarding unknown alarm (either invalid alarm or thread ID)");
            if ( alarmMap.containsKey(aId))
            {
            	Log.e(TAG, "handleAlarmEvent() - Why does alarmId= " + alarmId + " have a PendingIntent??");
            }
        }
        else
        {
        	// Removing before notifying turns a second delivery for the same id into a logged
        	// stray instead of a duplicate native notification.
        	PendingIntent pi = (PendingIntent)alarmMap.remove(aId);
        	if (pi == null)
        	{
        		Log.e(TAG, "handleAlarmEvent() - Discarding stray alarmId= " + alarmId + " with no associated PendingIntent");
        	}
        	else
        	{
        		notifyTimerEvent(alarmId, threadId);
        	}
        }
	}
	private native void initializeJni();
    private native void notifyTimerEvent(long alarmId, long threadId);
}
