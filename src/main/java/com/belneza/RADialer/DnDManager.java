/*
 * Keeps the SIP do-not-disturb setting in the call-control configuration. For timed modes it also
 * schedules a wake-up alarm that broadcasts a turn-off action to AlarmListener when the period
 * ends. One instance from getInstance holds the AlarmManager, a PendingIntent built once, and the
 * mode label strings. Three config values move together: the on flag, the enabled mode and the
 * stop time in epoch milliseconds as a string. turnOffDnD, turnOnDndAlways and turnOnDnDWithMode
 * each write all three and refresh IconBar. After registration or a clock change,
 * startAlarmAtRegisteredState and processTimeChanged read the values back, but only when dnDStatus
 * reports support and registration.
 */
package com.belneza.RADialer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.jni.ax.AxUtils;
import com.belneza.RADialer.jni.callcontrol.CcApi;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;

import java.util.Calendar;

public class DnDManager {

	public final static int DND_UNSUPPORTED = 0;
	public final static int DND_SUPPORTED = 1;
	/**
	 * Shares the value 1 with DND_SUPPORTED, and DND_OFF shares 0 with DND_UNSUPPORTED. Modes 0 to
	 * 6 are also indexes into the dnd_levels array used by dndString.
	 */
	public final static int DND_ALWAYS_ON = 1;
	public final static int DND_OFF = 0;
	public final static int DND_FIFTEEN_MINUTES = 2;
	public final static int DND_THIRTY_MINUTES = 3;
	public final static int DND_ONE_HOUR = 4;
	public final static int DND_TWO_HOURS = 5;
	public final static int DND_FOUR_HOURS = 6;
	public final static int DND_DEFAULT_VALUE = DND_OFF;
	/**
	 * Evaluates to 7, the number of modes from DND_OFF through DND_FOUR_HOURS.
	 */
	public final static int DND_NUMBER_MODE = DND_FOUR_HOURS + 1;
	static private DnDManager  manager       = null;
	private String[]           mDnDStringArr = null;
	private Context            context;
	private   AlarmManager    alarmMgr    = null;
	/**
	 * Every set and cancel reuses this one PendingIntent, so setting a new alarm replaces any
	 * pending one.
	 */
	private   PendingIntent   pendingIntent;

	private DnDManager(Context context){
	
		this.context = context;
		// The field starts null, so the constructor always builds the manager and the
		// PendingIntent.
		if (alarmMgr == null) {
			alarmMgr = (AlarmManager) context
				    	.getSystemService( Context.ALARM_SERVICE );
			Intent intent = new Intent( context, AlarmListener.class );
			intent.setAction("com.belneza.RADialer.ui.Settings.DND_TURN_OFF");
			pendingIntent = PendingIntent.getBroadcast(context, 0, intent , PendingIntent.FLAG_UPDATE_CURRENT );
	   	}
		mDnDStringArr = context.getResources().getStringArray(R.array.dnd_levels);
	}

	/**
	 * Only class creator has to call this, exactly one time
	 * 
	 * @param context
	 * @return null does not returned
	 */
	static public DnDManager getInstance(Context context) {

		// it has to be called exactly one time,
		if (manager == null) { 
			// Only the first call creates the instance and keeps its context; later calls return
			// the same object and ignore their argument.
			manager = new DnDManager(context);
		}
		return manager;
	}
	
	/**
	 * Start AlarmManager
	 */
	public void startAlarm() {
		// Passing DND_OFF turns DnD off and cancels any alarm; it schedules nothing.
		startAlarm(DnDManager.DND_OFF);
	}
	


