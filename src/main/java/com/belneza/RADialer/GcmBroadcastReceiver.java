package com.belneza.RADialer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.belneza.RADialer.jni.ax.AxLog;

/**
 * Receives push messages and passes them to PushNotificationHandlerService while holding a wake
 * lock.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    public static final String EXTRA_ORIGINAL_INTENT = "original-intent";

    @Override
    public void onReceive(Context context, Intent intent) {
        long lReceivedAt;
        
        // Taken before libraries load or services start, so it marks arrival rather than
        // processing.
        lReceivedAt = System.currentTimeMillis();

        // If the client is not running. Start it
        if (RegisterService.getService() == null) {

            // Load libs if they are not loaded
            RADialer.loadLibs(context);

            // If the client is disabled. Set the result code and return
            if (!RADialer.isClientEnabled(context)) {
                AxLog.i("GcmBroadcastReceiver.onReceive(): Client is disabled. Processing this notification silently.\n");
                // With the client disabled, RegisterService is not started and no wake lock is
                // taken.
                PushNotificationHandlerService.handleIntentWhenClientIsDisabled(context, intent);
                setResultCode(Activity.RESULT_OK);
                return;
            }

            // Start the service
            AxLog.i("GcmBroadcastReceiver.onReceive(): Starting the service.\n");
            context.startService(new Intent(context, RegisterService.class));
        }

        // Added before wrapping, so the handler finds it inside EXTRA_ORIGINAL_INTENT.
        intent.putExtra("push_received_at", lReceivedAt);
        
        // Start the service, keeping the device awake while it is launching.
	    Intent poIntent = new Intent(context, PushNotificationHandlerService.class);
        poIntent.putExtra(EXTRA_ORIGINAL_INTENT, intent);
        AxLog.i("GcmBroadcastReceiver.onReceive(): Starting PushNotificationHandlerService. time=" + SystemClock.elapsedRealtime() + "\n");
	    // The started service has to release the wake lock through completeWakefulIntent.
	    startWakefulService(context, poIntent);
        setResultCode(Activity.RESULT_OK);
    }
}
