/*
 * Routes Google Cloud Messaging intents along one of two paths. When the client is disabled, the
 * static handler only marks the SMS settings or SMS history as needing a refresh in SmsSettings,
 * chosen by the notification code. Otherwise the service unwraps the original GCM intent, logs
 * delivery timing, and hands each notification code to a matching SmsClientUtils method. Both
 * paths skip intents with empty extras and treat "deleted" messages as possible lost
 * notifications. Every exit from onHandleIntent, whether it succeeds or fails, passes the wrapper
 * intent to GcmBroadcastReceiver.completeWakefulIntent.
 */
package com.belneza.RADialer;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.sms.SmsClientUtils;
import com.belneza.RADialer.sms.SmsSettings;

/**
 * This service is responsible for processing Google Cloud Messaging events.
 */
public class PushNotificationHandlerService extends IntentService {

    /**
     * The name given to IntentService is used for its worker thread.
     */
    public PushNotificationHandlerService() {
        super("PushNotificationHandlerService");
    }

    /**
     * Handles push notification intents received while the client is disabled.
     *
     * @param context Context.
     * @param intent  Intent
     */
    public static void handleIntentWhenClientIsDisabled(Context context, Intent intent) {
        // Records pending-refresh flags instead of processing the message. Any exception,
        // including one from a null extras Bundle, is logged and skips the completion log.
        try {
            Bundle extras = intent.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
            String messageType = gcm.getMessageType(intent);

            if (!extras.isEmpty()) {                // has effect of unparcelling Bundle
                // Received intent when client is disabled, can only process GCM server notifications.
                if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                    // SMS Server has not delivered one or more GCM messages within a reasonable amount
                    // of time and is notifying all clients that we may have missed some notifications.

                    AxLog.w(
                            "PushNotificationHandlerService.handleIntentWhenClientIsDisabled(): Push notifications were deleted on the Google Cloud Messaging server.\n");
                    // A deleted-messages event may have dropped any kind of notification, so both
                    // the settings flag and the history flag are set.
                    SmsSettings.setSmsSettingsRefreshPending(context, true);
                    SmsSettings.setSmsHistoryRefreshPending(context, true);
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                    // The SMS Server sent a push notification to this client.
                    String notificationCode = extras.getString("message");
                    AxLog.d("PushNotificationHandlerService.handleIntentWhenClientIsDisabled(): notificationCode=%s\n", notificationCode);
                    // The three SMS-traffic codes (send_sms_failed, sms_sent, new_sms) map to a
                    // history refresh, and the two settings codes map to a settings refresh.
                    if ("send_sms_failed".equals(notificationCode)) {
                        SmsSettings.setSmsHistoryRefreshPending(context, true);
                    } else if ("sms_sent".equals(notificationCode)) {
                        SmsSettings.setSmsHistoryRefreshPending(context, true);
                    } else if ("new_sms".equals(notificationCode)) {
                        SmsSettings.setSmsHistoryRefreshPending(context, true);
                    } else if ("settings_changed".equals(notificationCode)) {
                        SmsSettings.setSmsSettingsRefreshPending(context, true);
                    } else if ("history_prevented".equals(notificationCode)) {
                        SmsSettings.setSmsSettingsRefreshPending(context, true);
                    } else {
                        // An unknown code sets no flag; it is only logged.
                        AxLog.w(
                                "PushNotificationHandlerService.handleIntentWhenClientIsDisabled(): Unrecognized message notification code. 'message'='%s'\n",
                                notificationCode);
                    }
                }
            }
        } catch (Exception e) {
            // Returning here means the "Completed" line below is never logged, so a missing
            // completion entry marks a failed call.
            AxLog.exception(e);
            return;
        }

