/*
 * Handles alarm and time broadcasts: after loading native libraries it dispatches on the intent
 * action, either restarting the IM history clean-up alarm through CleanIMHistoryManager or turning
 * DnD off through DnDManager. Time-changed and time-tick actions are only logged, and any other
 * action is ignored.
 */
package com.belneza.RADialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belneza.RADialer.jni.ax.AxLog;

/** A listener to receive Alarm's callbacks */
public class AlarmListener extends BroadcastReceiver{

	/**
	 * Clean the IM and History data
	 */
	public static final String CLEAR_IM_HISTORY_ACTION = "com.belneza.RADialer.ui.Settings.CLEAR_IM_HISTORY";
	public static final String DND_TURN_OFF_ACTION = "com.belneza.RADialer.ui.Settings.DND_TURN_OFF";
	/**
     * This method will be executed on receiving the broadcast
     */
    @Override
    public void onReceive(Context context, Intent intent) {

    	String intentAction = intent.getAction();
        // Loaded before any branch runs, ahead of every manager and AxLog call below.
        RADialer.loadLibs(context);

    	if (intentAction.equals(CLEAR_IM_HISTORY_ACTION)) {
    		CleanIMHistoryManager.getInstance(context).startAlarm(false);
    	} 
        else if (intentAction.equals(AlarmListener.DND_TURN_OFF_ACTION)) {
            AxLog.d(2,
                    "AlarmListener.onReiceiver: receive a Broascast to turn off DnD \n");
            DnDManager.getInstance(context).turnOffDnD();
        }
        else if (Intent.ACTION_TIME_CHANGED.equals(intentAction)) {
            AxLog.d(2, "AlarmListener.onReiceiver: receive a Broascast ACTION_TIME_CHANGED\n");
       
        } else if (Intent.ACTION_TIME_TICK.equals(intentAction)) {
            AxLog.d(2, "AlarmListener.onReiceiver: receive a Broascast ACTION_TIME_TICK\n");
        
        }
        
    }
}
