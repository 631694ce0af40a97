/*
 * Receives the alarm broadcasts that AxAlarmManager arms and drives its step countdown. Nothing
 * happens unless the client is enabled, the register service and its alarm manager exist, and the
 * action matches. A positive remaining count re-arms the next step, while zero or a negative value
 * leads to handleAlarmEvent.
 */
package com.belneza.RADialer.jni.ax;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belneza.RADialer.RADialer;
import com.belneza.RADialer.RegisterService;

public class AxAlarmReceiver extends BroadcastReceiver
{
    private static final String TAG = "AxAlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (RADialer.isClientEnabled(context)){
            RegisterService regService = RegisterService.getService();
            if (regService != null) {
                AxAlarmManager aAlarmManager = regService.getAlarmManager();

                if (aAlarmManager != null) {
                    boolean supportedIntent = AxAlarmManager.AX_ALARM_INTENT_ACTION.equals(intent.getAction());

                    if (supportedIntent) {
                        // Missing extras read as 0, which handleAlarmEvent discards.
                        long alarmId = intent.getLongExtra(AxAlarmManager.AX_ALARM_ID_KEY_NAME, 0);
                        long threadId = intent.getLongExtra(AxAlarmManager.AX_ALARM_THREAD_ID_KEY_NAME, 0);
                        Long aId = new Long(alarmId);
                        Integer countDownTimerVal = aAlarmManager.getCountDownTimerValue(aId);
                        if (countDownTimerVal > 0) {
                            aAlarmManager.decreaseAndContinueCountDownTimerByKey(aId, threadId);
                        } else if (countDownTimerVal <= 0) {

                            // Zero means the last step just fired, so its step state and alarm are
                            // cleared first; a negative value, such as -10 for an alarm without
                            // steps, goes straight to delivery.
                            if (countDownTimerVal == 0) {
                                aAlarmManager.cancelCountDownTimerByIntent(aId,intent);
                            }
                            // Only delivery is guarded; an exception there is logged so the
                            // broadcast still completes.
                            try {
                                aAlarmManager.handleAlarmEvent(alarmId, threadId);
                            } catch (Exception e) {
                                Log.e(TAG, "onReceive() - Failed to handle supported alarm. Exception= " + e);
                            }
                        }
                    }
                }
            }
        }
    }
}
