/*
 * Starts RegisterService after the device boots, but only when the client is enabled, the
 * autostart_onreboot preference (default true) is set and RADialer reports the client as
 * provisioned.
 */
package com.belneza.RADialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.belneza.RADialer.jni.ax.AxLog;

/** Start Ra Service dialer on boot-up. */
public class BootCompletedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	    if(RADialer.isClientEnabled(context)) {
	        boolean autostart = PreferenceManager.getDefaultSharedPreferences(
                    context).getBoolean("autostart_onreboot", true);
	        Log.d("BootCompletedReceiver", "BootCompletedReceiver.onReceive(): autostart=" + autostart);

	        // Libraries are loaded before the provisioning check and the AxLog call that follow.
	        RADialer.loadLibs(context);
	        if(autostart && RADialer.isProvisioned()) {
	            AxLog.i("BootCompletedReceiver.onReceive(): Starting the service.\n");
	            context.startService(new Intent(context, RegisterService.class));
	        }
	    }
	}
}
