/*
 * Broadcast receiver that, on each broadcast it receives, loads the native libraries, switches
 * logging to internal storage with changeLogLocation(true) and flushes the log, writing a log line
 * before and after the switch.
 */
package com.belneza.RADialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belneza.RADialer.jni.ax.AxUtils;

public class SdCardEjectListener extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        RADialer.loadLibs(context);
        AxUtils.safeLog(Log.INFO, 1, "SdCardEjectListener.onReceive(): SD Card about to be ejected. Changing log location to internal storage.\n");
        AxUtils.changeLogLocation(true);
        AxUtils.safeLog(Log.INFO, 1, "SdCardEjectListener.onReceive(): Completed. Log location is now internal storage.\n");
        AxUtils.safeFlushLog();
    }
}
