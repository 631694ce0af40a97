package com.belneza.RADialer.sms;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.belneza.RADialer.PresenceUIEngine;
import com.belneza.RADialer.RADialerApp;
import com.belneza.RADialer.abc.AbcSettings;
import com.belneza.RADialer.abc.AbcTicket;
import com.belneza.RADialer.abc.AbcTicketNotAvailableException;
import com.belneza.RADialer.abc.AbcUtils;
import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The business SMS client: registers this phone with the SMS server once it is registered with
 * the mobility router, keeps the phone number settings and the message history (stored in the IM
 * database through SmsHistory) in step with the server, handles the server's push notifications
 * and sends messages. The server is found through the ABC bootstrapper and every request carries
 * the active ABC ticket. The work runs under the class lock, so a push never interleaves with the
 * registration. A push only marks what must be fetched again (the "refresh pending" flags, which
 * PushNotificationHandlerService also sets while the client is disabled); the fetch clears them.
 */
public final class SmsClientUtils {

    public interface DoneObserver {
        void done();
        void failed(String errorMessage);
    }

    // The Google project that the SMS server sends its pushes from (its number is not in the sources).
    private static final String GCM_SENDER_ID = "0";

    // PresenceUIEngine.PeIMListener change types.
    private static final int IM_MESSAGE_ADDED = 2;
    private static final int IM_ALL_SESSIONS_RESET = 7;

    /**
     * Registers with the SMS server on a worker thread: phone number settings, this device's push
     * registration, then the messages missed meanwhile. The observer is called on that thread.
     */
    public static void beginInitializeSms(final Activity activity, final DoneObserver observer) {
        final Context context = (activity != null) ? activity.getApplicationContext() : RADialerApp.theApp;
        new Thread("SmsInitialize") {
            @Override
            public void run() {
                try {
                    SmsSettings.setSmsSettingsRefreshPending(context, true);
                    SmsSettings.setSmsHistoryRefreshPending(context, true);
                    update(context, true);
                    notifyUpdatedSessions();
                    observer.done();
                } catch (RuntimeException e) {
                    AxLog.w("SmsClientUtils.beginInitializeSms(): Failed. e=%s\n", e.toString());
                    observer.failed(e.getMessage() != null ? e.getMessage() : e.toString());
                }
            }
        }.start();
    }

    /**
     * Sends a text through the SMS server and stores the message it echoes (still pending) in the
     * history. The request runs on the caller's thread. A failure throws RuntimeException with a
     * text for the user.
     */
    public static synchronized void sendMessage(Context context, String phoneNumber, String text) {
        AbcTicket ticket = getTicket();
        String baseUrl = AbcUtils.getSmsServerBaseUrl(context);
        JSONArray sent = SmsServerUtils.sendMessage(phoneNumber, text, SmsSettings.getPhoneNumberId(context), baseUrl, ticket);
        SmsHistory.getInstance().updateHistory(toMessages(sent));
        notifyUpdatedSessions();
    }

    public static synchronized void processNotificationsLostNotification(Context context) {
        SmsSettings.setSmsSettingsRefreshPending(context, true);
        SmsSettings.setSmsHistoryRefreshPending(context, true);
        update(context, false);
        notifyUpdatedSessions();
    }

    /**
     * The failed messages are fetched again: the server's copy carries the failure text.
     */
    public static synchronized void processSendFailedNotification(Context context, String sentIds, String failedIds,
                                                                  String errorMessage) {
        AxLog.w("SmsClientUtils.processSendFailedNotification(): sentIds=%s failedIds=%s errorMessage='%s'\n",
                sentIds, failedIds, errorMessage);
        markSent(context, sentIds);
        SmsSettings.setSmsHistoryRefreshPending(context, true);
        update(context, false);
        notifyUpdatedSessions();
    }

    public static synchronized void processMessagesSentNotification(Context context, String ids) {
        markSent(context, ids);
        update(context, false);
        notifyUpdatedSessions();
    }

    /**
     * Declares the RemoteException that PushNotificationHandlerService catches for a UI it could
     * not reach; nothing here throws it, the UI is told through a main-thread post.
     */
    public static synchronized void processMessagesReceivedNotification(Context context) throws RemoteException {
        SmsSettings.setSmsHistoryRefreshPending(context, true);
        update(context, false);
        notifyUpdatedSessions();
    }

    public static synchronized void processSettingsChangedNotification(Context context) {
        SmsSettings.setSmsSettingsRefreshPending(context, true);
        update(context, false);
    }

    /**
     * The server keeps no history for this user any more: the local copy goes too.
     */
    public static synchronized void processHistoryPreventedNotification(Context context) {
        SmsHistory.getInstance().clearMessages();
        SmsSettings.storeLastUpdateId(context, -1);
        SmsSettings.setSmsSettingsRefreshPending(context, true);
        update(context, false);
        notifyImObservers(IM_ALL_SESSIONS_RESET, Collections.singleton(-1L));
    }