	/**
	 * Restores the alarm for a timed mode from the stored stop time, without changing that stop
	 * time.
	 */
	public void startAlarmAtRegisteredState(){
		boolean bDND = false;
		// Call Library to get DnD mode
		if (dnDStatus())
		{
			bDND = (int) configMgr.getIntValue( configMgr.RAConfigGroupCallControl,configParams.RA_I_CC_SIP_DND) > 0;			
			
			if (bDND)
			{
				int dnDMode = (int) configMgr.getIntValue( configMgr.RAConfigGroupCallControl,configParams.RA_I_CC_SIP_DND_ENABLED_MODE);
				//out-of-range DnD mode falls back to the default value
				if (dnDMode < DnDManager.DND_OFF && dnDMode > DnDManager.DND_FOUR_HOURS){
					dnDMode	= DnDManager.DND_DEFAULT_VALUE;
				}
				
				switch (dnDMode) {
				case DND_OFF:
					turnOffDnD();
					break;
				case DND_ALWAYS_ON:
					turnOnDndAlways();
					break;
				default:
					try{
						// The string is the epoch-millisecond stop time written by
						// turnOnDnDWithMode. The empty string written when DnD is off, or any
						// non-numeric value, throws NumberFormatException, and DnD is turned off.
						String str = configMgr.getStringValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_SIP_DND_DISABLED_TIME);
						long now = System.currentTimeMillis();
						long stopTime = Long.parseLong(str);
						// Both times are floored to whole minutes, so the alarm lands a whole
						// number of minutes ahead. For example, now 125,000 ms is minute 2 and a
						// stop time of 725,000 ms is minute 12, so the alarm is set 10 minutes
						// from now.
						now /= 60000;
						stopTime /= 60000;
						// A stop time at or before the current minute means the period is over, so
						// DnD is turned off instead.
						if (stopTime > now)
						{
				    		Calendar calendar = Calendar.getInstance();
				    		calendar.add( Calendar.MINUTE, (int) (stopTime - now) );
							
				    		// stopAlarm nulls the manager, so it may need fetching again.
				    		if (alarmMgr == null) {
								alarmMgr = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );

						   	}
							AxLog.d("DNDManager.startAlarmAtRegisteredState() at= "+calendar.getTimeInMillis());
							alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
						}
						else {
							this.turnOffDnD();
						}
					}
					catch(NumberFormatException e){
						this.turnOffDnD();
					}
				}
			}
		}
		
	
	}
	/**
	 * Start AlarmManager andinitializes DnD API and fill with values.
	 * 
	 * @param dnDMode
	 *            (now: DND_OFF = 0; DND_ALWAYS_ON = 1; DND_FIFTEEN_MINUTES =
	 *            2; DND_THIRTY_MINUTES = 3; DND_ONE_HOUR = 4; DND_TWO_HOURS =
	 *            5; DND_FOUR_HOURS = 6;)
	 */
	public void startAlarm(int dnDMode) {
		// Timed modes store a new stop time measured from now, so calling this again restarts the
		// full period.
		if (dnDMode == DnDManager.DND_OFF) {
			turnOffDnD();
		} else if (dnDMode == DnDManager.DND_ALWAYS_ON) {
			turnOnDndAlways();
		} else {
    		Calendar calendar = Calendar.getInstance();
    		
			switch (dnDMode) {
			case DND_FIFTEEN_MINUTES:
				// Each case advances the calendar by the same length getTimeFrom gives that mode.
				// The alarm time and the stored stop time therefore differ only by the time
				// between the two clock reads.
				calendar.add( Calendar.MINUTE , 15);
				turnOnDnDWithMode(DnDManager.DND_FIFTEEN_MINUTES);
				break;
			case DND_THIRTY_MINUTES:
				calendar.add( Calendar.MINUTE , 30);
				turnOnDnDWithMode(DnDManager.DND_THIRTY_MINUTES);
				break;
			case DND_ONE_HOUR:
				calendar.add( Calendar.HOUR, 1);
				turnOnDnDWithMode(DnDManager.DND_ONE_HOUR);
				break;
			case DND_TWO_HOURS:
				calendar.add( Calendar.HOUR, 2);
				turnOnDnDWithMode(DnDManager.DND_TWO_HOURS);
				break;
			case DND_FOUR_HOURS:
				calendar.add( Calendar.HOUR, 4);
				turnOnDnDWithMode(DnDManager.DND_FOUR_HOURS);
				break;
			default:
				break;
			}
			
			if (alarmMgr == null) {
				alarmMgr = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );

		   	}
			AxLog.d("DNDManager.startAlarm() at= "+calendar.getTimeInMillis());
			// RTC_WAKEUP fires at wall-clock time even when the device sleeps, sending the
			// DND_TURN_OFF broadcast to AlarmListener.
			alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
		}
	}

	/**
	 * Turn Off DnD Stop AlarmManager Turn off DnD API
	 */
	public void turnOffDnD() {
		// Clears the flag and mode to 0 and empties the stop time, then cancels any pending alarm.
		configMgr.setIntValue( configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_SIP_DND,0);
		configMgr.setIntValue( configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_SIP_DND_ENABLED_MODE,0);
		configMgr.setStringValue(configMgr.RAConfigGroupCallControl,configParams.RA_S_SIP_DND_DISABLED_TIME, "");
		IconBar.refreshDnD();
		stopAlarm();
	}

	/**
	 * Turn on DnD always, Turn On DnD API
	 */
	public void turnOnDndAlways() {
		// ALWAYS_ON is stored as both the flag and the mode; with no stop time, any alarm is
		// cancelled.
		configMgr.setIntValue( configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_SIP_DND,DnDManager.DND_ALWAYS_ON);
		configMgr.setIntValue( configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_SIP_DND_ENABLED_MODE,DnDManager.DND_ALWAYS_ON);
		configMgr.setStringValue(configMgr.RAConfigGroupCallControl,configParams.RA_S_SIP_DND_DISABLED_TIME, "");	
		IconBar.refreshDnD();
		stopAlarm();
	}
	
	/**
	 * Process Time changed
	 */
	public void processTimeChanged(){
		
		if (dnDStatus())
		{
			// Timed modes go through startAlarm, which computes a new stop time from the changed
			// clock. The full duration starts again instead of keeping the old stop time.
			int val = (int) configMgr.getIntValue( configMgr.RAConfigGroupCallControl,configParams.RA_I_CC_SIP_DND);
			boolean bDND = val > 0;
			
			if (bDND)
			{
				int dnDMode = (int) configMgr.getIntValue( configMgr.RAConfigGroupCallControl,configParams.RA_I_CC_SIP_DND_ENABLED_MODE);
				//out-of-range DnD mode falls back to the default value
				if( dnDMode < DnDManager.DND_OFF && dnDMode  > DnDManager.DND_FOUR_HOURS){
					dnDMode	= DnDManager.DND_DEFAULT_VALUE;
				}
				switch (dnDMode) {
				case DND_OFF:
					turnOffDnD();
					break;
				case DND_ALWAYS_ON:
					turnOnDndAlways(); 
					break;
				default:
					AxUtils.axLog(8, 2,"Date/Time changed. DnD is restarted\n");
					startAlarm(dnDMode);
					break;
				}
			}
		}
	}
	
	
	/**
	 * Turn On DnD API One source Turn On DnD API
	 * 
	 * @param mode
	 *            (now: DND_OFF = 0; DND_ALWAYS_ON = 1; DND_FIFTEEN_MINUTES =
	 *            2; DND_THIRTY_MINUTES = 3; DND_ONE_HOUR = 4; DND_TWO_HOURS =
	 *            5; DND_FOUR_HOURS = 6;)
	 */
	protected void turnOnDnDWithMode(int mode) {
		// For example, DND_ONE_HOUR gives 3,600 s, so the stop time is now plus 3,600,000 ms.
		long sec = getTimeFrom(mode);
		long now = System.currentTimeMillis();
		long stopTime = now + sec * 1000;
	
		configMgr.setIntValue(configMgr.RAConfigGroupCallControl,configParams.RA_I_CC_SIP_DND, DnDManager.DND_ALWAYS_ON);
		configMgr.setIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_SIP_DND_ENABLED_MODE, mode);
		// Stored as a decimal string of milliseconds, which startAlarmAtRegisteredState parses
		// back with Long.parseLong.
		configMgr.setStringValue(configMgr.RAConfigGroupCallControl,configParams.RA_S_SIP_DND_DISABLED_TIME, String.format("%s", stopTime));
		
		IconBar.refreshDnD();
	}
	

	/**
	 * 
	 * @param mode
	 * @return long value of seconds according to selected DND_mode
	 */
	protected long getTimeFrom(int mode) {
		long second = 0;
		
		// DND_OFF, DND_ALWAYS_ON and unknown modes fall to default and return 0.
		switch (mode) {
		case DND_FIFTEEN_MINUTES:
			second = 15 * 60;
			break;
		case DND_THIRTY_MINUTES:
			second = 30 * 60;
			break;
		case DND_ONE_HOUR:
			second = 60 * 60;
			break;
		case DND_TWO_HOURS:
			second = 120 * 60;
			break;
		case DND_FOUR_HOURS:
			second = 240 * 60;

			break;
		default:
			break;
		}

		return second;
	}

	/**
	 * Stop AlarmManager and set it on null
	 */
	public void stopAlarm() {
		AxUtils.axLog(8, 2,"DnDManager.stopAlarm(): be fired by user change DnD mode(DND_OFF/DND_ALWAYS_ON) or by AlarmManager.\n");
		// Cancels with the shared PendingIntent, then drops the manager; the start methods fetch
		// it again. A second call finds null and only logs.
		if (alarmMgr != null) {
			alarmMgr.cancel(pendingIntent);
			alarmMgr = null;
		}

	}



	/**
	 * It asks DnD API which mode is active.
	 * 
	 * @return one of the states
	 */
	public int getCurrentMode() {
		boolean bDND = false;
		int mode = DND_OFF;
		// A flag of 0 reports DND_OFF whatever mode is stored. With the flag set, a stored mode
		// outside 0 to 6 is reported as DND_ALWAYS_ON; for example, 9 becomes 1.
		int val = (int) configMgr.getIntValue( configMgr.RAConfigGroupCallControl,configParams.RA_I_CC_SIP_DND);
		bDND = val > 0;
		
		if (bDND)
		{
			mode = (int) configMgr.getIntValue( configMgr.RAConfigGroupCallControl,configParams.RA_I_CC_SIP_DND_ENABLED_MODE);
			Log.d("DnDManager", "getCurrentMode(): mode=" + mode);
			if( mode < DnDManager.DND_OFF || mode   > DnDManager.DND_FOUR_HOURS ){
				mode = DnDManager.DND_ALWAYS_ON;
			}
		}
		return mode;
	}

	
	/**
	 * Return string from the resource according to dnD mode value
	 * 
	 * @param mode in Integer
	 * @return String
	 */
	public String dndString(int mode) {
		String str = null;
		
		// Out-of-range modes get the DND_OFF label, and the resource array needs at least seven
		// entries for indexes 0 to 6.
		if( mode >= DND_OFF && mode <= DND_FOUR_HOURS )
			str = mDnDStringArr[mode];
		else
			str = mDnDStringArr[DND_OFF];
	
		return str;
	}
	
	/**
	 * Returns true only when CcApi exists and reports registered, the native libraries are loaded,
	 * and the config's DnD-supported value is above 0. If the libraries are not loaded, support
	 * stays false.
	 */
	public boolean dnDStatus(){
		boolean smrConnectionAvailable=false;
		CcApi ccApi = CcApi.getInstance();
		if(null != ccApi){	
			
			if(ccApi.isRegistered())
				smrConnectionAvailable=true;
			else 
				smrConnectionAvailable=false;	
		}
		else
			smrConnectionAvailable=false;
		
		boolean bDNDSupported 	= false;
		boolean bRet  			= true;
		
		if( RADialer.isLibsLoaded())
		{
			bDNDSupported = (int) configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_DND_SUPPORTED) > 0;
		}
		
		if( !bDNDSupported || !smrConnectionAvailable)
		{
			bRet = false;
		}
		
		return bRet;
	}

}