        // The time is elapsedRealtime (milliseconds since boot), unlike the wall-clock time logged
        // at the end of onHandleIntent.
        AxLog.i("PushNotificationHandlerService.handleIntentWhenClientIsDisabled(): Completed. time=%d\n", SystemClock.elapsedRealtime());
    }

    @Override
    protected void onHandleIntent(Intent argIntent) {
        try {
            // The GCM intent travels wrapped inside argIntent under "original-intent". Only
            // argIntent is passed back to completeWakefulIntent.
            Intent intent = argIntent.getParcelableExtra("original-intent");
            Bundle extras = intent.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            String messageType = gcm.getMessageType(intent);

            if (!extras.isEmpty()) {        // has effect of unparcelling Bundle
                if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                    // SMS Server has not delivered one or more GCM messages within a reasonable amount
                    // of time and is notifying all clients that we may have missed some notifications.
                    SmsClientUtils.processNotificationsLostNotification(getApplicationContext());
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                    // The SMS Server sent a push notification to this client.
                    String notificationCode = extras.getString("message");
                    // push_received_at is stored as a long, and getLong yields 0 if it is absent.
                    // The other three values arrive as strings, and Long.valueOf throws
                    // NumberFormatException on a missing or non-numeric value, which sends control
                    // to the generic catch with no dispatch.
                    long pushReceivedAt = extras.getLong("push_received_at");
                    long messageId = Long.valueOf(extras.getString("push_message_id"));
                    long pushSentAt = Long.valueOf(extras.getString("push_sent_at"));
                    long sendDelay = Long.valueOf(extras.getString("push_send_delay"));
                    // A sentAt of 0 is treated as unknown, so transmitDelay becomes 0. For
                    // example, receivedAt=1500, sentAt=1200 and sendDelay=50 give
                    // transmitDelay=300 and totalDelay=350 ms.
                    long transmitDelay = pushSentAt == 0 ? 0 : (pushReceivedAt - pushSentAt);
                    long totalDelay = transmitDelay + sendDelay;
                    AxLog.i("PushNotificationHandlerService.onHandleIntent(): Received push notification from SMS server." +
                                    " notificationCode=%s delay=%dms transmitDelay=%d sendDelay=%d messageId=%d receivedAt=%d sentAt=%d\n",
                            notificationCode,
                            totalDelay,
                            transmitDelay,
                            sendDelay,
                            messageId,
                            pushReceivedAt,
                            pushSentAt);
                    // The id lists and error text are passed on as raw strings; this method does
                    // not parse or validate them.
                    if ("send_sms_failed".equals(notificationCode)) {
                        SmsClientUtils.processSendFailedNotification(getApplicationContext(),
                                extras.getString("sent_ids"),
                                extras.getString("failed_ids"),
                                extras.getString("error_message"));
                    } else if ("sms_sent".equals(notificationCode)) {
                        SmsClientUtils.processMessagesSentNotification(getApplicationContext(),
                                extras.getString("ids"));
                    } else if ("new_sms".equals(notificationCode)) {
                        SmsClientUtils.processMessagesReceivedNotification(getApplicationContext());
                    } else if ("settings_changed".equals(notificationCode)) {
                        SmsClientUtils.processSettingsChangedNotification(getApplicationContext());
                    } else if ("history_prevented".equals(notificationCode)) {
                        SmsClientUtils.processHistoryPreventedNotification(getApplicationContext());
                    } else {
                        AxLog.w(
                                "PushNotificationHandlerService.onHandleIntent(): Unrecognized message notification code. 'message'='%s'\n",
                                notificationCode);
                    }
                }
            }

        } catch (RemoteException e) {
            // A RemoteException is not treated as fatal: control falls through to the completion
            // log and the wakeful-intent release below.
            e.printStackTrace();
            AxLog.w("PushNotificationHandlerService.onHandleIntent(): Failed to connect to the UI to show the new SMS.\n");
        } catch (Exception e) {
            AxLog.exception("Exception when processing push notification.", e);
            // Releasing here, before the early return, keeps a failed notification from leaving
            // the receiver's wake lock held.
            GcmBroadcastReceiver.completeWakefulIntent(argIntent);
            return;
        }

        AxLog.i("PushNotificationHandlerService.onHandleIntent(): Completed PushNotificationHandlerService. time=%d\n", System.currentTimeMillis());
        GcmBroadcastReceiver.completeWakefulIntent(argIntent);
    }
}