    /**
     * Runs the pending refreshes, and registers this device when asked to.
     */
    private static synchronized void update(Context context, boolean registerDevice) {
        if (!SmsSettings.getSmsEnabledLocally(context)) {
            throw new IllegalStateException("SMS is turned off on this phone.");
        }
        String registrationId = SmsSettings.getGcmRegistrationId(context);
        if (registerDevice && registrationId.isEmpty()) {
            try {
                registrationId = GoogleCloudMessaging.getInstance(context).register(GCM_SENDER_ID);
            } catch (IOException e) {
                throw new IllegalStateException("This phone has no push registration.", e);
            }
            SmsSettings.storeGcmRegistrationId(context, registrationId);
        }
        useConfiguredBootstrapper(context);
        AbcTicket ticket = getTicket();
        String baseUrl = AbcUtils.getSmsServerBaseUrl(context);

        if (SmsSettings.getSmsSettingsRefreshPending(context)) {
            refreshSettings(context, baseUrl, ticket);
        }
        if (registerDevice) {
            if (!SmsSettings.getSmsEnabledOnServer(context)) {
                throw new IllegalStateException("SMS is not enabled for this user on the SMS server.");
            }
            long deviceId = SmsServerUtils.registerAndroidDevice(registrationId, SmsSettings.getPhoneNumberId(context), baseUrl, ticket);
            SmsSettings.storeSmsDeviceId(context, deviceId);
        }
        if (SmsSettings.getSmsEnabledOnServer(context) && SmsSettings.getSmsHistoryRefreshPending(context)) {
            refreshHistory(context, baseUrl, ticket);
        }
    }

    /**
     * Provisioning puts the bootstrapper in the configuration; a new one may hand out another SMS
     * server, so the known one is forgotten.
     */
    private static void useConfiguredBootstrapper(Context context) {
        String address = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_BOOTSTRAPSERVER_ADDRESS);
        if (!TextUtils.isEmpty(address) && !address.equals(AbcSettings.getBootstrapperAddress(context))) {
            AbcSettings.storeBootstrapperAddress(context, address);
            SmsSettings.storeSmsServerAddress(context, "");
        }
    }

    private static AbcTicket getTicket() {
        AbcUtils.ensureAuthenticated();
        AbcTicket ticket = AbcUtils.getActiveTicket();
        if (ticket == null || ticket.isExpired()) {
            throw new AbcTicketNotAvailableException();
        }
        return ticket;
    }

    /**
     * Keeps the number already in use while the server still lists it, otherwise takes the first.
     */
    private static void refreshSettings(Context context, String baseUrl, AbcTicket ticket) {
        JSONArray numbers = SmsServerUtils.retrievePhoneNumbers(baseUrl, ticket);
        long currentId = SmsSettings.getPhoneNumberId(context);
        JSONObject chosen = null;
        for (int i = 0; i < numbers.length(); i++) {
            JSONObject number = numbers.optJSONObject(i);
            if (number != null && (chosen == null || number.optLong("id") == currentId)) {
                chosen = number;
            }
        }
        if (chosen == null) {
            SmsSettings.clearPhoneNumber(context);
        } else {
            if (chosen.optLong("id") != currentId) {
                // Another number: its history starts from the beginning.
                SmsSettings.storeLastUpdateId(context, -1);
            }
            SmsSettings.storePhoneNumber(context, chosen.optString("phone_number"), chosen.optLong("id"),
                    chosen.optBoolean("sms_enabled"), chosen.optBoolean("international_allowed"));
        }
        SmsSettings.setSmsSettingsRefreshPending(context, false);
    }

    private static void refreshHistory(Context context, String baseUrl, AbcTicket ticket) {
        long lastUpdateId = SmsSettings.getLastUpdateId(context);
        ArrayList<SmsMessage> messages = toMessages(SmsServerUtils.getMessagesUpdatedAfter(
                SmsSettings.getPhoneNumberId(context), lastUpdateId, 0, baseUrl, ticket));
        for (SmsMessage message : messages) {
            lastUpdateId = Math.max(lastUpdateId, message.getLastUpdateId());
        }
        SmsHistory.getInstance().updateHistory(messages);
        SmsSettings.storeLastUpdateId(context, lastUpdateId);
        SmsSettings.setSmsHistoryRefreshPending(context, false);
    }

    /**
     * Ids we do not have yet mean the history must be fetched first.
     */
    private static void markSent(Context context, String ids) {
        if (!SmsHistory.getInstance().processMessagesSentNotification(parseIds(ids))) {
            SmsSettings.setSmsHistoryRefreshPending(context, true);
        }
    }

    /**
     * "12,13" (brackets and spaces are skipped).
     */
    private static long[] parseIds(String ids) {
        ArrayList<Long> list = new ArrayList<>();
        for (String id : (ids != null ? ids : "").split("[^0-9]+")) {
            if (!id.isEmpty()) {
                list.add(Long.parseLong(id));
            }
        }
        long[] result = new long[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.get(i);
        }
        return result;
    }

    private static ArrayList<SmsMessage> toMessages(JSONArray array) {
        ArrayList<SmsMessage> messages = new ArrayList<>();
        try {
            for (int i = 0; i < array.length(); i++) {
                messages.add(new SmsMessage(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return messages;
    }

    private static void notifyUpdatedSessions() {
        notifyImObservers(IM_MESSAGE_ADDED, SmsHistory.getInstance().grabUpdatedImDbSessions());
    }

    /**
     * Tells the open message lists and chats, on the main thread.
     */
    private static void notifyImObservers(final int changeType, final Collection<Long> sessionDbIds) {
        if (sessionDbIds.isEmpty()) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (long sessionDbId : sessionDbIds) {
                    PresenceUIEngine.getInstance().notifyIMDataChanged(changeType, sessionDbId);
                }
            }
        });
    }
}
