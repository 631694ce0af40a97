/*
 * Bridges the call-control layer and the Android screens. Events from that layer arrive as Handler
 * messages, and their what code picks a branch in handleMessage. That branch updates the shared
 * CallControlUIState, the icon bar, notifications and dialogs, then calls the registered listener
 * vectors. User actions such as makeCall, answer, endCall, transfer and the video requests flow
 * back through CcApi, usually after a local placeholder state is written into m_uiState.
 * Foreground status follows onActivityResume and onActivityPause with a 750 ms grace message, and
 * early messages are copied and replayed by handlePendingMessages.
 */
package com.belneza.RADialer;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belneza.RADialer.cas.CasManager;
import com.belneza.RADialer.dialog.DialogManager;
import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.jni.ax.AxUtils;
import com.belneza.RADialer.jni.callcontrol.CcApi;
import com.belneza.RADialer.jni.commmgr.ComManager;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;
import com.belneza.RADialer.jni.transmgr.DirectoryUserEntry;
import com.belneza.RADialer.sms.SmsClientUtils;
import com.belneza.RADialer.ui.IMRingtone;
import com.belneza.RADialer.ui.ReverseDialNotificationManager;
import com.belneza.RADialer.ui.TroubleShootingSetting;
import com.belneza.RADialer.ui.mainscreen.AllContactsScreen;
import com.belneza.RADialer.ui.mainscreen.ChatScreen;
import com.belneza.RADialer.ui.mainscreen.DetailContactScreen;
import com.belneza.RADialer.ui.mainscreen.InCallScreen;
import com.belneza.RADialer.ui.mainscreen.SettingsTroubleshootingScreen;
import com.belneza.RADialer.ui.mainscreen.VideoScreen;
import com.belneza.RADialer.ui.mainscreen.VoiceMailScreen;
import com.belneza.RADialer.ui.slidingmenu.framework.PageChangeAware;
import com.belneza.RADialer.ui.slidingmenu.framework.RADialerScreenAbstract;
import com.belneza.RADialer.ui.slidingmenu.framework.ScreenEntry;
import com.belneza.RADialer.ui.slidingmenu.framework.ScreenManager;
import com.belneza.RADialer.util.NewRelicHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.webrtc.voiceengine.AudioDeviceAndroid;

/** The UI engine for all screens. */
public class RADialerUIEngine extends Handler implements SensorEventListener, ComManager.ConnectionStausListener {
    private static final String TAG = "RADialerUIEngine";
    /**
     * Shared by addDefaultNotification for both notify and startForeground, so the posted
     * notification and the foreground-service notification are one entry, which removeNotification
     * clears.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * Distance limit used by onSensorChanged: a reading at or above it, or at or above the
     * sensor's maximum range, counts as not near.
     */
    private static final float PROXIMITY_THRESHOLD = 8.0f;

    /**
     * Set as the action on the voicemail notification intent; VOICEMAIL_TAG and
     * VOICEMAIL_NOTIFICATION_ID are the pair that handleMessage cancels when the waiting indicator
     * turns off.
     */
    public static final String VOICEMAIL_NOTIFICATION = "VoiceMail_Notification";
    public static final int VOICEMAIL_NOTIFICATION_ID = 10;
    public static final String VOICEMAIL_TAG = "VoiceMail";

    /**
     * Used both as the intent action and as the notification tag in showMissedSipCallNotification;
     * with the id below, each new missed call replaces the earlier entry.
     */
    public static final String MISSED_CALL_NOTIFICATION = "MissedCall_Notification";
    public static final int MISSED_SIP_CALL_NOTIFICATION_ID = 11;
    public static final String MISSED_CALL_TAG = "MissedCall";

    public static String MENU_SCREEN = "menu_screen";
    public static String MAIN_SCREEN = "main_screen";
    public static String IDENTITY_PRIMARY_STACK_FRAGMENT = "identity_primary_statck_selection";
    public static String GLOBAL_SEARCH_FRAGMENT = "identity_primary_statck_selection_menu_screen";
    /**
     * Message codes handled at the end of handleMessage; posting either one to this handler runs
     * the CAS refresh or the CAS status update on the handler's thread.
     */
    public static final int UPDATE_CAS_STATUS = 901;
    public static final int TRIGGER_CAS_REFRESH = 900;

    /**
     * What code for the private handler in setWaitForVoicemail; when it fires after the 20 s delay
     * it clears waitForVoiceMail.
     */
    private static final int VOICEMAIL_REQUEST_DELAY_WHAT = 0;
    private static final long VOICEMAIL_REQUEST_DELAY_INTERVAL = 20000; // 20s
    /**
     * Posted 750 ms after an activity pauses; onActivityResume removes it, so moving between this
     * app's own activities inside that window never counts as going to the background.
     */
    private static final int APPLICATION_GO_TO_BACKGROUND = 101;
    private static final int APPLICATION_GO_TO_BACKGROUND_TIMER = 750;  // 750ms
    /**
     * Re-posted every 300000 ms (five minutes) while the app stays in the background, each time
     * sending power notify 1; onActivityResume removes it.
     */
    public static final int NOTIFY_USER_IDLE = 102;
    public static final int NOTIFY_USER_IDLE_INTERVAL = 300000;

    /**
     * Listener vectors. Each add method removes the observer before adding it, so an observer
     * appears once and moves to the end of the order when added again.
     */
    Vector<RADialerUIListener> m_UIObservers = new Vector<RADialerUIListener>();
    Vector<RADialerRegisterListener> m_RegisterObservers = new Vector<RADialerUIEngine.RADialerRegisterListener>();
    Vector<VoicMailListener> m_VoiceMailObservers = new Vector<RADialerUIEngine.VoicMailListener>();
    Vector<ContactManagerListener> m_ContactManagerObservers = new Vector<RADialerUIEngine.ContactManagerListener>();
    /**
     * Keyed by eContactChangeNotification or eVoiceMailNotification; holds observers that were due
     * a callback while the app was in the background, drained by resumePendingRequestMessage.
     */
    HashMap<Integer, ArrayList<Object>> m_PendingRequestMessages = new HashMap<Integer, ArrayList<Object>>();
    /**
     * Call table shared by every call action and by handleCallState; makeCall and endCall write
     * local placeholder states into it before the call-control layer reports back.
     */
    CallControlUIState m_uiState = new CallControlUIState();

    /**
     * Registration type from the last line status message with arg1 0; a failed registration
     * leaves the old value in place.
     */
    private int m_sipRegisteredType = 0;
    private Activity m_currentActivity = null;
    private boolean m_userDisabledNeedReprovision = false;
    private int m_numberMissedCalls = 0;
    /**
     * Set true by onActivityResume and set false only when the APPLICATION_GO_TO_BACKGROUND
     * message runs, not directly by onActivityPause.
     */
    private boolean m_appInForeground = false;
    private CcApi.reverseDialMsgObj m_rvObj;
    private PresenceUIEngine m_peUIEngine = new PresenceUIEngine();
    private boolean m_disconnectToastShowing = false;
    private boolean m_rvNotificationOff = false;
    /**
     * Unheard voicemail count seen by the previous notifyNewVoicemail call, compared with the new
     * count to detect growth.
     */
    private int mCurrentUnHeardVMCount = 0;
    
    /**
     * Route and route state from message 2, both -1 until the first such message arrives;
     * listeners receive the two values together.
     */
    private int mCallAudioRoute = -1;
    private int mCallAudioRouteState = -1;
    
    private PowerManager.WakeLock m_proximityWakeLock;
    private KeyguardManager.KeyguardLock mKeyguardLock;
    /**
     * Wake-lock level passed to newWakeLock on SDK 17 and above; below that the level is read from
     * PowerManager by reflection instead.
     */
    private int PROXIMITY_SCREEN_OFF_WAKE_LOCK = 32;
    private SensorManager m_sensorManager;
    private Sensor m_proximitySensor;
    /**
     * While true, the next sensor event is skipped; it is set when the listener is registered, so
     * the first reading after registration leaves the window flags alone.
     */
    private boolean m_proximityEventFirstTime;
    private boolean m_registeredProximitySensor;

    /**
     * Keys into m_PendingRequestMessages.
     */
    private final int eContactChangeNotification = 0x01;
    private final int eVoiceMailNotification = 0x02;
    /**
     * Copies of messages that handleMessage could not act on yet; handlePendingMessages replays
     * each one and then clears the field.
     */
    private Message mMessageLinePendingMessage = null;
    private Message pendingMessageNewVoiceMail = null;
	/**
	 * Fetched lazily by checkToCloseCurrentCallNotification on its first use.
	 */
	private NotificationManager mNotificationManager;

    public int GetCallAudioRoute()
    {
    	return mCallAudioRoute;
    }
    
    public void SetCallAudioRoute(int route)
    {
    	mCallAudioRoute = route;
    }
    
    public int GetCallAudioRouteState()
    {
    	return mCallAudioRouteState;
    }
    
    public void SetCallAudioRouteState(int state)
    {
    	mCallAudioRouteState = state;
    }    
    
    /**
     * Returns null while RegisterService has no running instance, so callers must check the result
     * before use.
     */
    public static RADialerUIEngine getInstance()
    {
    	RegisterService service = RegisterService.getService();    	
    	if (service != null)
    	{
    		return service.getUIEngine();    	
    	}
    	
    	return null;
    }
    
    /**
     * Package-private; getInstance hands out the instance held by RegisterService through
     * getUIEngine.
     */
    RADialerUIEngine()
    {
    }

    /*
     * This function adds this UI Engine to be a connection status listener
     */
    public void addConnectionStatusListener()
    {
		// Registers both the listener callback and the underlying observer;
		// removeConnectionStatusListener undoes the two steps in the same order.
		RegisterService.getService().getComManager().addConnectionStatusListener(this);
		RegisterService.getService().getComManager().registerConnectionStatusObserver();
    }
    
    /*
     * This function is to remove this UI Engine from the connection status listener
     */
    public void removeConnectionStatusListener()
    {
    	RegisterService.getService().getComManager().removeConnectionStatusListener(this);
    	RegisterService.getService().getComManager().unRegisterConnectionStatusObserver();    	
    }
    
    public Activity getCurrentActivity() {
        return m_currentActivity;
    }

    /**
     * Each activity change also retries the config-invalid dialog, so a prompt deferred because no
     * activity was current appears on the next resume.
     */
    private void setCurrentActivity(Activity activity) {
        m_currentActivity = activity;
        showConfigInvalidDialog();
    }

    public int sipRegisteredType() {
        return m_sipRegisteredType;
    }

    public void showToast(CharSequence text) {
        int duration = Toast.LENGTH_SHORT;
        // The service is the toast context, so a toast can appear while no activity is in front.
        Toast toast = Toast.makeText(RegisterService.getService(), text, duration);
        toast.show();
    }
    
    public void removeNotification() {
        if (RegisterService.getService() != null) {
            // stopForeground(true) also removes the notification posted by addDefaultNotification,
            // because both use NOTIFICATION_ID.
            RegisterService.getService().stopForeground(true);
        }
    }
    
    public void addDefaultNotification(CharSequence text) {
        // A null text or a missing service makes this a no-op.
        if (text == null || RegisterService.getService() == null) {
            return;
        }

		Context context = RegisterService.getService();
		CharSequence contentTitle = context.getString(R.string.app_name);
        CharSequence contentText = text;
        long when = System.currentTimeMillis();
        Intent intent = new Intent(context, RADialer.class);
        // Request code 0 with flags 0 makes repeated calls get the same PendingIntent for
        // RADialer.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
        Notification notification = new Notification(R.drawable.notification_icon, text, when);
        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
        
        NotificationManager mNotifyMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.notify(NOTIFICATION_ID, notification);
        // Posting and promoting with the same id makes the service a foreground service that shows
        // this notification; calling again with new text replaces it.
        RegisterService.getService().startForeground(NOTIFICATION_ID, notification);
    }
    
	public void playReverseNotificationRingtone(Context context) {
	    // Play notification sound.
        IMRingtone mIMNotificationRingtone = new IMRingtone(
                RegisterService.getService(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // A fresh IMRingtone is created on each call, so the isPlaying check only covers this new
        // instance.
        if (mIMNotificationRingtone != null && !mIMNotificationRingtone.isPlaying()) {
            mIMNotificationRingtone.play();
        }
	}

    /**
     * Replays messages that handleMessage stored while the main activity context or the service
     * was missing. The line status copy is replayed before the voicemail copy, and each field is
     * set to null after its replay.
     */
    public void handlePendingMessages() {
        if (mMessageLinePendingMessage != null) {
            AxLog.d("RADialerUIEnding.handlePendingMessage(): mMessageLinePendingMessage=%s [what=%d arg1=%d arg2=%d]\n",
                    mMessageLinePendingMessage,
                    mMessageLinePendingMessage.what,
                    mMessageLinePendingMessage.arg1,
                    mMessageLinePendingMessage.arg2);

            // An arg2 of 0 is only logged; the message is replayed anyway.
            if (mMessageLinePendingMessage.arg2 == 0) {
                AxLog.e("RADialerUIEnding.handlePendingMessage(): Unknown registration type.\n");
            }
            // Replay runs the full handleMessage path, including the SMS setup and the
            // do-not-disturb alarm that the deferred branch skipped.
            handleMessage(mMessageLinePendingMessage);
            mMessageLinePendingMessage = null;
        }

        if (pendingMessageNewVoiceMail != null) {
            AxLog.d("RADialerUIEnding.handlePendingMessage(): pendingMessageNewVoiceMail=%s [what=%d]\n", pendingMessageNewVoiceMail, pendingMessageNewVoiceMail.what);

            // Runs the voicemail branch again now that the service context may exist.
            handleMessage(pendingMessageNewVoiceMail);
            pendingMessageNewVoiceMail = null;
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // Presence events (what 7) go ahead without the activity context. Any other code is
        // flagged, but only what 0 is deferred; other codes still fall through to the switch
        // below.
        boolean cannotHandleMessageTemporarily = (msg.what != 7) && (RADialer.getContext() == null);

        if (cannotHandleMessageTemporarily) {
            AxLog.w("RADialerUIEngine.handleMessage(): Failed. app_context not available.\n");
            if (msg.what == 0) {
                AxLog.d("RADialerUIEngine.handleMessage(): Temporary keep the message to re-handle it in RADialer.onResume(). msg.what=CcApi.MessageLineStatus(%d)\n", 0);
                // Registration state is applied at once even on the deferred path, so the icon
                // bar, the presence line and register listeners reflect it before any activity
                // exists.
                if (msg.arg1 == 0) { // registered
                    m_sipRegisteredType = msg.arg2;
                    AxLog.d("RADialerUIEngine.handleMessage(): CcApi.MessageLineStatus. Registered with Mobility Router. m_sipRegisteredType=%s(%d)\n",
                            CcApi.callTypeToText(m_sipRegisteredType),
                            m_sipRegisteredType);
                    getPeUIEngine().setShowDisabledPresenceServerNotify(false);
                    IconBar.setRegistrationState(true, 0, msg.arg2);
                    if (!m_peUIEngine.isPresenceEnabled()) {
                        AxLog.d("RADialerUIEngine.handleMessage(): Registration successful and presence is disabled. Triggering CAS refresh.\n");
                        triggerCASRefresh();
                    }
                }
                else {
                    AxLog.d("RADialerUIEngine.handleMessage(): CcApi.MessageLineStatus. Registration with Mobility Router failed.\n");
                    IconBar.setRegistrationState(false, 0, msg.arg2);
                    CasManager.getInstance().abortAll("Mobility router connection lost.");
                }
                m_peUIEngine.updateLine(msg.arg1 == 0);
                notifyRegisterListeners();

                // The looper recycles a dispatched Message once handleMessage returns, so a copy
                // is kept instead of the original; handlePendingMessages replays it.
                mMessageLinePendingMessage = new Message();
                mMessageLinePendingMessage.copyFrom(msg);
                return;
            }
        }

        // The log text labels what 0 as line status, 1 as call status, 4 as new voicemail, 8 as a
        // call-failed event and 10 as a reverse-dial event; the other codes are told apart only by
        // their payloads.
        switch (msg.what) {
        case 0: {
            // arg2 carries the registration type, stored for sipRegisteredType and shown on the
            // icon bar.
            if (msg.arg1 == 0) { // registered
                m_sipRegisteredType = msg.arg2;
                AxLog.d("RADialerUIEngine.handleMessage(): CcApi.MessageLineStatus. Registered with Mobility Router. m_sipRegisteredType=%s(%d)\n",
                        CcApi.callTypeToText(m_sipRegisteredType),
                        m_sipRegisteredType);
				// SMS setup starts only on this live path, not in the deferred branch above, which
				// is one reason that branch keeps a copy for replay.
				SmsClientUtils.beginInitializeSms(getCurrentActivity(), new SmsRegistrationDoneObserver());
                getPeUIEngine().setShowDisabledPresenceServerNotify(false);
                IconBar.setRegistrationState(true, 0, msg.arg2);
                // With presence disabled, a successful registration triggers the CAS refresh
                // directly.
                if (!m_peUIEngine.isPresenceEnabled()) {
                    AxLog.d("RADialerUIEngine.handleMessage(): Registration successful and presence is disabled. Triggering CAS refresh.\n");
                    triggerCASRefresh();
                }
                if (RADialer.getContext() != null) {
                    DnDManager.getInstance(RADialer.getContext()).startAlarmAtRegisteredState();
                }
            }
            else {
                AxLog.d("RADialerUIEngine.handleMessage(): CcApi.MessageLineStatus. Registration with Mobility Router failed.\n");
                IconBar.setRegistrationState(false, 0, msg.arg2);
                // On failure every pending CAS operation is aborted with the lost-connection text.
                CasManager.getInstance().abortAll("Mobility router connection lost.");
            }
            // The presence engine and register listeners are updated on both outcomes.
            m_peUIEngine.updateLine(msg.arg1 == 0);
            notifyRegisterListeners();
        }
        break;

        case 1:
        {
            if (msg.obj instanceof CcApi.callStateObject) {
                // Other payload types are only logged and dropped.
                final CcApi.callStateObject obj = (CcApi.callStateObject)msg.obj;
                // Calls in state 9 or 0 are handled after a short delay.
                if (obj.state == 9 || obj.state == 0) {
                	// The connecting video dialog is closed at once, while handleCallState and
                	// updateCallStatus run 500 ms later on a new Handler bound to the current
                	// thread's looper; the runnable uses the same obj instance.
                	dismissConnectingDialog();
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            handleCallState(obj);
                            updateCallStatus(obj);
                        }
                    }, 500);
                } else {
                    handleCallState(obj);
                    updateCallStatus(obj);
                }
            }
            else {
                AxLog.w("RADialerUIEngine.handleMessage(): received CcApi.MessageCallStatus but msg.obj is not an instance of CcApi.callStateObject.\n");
            }
        }
        break;

        case 2:
        {
            // Stored before the loop, so an observer that calls GetCallAudioRoute inside its
            // callback already sees the new value.
            mCallAudioRoute = msg.arg1;
            mCallAudioRouteState = msg.arg2;
            
        	for (int i = 0; i < m_UIObservers.size(); ++i) {
                m_UIObservers.elementAt(i).audioRouteEventReceived(mCallAudioRoute, mCallAudioRouteState);
            }
        }
        break;

        case 3:
        {
            Bundle data = msg.getData();
            // The new-version prompt appears only when the main activity exists; otherwise this
            // message has no effect.
            final String newVersion = data.getString("newVersion");
            final String imgUrl = data.getString("imgUrl");
            if (RADialer.getContext() != null) {
                ((RADialer)RADialer.getContext()).promptDownLoadNewVersionDialog(newVersion, imgUrl);
            }
        }
        break;

        case 4:
        {
        	final Context context = RegisterService.getService();
        	// Without the service there is no context for the notification manager, so the message
        	// is copied for handlePendingMessages and the branch ends.
        	if (context == null) {
        		pendingMessageNewVoiceMail = new Message();
        		pendingMessageNewVoiceMail.copyFrom(msg);
        		break;
        	}

            Bundle data = msg.getData();

            boolean mwi = data.getBoolean("mwi");
            int newVmail = data.getInt("newVmail");
            int oldVmail = data.getInt("oldVmail");
            int highPriVmail = data.getInt("highPriVmail");
            int normalVmail = data.getInt("normalVmail");

            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Activity.NOTIFICATION_SERVICE);
            // Only the cancel happens here; a true mwi posts nothing in this branch.
            if (!mwi) {
            	notificationManager.cancel(VOICEMAIL_TAG, VOICEMAIL_NOTIFICATION_ID);
            }

            AxLog.d("RADialerUIEngine.handleMessage(): CcApi.MessageNewVoiceMail: " + newVmail);
            // Listeners get newVmail as their unheard count, and the icon bar shows the waiting
            // indicator from mwi.
            notifyVoiceMailListeners(newVmail);
            IconBar.setVoiceMail(mwi);
        }
        break;

        case 5:
        {
            int event = msg.arg1;
            // The event status reaches the troubleshooting request only while one is in progress.
            if (SettingsTroubleshootingScreen.m_requestTaskTroubleShooting != null) {
                LogfileRequest logfileRequest = (LogfileRequest)SettingsTroubleshootingScreen.m_requestTaskTroubleShooting.getRequest();
                logfileRequest.setRequestEventStatus(event);
            }
        }
        break;
        case 6:
        {
            // The flag persists until an activity can show the dialog; showConfigInvalidDialog
            // clears it only when an activity is current.
            m_userDisabledNeedReprovision = true;
            showConfigInvalidDialog();
        }
        break;
        case 7:
        {
            Bundle data = msg.getData();
            int type = msg.arg1;
            // arg1 selects the presence event type and the bundle carries its data; this runs even
            // before the activity context exists.
            m_peUIEngine.processPeEvent(type, data);
        }
        break;
        case 8:
        {
            AxLog.d("RADialerUIEngine.handleMessage(): CcApi.MessageCallFailedEvent.\n");
            if (RADialer.getContext() != null) {
                String txt = null;
                // The code in arg1 picks a string. The three video groups close the connecting
                // dialog and set text only when video availability is 0. Example: arg1 999 reaches
                // default and formats unknown_error with 999.
                switch (msg.arg1) {
                case eGetConfigDeviceFailed:
                    txt = RADialer.getContext().getString(R.string.GetConfigDeviceFailed);
                    break;
                case eCallHandoutFailed:
                    txt = RADialer.getContext().getString(R.string.call_failed_reason_No_interface_to_handout);
                    break;
                case eCallInterfaceNone:
                    txt = RADialer.getContext().getString(R.string.call_failed_reason_no_interface_available);
                    break;
                case eCallInterfaceNoneForVideo:
                	dismissConnectingDialog();
                	if (configMgr.getVideoCallAVailability() == 0) {
                		txt = RADialer.getContext().getString(R.string.call_failed_reason_no_interface_for_video_available);
                	}
                	break;
                case eCallNetworkError:
                    txt = RADialer.getContext().getString(R.string.call_failed_reason_network);
                    break;
                case eCallFailed:
                    txt = RADialer.getContext().getString(R.string.call_failed_reason_default);
                    break;
                case eCallNoLocalCodec:
                    txt = RADialer.getContext().getString(R.string.call_failed_reason_local_codec);
                    break;
                case eCallVideoFailed:
                case eCallVideoRejectedTryAgain:
                case eCallVideoDropped:
                case eCallVideoRejected:
                	dismissConnectingDialog();
                	if (configMgr.getVideoCallAVailability() == 0) {
                		txt = RADialer.getContext().getString(R.string.video_failed_reason_default);
                	}
                	break;

                case eCallVideoAnswerAudioOnly:
                	dismissConnectingDialog();
                	if (configMgr.getVideoCallAVailability() == 0) {
                		txt = RADialer.getContext().getString(R.string.video_failed_answer_audio_only);
                	}
                	break;
                	
                case eCallBusy:
                	txt = RADialer.getContext().getString(R.string.CallStateNumberBusy);
                	break;

                default:
                    String fmt = RADialer.getContext().getString(R.string.unknown_error);
                    txt = String.format(fmt, msg.arg1);
                    break;
                }
                // An empty txt, as left by the video cases when availability is not 0, shows no
                // toast.
                if (!TextUtils.isEmpty(txt)) {
                    showDisconnectToast(txt, R.drawable.alert_dialog_icon);
                }
            }
        }
        break;
        case 9:
        {
            CcApi.guimsgApiErrorConfigObject errobj = 
                (CcApi.guimsgApiErrorConfigObject) msg.obj;
            // msg.obj is cast directly, so this message must carry a guimsgApiErrorConfigObject.
            handleCcApiErrorMsg(errobj);
        }
        break;
        case 10:
        {
            CcApi.reverseDialMsgObj rvObj = (CcApi.reverseDialMsgObj)msg.obj;

            Context cxt = RegisterService.getService();
            // Without a service context or object, the object is only stored (a null clears the
            // stored one) and nothing is shown.
            if (cxt == null || rvObj == null) {
            	setRvNotification(rvObj);
            	break;
            }
            AxLog.d("RADialerUIEngine.handleMessage(): CcApi.MessageReverseDialEvent. statusCode=%d\n", rvObj.statusCode);

            // Only status codes 9 and 1 play the notification sound; any non-null object still
            // reaches showReverseNotification when the main activity exists.
            if (rvObj.statusCode == 9 || rvObj.statusCode == 1) {
                // Play notification sound.
                playReverseNotificationRingtone(cxt);
            }

            if (RADialer.getContext() != null) {
                ((RADialer)RADialer.getContext()).showReverseNotification(rvObj);
            }
        }
        break;
        case 11:
        {
        	processUACSTAEvent(msg);
        }
		break;
		case 12:
		{
		    // Add-video requests are ignored while a video session is active.
		    if (!RegisterService.getService().getVideoManager().getVideoActive()) {
                int callId = (Integer) msg.obj;
                int videoCallId = RegisterService.getService().getVideoManager().getVideoCallId();
                // The dialog is shown only when video is available and either no call owns video
                // (id -1) or this call does; otherwise the request is rejected at once. Example:
                // videoCallId 3 with callId 5 rejects call 5.
                if (configMgr.getVideoCallAVailability() == 0 
                        && ((videoCallId == -1) || (videoCallId == callId))) {
		            showIncomingAddVideoDialog(callId);
                } else {
                    rejectAddVideo(callId);
                }
		    }
		}
		break;
		case 13:
		{
		    // The current call is ended first, then msg.obj's text is offered as the number for an
		    // audio call.
		    endCall();
		    showContinueWithAudioCallDialog(msg.obj.toString());
		}
		break;
		
		case 14:
        {
            CcApi.NetworkStatusMsgObj nsObj = (CcApi.NetworkStatusMsgObj) msg.obj;
            // The status is stored first so screens can read it later through getNetworkStatusObj,
            // then it is pushed to a VideoScreen only if that is the current page.
            RADialerUIEngine uiEngine = RegisterService.getService().getUIEngine();
            if (uiEngine != null) {
                uiEngine.setNetworkStatusObj(nsObj);
            }
            if (RADialer.viewManager != null) {
                int  position = RADialer.viewManager.getCurrentPage();
			    Fragment fragment = RADialer.viewManager.getPageAdapter().getItem(position);
			    if (fragment instanceof VideoScreen) {
			        VideoScreen screen = (VideoScreen) fragment;
			        screen.updateNetworkStatus(nsObj);
			    }
			}
        }
        break;

        case APPLICATION_GO_TO_BACKGROUND: {
            // Acts only if the app was still in the foreground, so a repeated message sends no
            // second notify.
            if (m_appInForeground) {
                CcApi ccApi = CcApi.getInstance();
                if (ccApi != null) {
                    // Power notify 2 is sent on leaving the foreground, and the idle message is
                    // armed to follow five minutes later.
                    ccApi.callCtrlPePowerNotify(2);
                    sendEmptyMessageDelayed(NOTIFY_USER_IDLE, NOTIFY_USER_IDLE_INTERVAL);
                }
                if (null != RADialer.viewManager)
                {
                	Fragment fragment = RADialer.viewManager.getCurrentPageFragment();
                    // A voicemail player on the current page is shut down, and a page-aware
                    // fragment gets onPageDeselected as if the user had left the page.
                    if (fragment instanceof VoiceMailScreen) {
                        VoiceMailScreen voiceMailScreen = (VoiceMailScreen)fragment;
                        voiceMailScreen.shutdownPlayer();
                    }

                    if (fragment instanceof PageChangeAware) 
                    {
                    	PageChangeAware current = (PageChangeAware)fragment;
                    	current.onPageDeselected();
                    }                    
                }                
            }
            // Message notifications are cleared and the flag dropped even if the app was already
            // in the background.
            m_peUIEngine.removeAllMessageNotifications();
            m_appInForeground = false;
        } break;
        
        case NOTIFY_USER_IDLE: {
            // Re-arms itself each interval while the app stays in the background, so power notify
            // 1 repeats every five minutes until onActivityResume removes it.
            if (!m_appInForeground) {
                CcApi ccApi = CcApi.getInstance();
                if (ccApi != null) {
                    ccApi.callCtrlPePowerNotify(1);
                    sendEmptyMessageDelayed(NOTIFY_USER_IDLE, NOTIFY_USER_IDLE_INTERVAL);
                }
            }            
        } break;
        
        case TRIGGER_CAS_REFRESH:
        {
            triggerCASRefresh();
            break;
        }
        case UPDATE_CAS_STATUS:
        {
            updateCASStatus();
            break;
        }
        
        }
    }
    
    /**
     * Notify the user that a new voicemail has arrived.  If the app is in the
     * background, post a notification. Otherwise, on the primary device,
     * display a "New Voicemail" dialog box.
     * 
     * @param unheardVmCount The number of unheard voicemails.
     */
    public void notifyNewVoicemail(int unheardVmCount) {
    	// With no service, nothing happens, not even the update of the stored count.
    	final Context context = RegisterService.getService();
    	if (context == null) {
    		return;
    	}

    	// Only notify when the unheard count has grown.
        if (unheardVmCount > mCurrentUnHeardVMCount) {
            // Example: stored 2 and new 3 notifies; stored 3 and new 3 does not; a drop to 1 is
            // just stored, so a later rise to 2 notifies again.
            final NotificationManager notificationManager =
            		(NotificationManager)context.getSystemService(Activity.NOTIFICATION_SERVICE);

        	// In the background a status-bar notification is posted with sound and vibration; it
        	// clears when tapped and opens RADialer with the voicemail action.
        	if (!m_appInForeground) {
                CharSequence contentTitle = context.getString(R.string.app_name);
                CharSequence contentText = context.getString(R.string.new_voice_mail);
                long when = System.currentTimeMillis();
                Intent intent = new Intent(context, RADialer.class);
                intent.setAction(VOICEMAIL_NOTIFICATION);
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
                
                Notification notification = new Notification(
                		R.drawable.ic_stat_notify_voicemail, contentText, when);
                notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notification.defaults |= Notification.DEFAULT_SOUND;
                notification.defaults |= Notification.DEFAULT_VIBRATE;
    
                notificationManager.notify(VOICEMAIL_TAG, VOICEMAIL_NOTIFICATION_ID, notification);
            }
            else {
            	// In the foreground the dialog appears only on the primary device and only while
            	// an activity is current; a secondary device gets nothing.
            	boolean isPrimaryDevice = configMgr.getIntValue(configMgr.RAConfigGroupCommon, 
            			configParams.RA_I_RAMP_DEV_PRIMARY) > 0;
            	
            	if (isPrimaryDevice && m_currentActivity != null) {
	            	// The dialog is built on the UI thread; which context it uses depends on the
	            	// current activity type and, for RADialer, on the visible page.
	            	m_currentActivity.runOnUiThread(new Runnable() {
						public void run() {
							if (m_currentActivity instanceof RADialer) {
								MainScreenPagerAdapter adapter = RADialer.viewManager.getPagerAdapter();
								Fragment fragment = adapter
										.getItem(RADialer.viewManager
												.getCurrentPage());
								// On the voicemail page the list is refreshed before the dialog
								// appears.
								if (fragment instanceof VoiceMailScreen) {
									VoiceMailScreen voicemailScreen = (VoiceMailScreen) fragment;
									voicemailScreen.refreshAction(true);

									showNewVoiceMailDialog(RADialer.getContext());
								} else if (fragment instanceof DetailContactScreen) {
									DetailContactScreen details = (DetailContactScreen) fragment;
									// On the contact detail page the dialog appears only when
									// checkTabIndex returns true.
									if (details.checkTabIndex()) {
										showNewVoiceMailDialog(RADialer.getContext());
									}
								}else{
									showNewVoiceMailDialog(RADialer.getContext());
								}
							} else if (m_currentActivity instanceof PlayVideoFullscreenActivity) {
								showNewVoiceMailDialog(PlayVideoFullscreenActivity.getContext());
							} else if (m_currentActivity instanceof ProvisionActivity) {
								showNewVoiceMailDialog(ProvisionActivity
										.getContext());
							}
						}
					});
            	}
            }
        }

        // Stored on every call, drops included, so the next comparison always uses the latest
        // count.
        mCurrentUnHeardVMCount = unheardVmCount;
    }

    /**
     * A refresh is sent only while RADialer is current and CAS interaction is allowed, as a
     * broadcast to CASReceiver with the communicator-login action. With any other activity, or
     * none, nothing happens.
     */
    private void triggerCASRefresh() {
        if (m_currentActivity instanceof RADialer) {
            if (!RADialer.isCasInteractionAllowed()) {
                AxLog.d("RADialerUIEngine.triggerCASRefresh(): Ignored, CAS interaction not permitted.\n");
            } 
            else if (RADialer.getContext() != null) {
                Intent i = new Intent(RADialer.getContext(), CASReceiver.class);
                i.setAction("Cas.trigger_communicator_login");
                RADialer.getContext().sendBroadcast(i);
            }
        }
    }

    private void updateCASStatus() {
        CasManager.getInstance().updateStatus(true, true);
    }

    private void handleCallState(CcApi.callStateObject obj) {
        // The table is updated first so the active-call checks below and the listeners all see
        // this event.
        m_uiState.updateState(obj);
        
        // Type 4 with an active entry not in state 0 calls SetVo3GCall(true); every other event
        // calls it with false.
        if((obj.type == 4) && (m_uiState.getActiveCall().state != 0)) {
            AxUtils.axLog(8,1, "RADialerUIEngine.handleCallState(): Setting Vo3G Call call state.\n" + obj.state + "Call Type" +obj.callType );
            RADialer.SetVo3GCall(true);               
        }
        else {
            AxUtils.axLog(8,1, "RADialerUIEngine.handleCallState(): Setting Non Vo3G Call call state.\n" + obj.state + "Call Type" +obj.callType );
            RADialer.SetVo3GCall(false);               
        }

         // State 4 on any type other than 2 brings up the mid-call screen.
         if (obj.state == 4 && obj.type != 2)
           {
            AxUtils.axLog(8,1, "RADialerUIEngine.handleCallState(): Incoming non-cell call. Starting MidCallScreen.\n");
            startMidCallScreen();
        }

        notifyCallStateListeners(obj);
        checkToCloseCurrentCallNotification();

        // States 9 and 0 reset the transfer and whisper flags, and release the video call id if
        // this call held it.
        if (obj.state == 9 || obj.state == 0) {
            if (m_uiState.m_stateBeforeTransfer != 0) {
                m_uiState.m_stateBeforeTransfer = 0;
            }
            resetTransferConsultValue();
            setWhisperPage(false);
            if (obj.callId == RegisterService.getService().getVideoManager().getVideoCallId()) {
                RegisterService.getService().getVideoManager().setVideoCallId(-1);
            }
        }

        // Runs last so the icon bar reflects the table after all the resets above.
        updateMidCallIconBar();
    }

    private void checkToCloseCurrentCallNotification() {
        // Notification 123 stays only when the active call has type 1 and is in state 6 or 7; in
        // every other case it is cancelled.
        boolean mShowCallDurationNotification = false;
        CcApi.callStateObject activeCall = m_uiState.getActiveCall();
        if (activeCall != null && activeCall.type == 1 &&
            (activeCall.state == 6 ||
            activeCall.state == 7))
        {
            mShowCallDurationNotification = true;
        }
        if (!mShowCallDurationNotification) {
        	if (mNotificationManager == null) {
        		mNotificationManager = (NotificationManager) RegisterService.getService().getSystemService(Context.NOTIFICATION_SERVICE);
        	}
            mNotificationManager.cancel(123);
        }
    }

    public CallControlUIState getUIState() {
        return m_uiState;
    }

    private int currentRecentFilterType = 0;
    public int getCurrentRecentFilterType() {
        return currentRecentFilterType;
    }

    public void setCurrentRecentFilterType(int currentRecentFilterType) {
        this.currentRecentFilterType = currentRecentFilterType;
    }

    private int currentMessagesFilterType = 0;
    public int getCurrentMessagesFilterType() {
        return currentMessagesFilterType;
    }

    public void setCurrentMessagesFilterType(int currentMessagesFilterType) {
        this.currentMessagesFilterType = currentMessagesFilterType;
    }

    private boolean mInCallScreenJustUpFromBackground = false;
    public boolean isInCallScreenJustUpFromBackground() {
        return mInCallScreenJustUpFromBackground;
    }

    public void setInCallScreenJustUpFromBackground(boolean isJustUpFromBg) {
        this.mInCallScreenJustUpFromBackground = isJustUpFromBg;
    }

    private boolean mInCallScreenFromIM = false;
    public boolean isInCallScreenFromIM() {
        return mInCallScreenFromIM;
    }

    public void setInCallScreenFromIM(boolean isJustUpFromIM) {
        this.mInCallScreenFromIM = isJustUpFromIM;
    }

    public boolean mUnmuteCallWhenIncallScreenSelected = false;
    public boolean isUnmuteCallWhenIncallScreenSelected() {
        return mUnmuteCallWhenIncallScreenSelected;
    }
    public void setUnmuteCallWhenIncallScreenSelected(boolean unMute) {
        this.mUnmuteCallWhenIncallScreenSelected = unMute;
    }

    private RADialer mRadialerActivity;
    public RADialer getRadialerActivity() {
        return mRadialerActivity;
    }

    public void setRadialerActivity(RADialer mRadialerActivity) {
        this.mRadialerActivity = mRadialerActivity;
    }

    private Bundle forceOpenScreenBundle = null;
    public Bundle getForceOpenScreenBundle() {
        return forceOpenScreenBundle;
    }

    public void setForceOpenScreenBundle(Bundle forceOpenScreenBundle) {
        this.forceOpenScreenBundle = forceOpenScreenBundle;
    }

    /**
     * mTransferConsultCallID stays -1 until makeCall places the consult leg while
     * mIsTransferConsult is set.
     */
    private boolean mIsTransferConsult = false;
    private int mTransferConsultCallID = -1;
    public void resetTransferConsultValue() {
        mIsTransferConsult = false;
        mTransferConsultCallID = -1;
    }

    /**
     * True only between starting a consult transfer and placing its consult call.
     */
    public boolean isTransferConsulting() {
        return (mIsTransferConsult && mTransferConsultCallID == -1);
    }

    public boolean isTransferConsult() {
        return mIsTransferConsult;
    }

    public void setIsTransferConsult(boolean mIsTransferConsult) {
        this.mIsTransferConsult = mIsTransferConsult;
    }

    public int getTransferConsultCallID() {
        return mTransferConsultCallID;
    }

    public void setTransferConsultCallID(int mTransferConsultCallID) {
        this.mTransferConsultCallID = mTransferConsultCallID;
    }

    private boolean mIsWhisperPage = false;
    public boolean isWhisperPage() {
        return mIsWhisperPage;
    }

    public void setWhisperPage(boolean mIsWhisperPage) {
        this.mIsWhisperPage = mIsWhisperPage;
    }

    public boolean isRestart = false;
    private boolean waitForVoiceMail = false;
    public boolean isWaitForVoicemail() {
        return waitForVoiceMail;
    }

    private Handler mVoicemailRequestDelayHandler;
    /**
     * True arms a 20 s timer that clears the flag. Another true call posts another timer without
     * removing the first, so the flag clears 20 s after the earliest pending one. False removes
     * every pending timer. The handler binds to the calling thread's looper when first created.
     */
    public void setWaitForVoicemail(boolean isWaitForVoicemail) {
        if (isWaitForVoicemail) {
            if (mVoicemailRequestDelayHandler == null) {
                mVoicemailRequestDelayHandler = new Handler() {
                    @Override
                    public void handleMessage(Message message) {
                        if (message.what == VOICEMAIL_REQUEST_DELAY_WHAT) {
                            waitForVoiceMail = false;
                        }
                    }
                };
            }
            mVoicemailRequestDelayHandler.sendEmptyMessageDelayed(VOICEMAIL_REQUEST_DELAY_WHAT, VOICEMAIL_REQUEST_DELAY_INTERVAL);
        } else {
            if (mVoicemailRequestDelayHandler != null) {
                mVoicemailRequestDelayHandler.removeMessages(VOICEMAIL_REQUEST_DELAY_WHAT);
            }
        }

        this.waitForVoiceMail = isWaitForVoicemail;
    }

    /**
     * Reason codes carried in arg1 of message 8; handleMessage maps each one to a string.
     */
    public static final int eCallFailed               = 205;
    public static final int eCallHandoutFailed        = 201;
    public static final int eCallInterfaceNone        = 202;
    public static final int eCallInterfaceNoneForVideo	= 203;
    public static final int eCallNetworkError			= 204;
    public static final int eGetConfigDeviceFailed    = 115;
    public static final int eCallNoLocalCodec         = 206;
    public static final int eCallVideoFailed          = 207;
    public static final int eCallVideoRejectedTryAgain= 208;
    public static final int eCallVideoDropped         = 209;
    public static final int eCallVideoRejected        = 210;
    public static final int eCallVideoAnswerAudioOnly = 211;
    
    public static final int eCallBusy                 = 400;
    public static final int eRAErrorStart    = 200;
    public static final int eRAErrorEnd      = 299;
    /**
     * Disconnect reason codes mapped to strings; updateCallStatus falls back to key 0 for codes
     * that are absent here.
     */
    private static final HashMap<Integer, Integer> mDisconnectReasonMap = new HashMap<Integer, Integer>();
    static {
        mDisconnectReasonMap.put(0, R.string.CallStateReasonNormal); 
        mDisconnectReasonMap.put(1, R.string.CallStateReasonBusy); 
        mDisconnectReasonMap.put(2, R.string.CallStateReasonNetworkBusy); 
        mDisconnectReasonMap.put(4, R.string.CallStateReasonRetrieved);
        mDisconnectReasonMap.put(5, R.string.CallStateReasonTransfering);
        mDisconnectReasonMap.put(6, R.string.CallStateReasonTransfered);
        mDisconnectReasonMap.put(7, R.string.CallStateReasonTransferFailed);
        mDisconnectReasonMap.put(8, R.string.CallStateReasonHandover);
        mDisconnectReasonMap.put(9, R.string.CallStateReasonHangupNotAllowed);
        mDisconnectReasonMap.put(10, R.string.CallStateReasonDirectCall);
        mDisconnectReasonMap.put(11, R.string.CallStateReasonDoesNotExist);
        mDisconnectReasonMap.put(12, R.string.CallStateReasonUserNotFound);
        mDisconnectReasonMap.put(13, R.string.CallStateReasonMediaError);
        mDisconnectReasonMap.put(14, R.string.CallStateReasonPrivateCall);
        mDisconnectReasonMap.put(15, R.string.CallStateReasonReverseDialCall);
        mDisconnectReasonMap.put(16, R.string.CallStateReasonCallAdmissionControlBusy);
        mDisconnectReasonMap.put(17, R.string.CallStateReasonServerError);
        mDisconnectReasonMap.put(18, R.string.CallStateReasonOfferingSilence);
        mDisconnectReasonMap.put(19, R.string.CallStateReasonCallRejected);
        mDisconnectReasonMap.put(22, R.string.CallStateReasonBadRequest);
        mDisconnectReasonMap.put(23, R.string.CallStateReasonAnsweredElsewhere);
        mDisconnectReasonMap.put(27, R.string.CallStateReasonReverseDialCallRequired);
    }
    /**
     * Cause values from obj.q850 mapped to strings; absent values fall back to key 0.
     */
    private static final HashMap<Integer, Integer> mQ850CauseMap = new HashMap<Integer, Integer>();
    static {
        mQ850CauseMap.put(0, R.string.q850_0);
        mQ850CauseMap.put(1, R.string.q850_1);
        mQ850CauseMap.put(2, R.string.q850_2);
        mQ850CauseMap.put(3, R.string.q850_3);
        mQ850CauseMap.put(4, R.string.q850_4);
        mQ850CauseMap.put(5, R.string.q850_5);
        mQ850CauseMap.put(6, R.string.q850_6);
        mQ850CauseMap.put(7, R.string.q850_7);
        mQ850CauseMap.put(8, R.string.q850_8);
        mQ850CauseMap.put(9, R.string.q850_9);
        mQ850CauseMap.put(10, R.string.q850_10);
        mQ850CauseMap.put(17, R.string.q850_17);
        mQ850CauseMap.put(18, R.string.q850_18);
        mQ850CauseMap.put(19, R.string.q850_19);
        mQ850CauseMap.put(20, R.string.q850_20);
        mQ850CauseMap.put(21, R.string.q850_21);
        mQ850CauseMap.put(22, R.string.q850_22);
        mQ850CauseMap.put(26, R.string.q850_26);
        mQ850CauseMap.put(27, R.string.q850_27);
        mQ850CauseMap.put(28, R.string.q850_28);
        mQ850CauseMap.put(29, R.string.q850_29);
        mQ850CauseMap.put(30, R.string.q850_30);
        mQ850CauseMap.put(31, R.string.q850_31);
        mQ850CauseMap.put(34, R.string.q850_34);
        mQ850CauseMap.put(35, R.string.q850_35);
        mQ850CauseMap.put(38, R.string.q850_38);
        mQ850CauseMap.put(39, R.string.q850_39);
        mQ850CauseMap.put(40, R.string.q850_40);
        mQ850CauseMap.put(41, R.string.q850_41);
        mQ850CauseMap.put(42, R.string.q850_42);
        mQ850CauseMap.put(43, R.string.q850_43);
        mQ850CauseMap.put(44, R.string.q850_44);
        mQ850CauseMap.put(46, R.string.q850_46);
        mQ850CauseMap.put(47, R.string.q850_47);
        mQ850CauseMap.put(49, R.string.q850_49);
        mQ850CauseMap.put(50, R.string.q850_50);
        mQ850CauseMap.put(52, R.string.q850_52);
        mQ850CauseMap.put(53, R.string.q850_53);
        mQ850CauseMap.put(54, R.string.q850_54);
        mQ850CauseMap.put(55, R.string.q850_55);
        mQ850CauseMap.put(57, R.string.q850_57);
        mQ850CauseMap.put(58, R.string.q850_58);
        mQ850CauseMap.put(62, R.string.q850_62);
        mQ850CauseMap.put(63, R.string.q850_63);
        mQ850CauseMap.put(65, R.string.q850_65);
        mQ850CauseMap.put(66, R.string.q850_66);
        mQ850CauseMap.put(69, R.string.q850_69);
        mQ850CauseMap.put(70, R.string.q850_70);
        mQ850CauseMap.put(79, R.string.q850_79);
        mQ850CauseMap.put(81, R.string.q850_81);
        mQ850CauseMap.put(82, R.string.q850_82);
        mQ850CauseMap.put(83, R.string.q850_83);
        mQ850CauseMap.put(84, R.string.q850_84);
        mQ850CauseMap.put(85, R.string.q850_85);
        mQ850CauseMap.put(86, R.string.q850_86);
        mQ850CauseMap.put(87, R.string.q850_87);
        mQ850CauseMap.put(88, R.string.q850_88);
        mQ850CauseMap.put(90, R.string.q850_90);
        mQ850CauseMap.put(91, R.string.q850_91);
        mQ850CauseMap.put(95, R.string.q850_95);
        mQ850CauseMap.put(96, R.string.q850_96);
        mQ850CauseMap.put(97, R.string.q850_97);
        mQ850CauseMap.put(98, R.string.q850_98);
        mQ850CauseMap.put(99, R.string.q850_99);
        mQ850CauseMap.put(100, R.string.q850_100);
        mQ850CauseMap.put(101, R.string.q850_101);
        mQ850CauseMap.put(102, R.string.q850_102);
        mQ850CauseMap.put(103, R.string.q850_103);
        mQ850CauseMap.put(110, R.string.q850_110);
        mQ850CauseMap.put(111, R.string.q850_111);
        mQ850CauseMap.put(127, R.string.q850_127);
    }

    /**
     * Inflates the custom toast layout; an iconResource of 0 keeps the layout's own image.
     */
    private void showDisconnectToast(String txt, int iconResource ) {
    	LayoutInflater inflater = RADialer.getContext().getLayoutInflater();
    	View layout = inflater.inflate(R.layout.toast_layout,
		    	(ViewGroup) RADialer.getContext().findViewById(R.id.toast_layout_root));
    	if (iconResource != 0) {
    		ImageView image = (ImageView) layout.findViewById(R.id.image);
        	image.setImageResource(iconResource);
    	}
    	
    	TextView text = (TextView) layout.findViewById(R.id.text);
    	text.setText(txt);

        final Toast toast = new Toast(RADialer.getContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
        // The flag suppresses further disconnect toasts in updateCallStatus for the next six
        // seconds.
        m_disconnectToastShowing = true;
        // Shows the toast again every second for 6000 ms, keeping a short toast on screen longer
        // than LENGTH_SHORT alone.
        new CountDownTimer(6000, 1000)
        {

            public void onTick(long millisUntilFinished)
            {
            	toast.show();
            }

            public void onFinish()
            {
            	toast.show();
                m_disconnectToastShowing = false;
            }

        }.start();
    }

    //~ listeners
    public void keyPressed(String key) {}
    public void keyAction(String key, String number) {}

    //~ Actions
	private boolean mAppInBackgroundWhenCalling = false;

	public boolean isAppInBackgroundWhenCalling() {
		return mAppInBackgroundWhenCalling;
	}

	public void setAppInBackgroundWhenCalling(boolean mAppInBackgroundWhenCalling) {
		this.mAppInBackgroundWhenCalling = mAppInBackgroundWhenCalling;
	}

	/**
	 * Compares the package of the top task's top activity with this app's package; an empty task
	 * list counts as not in the background.
	 */
	public boolean isApplicationSentToBackground(final Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (!tasks.isEmpty()) {
			ComponentName topActivity = tasks.get(0).topActivity;
			if (!topActivity.getPackageName().equals(context.getPackageName())) {
				return true;
			}
		}

		return false;
	}

	private int mThumbnailPosition = 0;
	public int getThumbnailPosition() {
		return mThumbnailPosition;
	}

	public void setThumbnailPosition(int mThumbnailPosition) {
		this.mThumbnailPosition = mThumbnailPosition;
	}

	private CcApi.NetworkStatusMsgObj mNetworkStatusObj = null;
	public CcApi.NetworkStatusMsgObj getNetworkStatusObj() {
		return mNetworkStatusObj;
	}

	public void setNetworkStatusObj(CcApi.NetworkStatusMsgObj mNetworkStatus) {
		this.mNetworkStatusObj = mNetworkStatus;
	}
	
    /**
     * With RADialer current the screen opens directly; otherwise the request is stored as a
     * force_show_screen bundle for getForceOpenScreenBundle.
     */
    public void startVideoScreen() {
        if (m_currentActivity != null && m_currentActivity instanceof RADialer) {
            openVideoScreen();
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("force_show_screen", "VideoScreen");
            RegisterService.getService().getUIEngine().setForceOpenScreenBundle(bundle);
        }
    }

    public void openVideoScreen() {
        // The active call is marked as video before the switch, so the new VideoScreen finds a
        // video call.
        if (mRadialerActivity != null) {
            AxLog.d("RADialerUIEngine.openVideoScreen() - set current active call is video type: active call id: %d\n", m_uiState.getActiveCallId());
            m_uiState.setIsVideoCall(m_uiState.getActiveCallId(), true);
            int fragmentID = R.string.tab_bar_title_Video;
            Fragment fragment = new VideoScreen(fragmentID, mRadialerActivity);
            mRadialerActivity.switchContentView((RADialerScreenAbstract) fragment, true, true, true);
        }
    }

    private Handler mAutoDismissDialogHanler = null;
    /**
     * What codes for mAutoDismissDialogHanler: auto-reject of the add-video dialog and the timeout
     * of the connecting spinner.
     */
    private final int REJECT_ADD_VIDEO_WHAT = 1;
    private final int DISMISS_VIDEO_CONNECTING_WHAT = 2;
    private final int DISMISS_ADD_VIDEO_DIALOG_INTERVAL = 10000; // 10s.
    private final int DISMISS_CONNECTING_DIALOG_INTERVAL = 11000; // 11s. 10s + 1s
    /**
     * Reused across calls of showNewVoiceMailDialog.
     */
    Dialog mShowNewVoicemailDialog = null;

	/**
	 * Inside RADialer, a chat page's keyboard is hidden and the in-call screen opened; from
	 * anywhere else the app is brought forward with a force-open request.
	 */
	public void startMidCallScreen() {
		if (m_currentActivity != null && m_currentActivity instanceof RADialer) {
			MainScreenPagerAdapter adapter = RADialer.viewManager.getPagerAdapter();
            Fragment fragment = adapter.getItem(RADialer.viewManager
                    .getCurrentPage());
            if (fragment instanceof ChatScreen) {
				AxUtils.axLog(8,1, 
            		"RADialerUIEngine.handleCallState():  hide the keypad when receive incoming call from IM conversation screen.\n");
                ChatScreen ccScreen = (ChatScreen) fragment;
                ccScreen.hideKeyboard();
            }
            openInCallScreen();
        } else {
            pushInCallScreenToForeground();
		}
	}

	private void pushInCallScreenToForeground () {
        AxLog.d ("RADialerUIEngine.pushInCallScreenToForeground()\n");
        // Recorded before the activity is moved, because the check reads the current top task.
        mAppInBackgroundWhenCalling = isApplicationSentToBackground(RegisterService.getService());
        if (mRadialerActivity != null) {
            // The task is moved back and then RADialer is started again with REORDER_TO_FRONT; the
            // InCallScreen bundle is stored for the activity to read.
            mRadialerActivity.moveTaskToBack(true);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            	mRadialerActivity.setScreenOn();
            }
        } else {
            AxLog.d ("RADialerUIEngine.pushInCallScreenToForeground() mRadialerActivity is NULL\n");
        }

        Bundle bundle = new Bundle();
        bundle.putString("force_show_screen", "InCallScreen");
        RegisterService.getService().getUIEngine().setForceOpenScreenBundle(bundle);
        Intent intent = new Intent();        
        intent.setClassName(RegisterService.getService(),  "com.belneza.RADialer.RADialer");
        // NEW_TASK is required when an activity is started from the service context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);//bring RADialer to front
        RegisterService.getService().startActivity(intent);
        // Tells the in-call screen that it came up from the background.
        mInCallScreenJustUpFromBackground = true;
    }

    public void openInCallScreen() {
        if (mRadialerActivity != null) {
            AxLog.d("RADialerUIEngine.openInCallScreen()\n");
            // Sets the flag read by isMidcallScreenUp, and the sliding menu is closed before the
            // content switch.
            midCallScreenUp = true;
            mRadialerActivity.getSlidingMenu().showContent(false);
            int fragmentID = R.string.tab_bar_title_active_calls;
            Fragment fragment = new InCallScreen(fragmentID, mRadialerActivity);
            mRadialerActivity.switchContentView((RADialerScreenAbstract) fragment, true, true, true);
        }
    }

    public void openVoiceMailScreen() {
        if (mRadialerActivity != null) {
            // Opens the voicemail screen through a ScreenEntry instead of a new fragment instance.
            ScreenEntry voiceMailEntry = new ScreenEntry(
                1,
                4,
                R.string.tab_bar_title_voice_mail,
                R.drawable.sidebar_voicemail_icon,
                VoiceMailScreen.class);
            mRadialerActivity.switchContentView(voiceMailEntry, true);
        }
    }

    private AlertDialog mIncomingAddVideoDialog = null;
    /**
     * Asks whether to accept video on call nCallID; a stale id shows nothing. OK accepts, Cancel
     * and Back reject; each path first cancels the auto-reject timer and checks the call still
     * exists, since it may have ended while the dialog was up. With no answer, the timer rejects
     * after 10 s.
     */
    private void showIncomingAddVideoDialog(final int nCallID) {
        CcApi.callStateObject callObj = m_uiState.getCallByCallId(nCallID);
        if (callObj != null) {
            if (m_currentActivity == null || !(m_currentActivity instanceof RADialer)) {
                pushInCallScreenToForeground();
            }

			String name = callObj.partyName;
			// Example: partyName Desk with party 100 gives Desk(100); an empty or null partyName
			// gives 100.
			if (name != null && name.length() != 0) { 
				name += "(" + callObj.party + ")"; 
			} else { 
				name = callObj.party; 
			} 
			
			// mRadialerActivity supplies both the string and the dialog window.
			String content = mRadialerActivity.getString(R.string.incoming_add_video, name);
            AlertDialog.Builder builder = new AlertDialog.Builder(mRadialerActivity); 
			builder.setMessage(content); 
			builder.setTitle(R.string.tab_bar_title_Video);

			builder.setPositiveButton(R.string.alert_dialog_ok,
					new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int which) { 

							if (mAutoDismissDialogHanler != null) { 
								mAutoDismissDialogHanler.removeMessages(REJECT_ADD_VIDEO_WHAT); 
							} 

							dialog.dismiss(); 
							mIncomingAddVideoDialog = null;
							CcApi.callStateObject callObj = m_uiState.getCallByCallId(nCallID); 

							if (callObj != null) { 
								acceptAddVideo(nCallID); 
							} 
						} 
					}); 

			builder.setNegativeButton(R.string.alert_dialog_cancel,
					new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int which) { 
							if (mAutoDismissDialogHanler != null) { 
								mAutoDismissDialogHanler.removeMessages(REJECT_ADD_VIDEO_WHAT); 
							} 

							dialog.dismiss(); 
							mIncomingAddVideoDialog = null;
							CcApi.callStateObject callObj = m_uiState.getCallByCallId(nCallID); 

							if (callObj != null) { 
								rejectAddVideo(nCallID); 
							} 
						} 
					}); 

            builder.setOnKeyListener(new DialogInterface.OnKeyListener() { 
                @Override 
                public boolean onKey(DialogInterface dialog, int keyCode, 
                        KeyEvent event) { 
                    boolean ret = false; 

                    switch (keyCode) { 
                        case KeyEvent.KEYCODE_BACK: 
                            if (mAutoDismissDialogHanler != null) { 
                                mAutoDismissDialogHanler.removeMessages(REJECT_ADD_VIDEO_WHAT); 
                            } 

                            dialog.dismiss(); 
                            mIncomingAddVideoDialog = null;
                            CcApi.callStateObject callObj = 
                                m_uiState.getCallByCallId(nCallID); 

                            if (callObj != null) { 
                                rejectAddVideo(nCallID); 
                            } 

                            ret = true; 
                            break; 

                        default: 
                            break; 
                    } 
                    return ret; 
                } 
            }); 

			mIncomingAddVideoDialog = builder.create(); 
			mIncomingAddVideoDialog.show();
			resetAutoRejectAddVideoDialog(nCallID);
		} 
	}

    ProgressDialog mConnectingVideoDialog = null;
	/**
	 * Runs on the UI thread; each call restarts the 11 s timeout and reuses one dialog that Back
	 * cannot close.
	 */
	public void showConnectingVideoDialog() { 
	    if (RADialer.getContext() != null) {
	        RADialer.getContext().runOnUiThread(new Runnable() { 
	            public void run() { 
	                RegisterService.getService().getVideoManager().setConnectingDialogShowing(true);

                    // Each show restarts the timeout, replacing an earlier one.
                    resetAutoDismissConnectingDialog();
	                if (mConnectingVideoDialog == null) { 
	                    mConnectingVideoDialog = new ProgressDialog(RADialer.getContext()); 
	                    mConnectingVideoDialog.setTitle(R.string.tab_bar_title_Video); 
	                    mConnectingVideoDialog.setCanceledOnTouchOutside(false); 
	                    mConnectingVideoDialog .setProgressStyle(ProgressDialog.STYLE_SPINNER); 
	                    mConnectingVideoDialog.setOnKeyListener(new DialogInterface.OnKeyListener() 
	                    { 
	                        @Override 
	                        public boolean onKey(DialogInterface dialog, int keyCode, 
	                                KeyEvent event) 
	                        { 
	                            // Consumes Back, so the spinner closes only through
	                            // dismissConnectingDialog or the timeout.
	                            return (keyCode == KeyEvent.KEYCODE_BACK);
	                        } 
	                    });
	                } 
	                if (!mConnectingVideoDialog.isShowing()) { 
	                	DialogManager.getInstance().addDialog(mConnectingVideoDialog);
	                    mConnectingVideoDialog.show();
	                } 
	            } 
	        }); 
	    }
	} 

	/**
	 * The connecting flag is cleared even with no dialog showing; the timeout is cancelled only
	 * when a dialog is actually dismissed.
	 */
	public void dismissConnectingDialog() { 
	    if (RADialer.getContext() != null) {
	        RADialer.getContext().runOnUiThread(new Runnable() { 
	            public void run() { 
	                RegisterService.getService().getVideoManager().setConnectingDialogShowing(false);

	                if (mConnectingVideoDialog != null && mConnectingVideoDialog.isShowing()) { 
	                    if (mAutoDismissDialogHanler != null) { 
	                        mAutoDismissDialogHanler.removeMessages(DISMISS_VIDEO_CONNECTING_WHAT); 
	                    } 
	                    mConnectingVideoDialog.dismiss(); 
	                    mConnectingVideoDialog = null;
	                } 
	            } 
	        }); 
	    }
	} 
	
	/**
	 * Keeps at most one pending auto-reject: a new dialog replaces the old timer, and the call id
	 * travels in arg1.
	 */
	private void resetAutoRejectAddVideoDialog(int callID) {
        checkAutoDismissDialogHandler(); 

        if (mAutoDismissDialogHanler != null) { 
            mAutoDismissDialogHanler.removeMessages(REJECT_ADD_VIDEO_WHAT); 
            Message msg = Message.obtain(); 
            msg.what = REJECT_ADD_VIDEO_WHAT; 
            msg.arg1 = callID; 
            mAutoDismissDialogHanler.sendMessageDelayed(msg, DISMISS_ADD_VIDEO_DIALOG_INTERVAL); 
        } 
	}
    
    /**
     * Restarts the 11 s timeout, so a second call inside that window pushes the deadline out
     * again.
     */
    private void resetAutoDismissConnectingDialog() {
        checkAutoDismissDialogHandler();
        if (mAutoDismissDialogHanler != null) {
            mAutoDismissDialogHanler.removeMessages(DISMISS_VIDEO_CONNECTING_WHAT);
            Message msg = Message.obtain(); 
            msg.what = DISMISS_VIDEO_CONNECTING_WHAT; 
            mAutoDismissDialogHanler.sendMessageDelayed(msg, DISMISS_CONNECTING_DIALOG_INTERVAL);
        }
    }
    
    /**
     * Created lazily on the first caller's thread, so its messages run on that thread's looper.
     * Returning false lets the Handler's own handleMessage run too, which does nothing for a plain
     * Handler.
     */
    private void checkAutoDismissDialogHandler () {
        if (mAutoDismissDialogHanler == null) { 
            mAutoDismissDialogHanler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    switch (msg.what) { 
                        case REJECT_ADD_VIDEO_WHAT: { 
                            // The dialog is dismissed but mIncomingAddVideoDialog keeps its
                            // reference; the call is rejected only if it still exists.
                            if (mIncomingAddVideoDialog != null) { 
                                mIncomingAddVideoDialog.dismiss(); 
                            } 

                            int nCallID = msg.arg1; 
                            CcApi.callStateObject callObj = 
                                m_uiState.getCallByCallId(nCallID); 
                            if (callObj != null) { 
                                rejectAddVideo(nCallID); 
                            } 
                        } 
                        break; 

                        case DISMISS_VIDEO_CONNECTING_WHAT: { 
                            VideoManager videoManager = RegisterService.getService().getVideoManager();
                            // If video is still connecting at the timeout, the user is told and
                            // the video leg is dropped; the dialog is dismissed either way.
                            if(videoManager.getVideoConnecting()) {
                                Toast.makeText(mRadialerActivity, mRadialerActivity.getString(R.string.video_time_out_drop_video), Toast.LENGTH_SHORT).show();
                                dropVideo(videoManager.getVideoCallId());
                            }
                            dismissConnectingDialog(); 
                        } 
                        break; 

                        default: 
                            break; 
                    } 
                    return false;
                }
            });
        }
	}

    /**
     * Sleeps 600 ms on the calling thread before building the dialog, then offers Continue, which
     * places an audio call to number, or Cancel.
     */
    private void showContinueWithAudioCallDialog(final String number) {
        try {
            Thread.sleep(600);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(mRadialerActivity); 
        builder.setMessage(R.string.continue_with_audio_call); 
        builder.setTitle(R.string.tab_bar_title_Video);

        builder.setPositiveButton(R.string.alert_dialog_continue, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                makeAudioCall(number);
            }
        });

        builder.setNegativeButton(R.string.alert_dialog_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();
        DialogManager.getInstance().addDialog(dialog);
        dialog.show();
    }

	/**
	 * Decodes URI escapes, turns every w into ; and every p into , and strips dashes and spaces.
	 * Example: 555-12%2034p1 decodes to 555-12 34p1 and ends as 5551234,1.
	 */
	private String refractorCallNumber(String number) {
		String new_number = Uri.decode(number)
				.replace('w', ';').replace('p', ',')
				.replaceAll("[-\\ ]", "");
		return new_number;
	}

	public void makeAudioCall(String number) {
		// makeAudioCall passes media 1 and makeVideoCall media 3; routing 0 lets the private-mode
		// and contact check decide.
		makeCall(number, 0, 1);
	}

	public void makeVideoCall(String number) {
		// Availability 0 allows video. Otherwise, when checkVoiceRSSI returns true, 2 and 3 choose
		// their own messages and other values the generic one; when it returns false the low Wi-Fi
		// signal message is shown.
		int videoAvailability = configMgr.getVideoCallAVailability();
		if (videoAvailability == 0) {
			// Only one video call at a time: an active video shows a dialog instead of dialling.
			if (RegisterService.getService().getVideoManager().getVideoActive()) {
				AlertDialog dialog = createAnotherVideoCallExistedDialog();
				DialogManager.getInstance().addDialog(dialog);
				dialog.show();
			} else { // Video call
				makeCall(number, 0, 3);
			}
		} else {
			if(RegisterService.getService().getComManager().checkVoiceRSSI()){
				int messageid = R.string.video_setting_not_possible; 
				switch (videoAvailability) {
				case 2:
					messageid = R.string.video_setting_not_possible_not_registered;
					break;
					
				case 3:
					messageid = R.string.video_setting_not_possible_personal_mode_on;
					break;
					
				default:
					messageid = R.string.video_setting_not_possible;
					break;
				}
				
				AlertDialog dialog = createVideoSettingDisableDialog(messageid);
				DialogManager.getInstance().addDialog(dialog);
				dialog.show();
			}else{
				AlertDialog dialog = createVideoSettingDisableDialog(R.string.video_wifi_signal_low);
				DialogManager.getInstance().addDialog(dialog);
				dialog.show();
			}
		}
	}

	/**
	 * Both dialog builders fall back to RADialer's context when no activity is current.
	 */
	private AlertDialog createAnotherVideoCallExistedDialog() {
		Activity activity = null;

		if (m_currentActivity != null) {
			activity = m_currentActivity;
		} else {
			activity = RADialer.getContext();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(R.string.another_video_call_existed);
		builder.setTitle(R.string.tab_bar_title_Video);
		builder.setPositiveButton(R.string.alert_dialog_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		return builder.create();
	}

	private AlertDialog createVideoSettingDisableDialog(int messageId) {
		Activity activity = null;

		if (m_currentActivity != null) {
			activity = m_currentActivity;
		} else {
			activity = RADialer.getContext();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(messageId);
		builder.setTitle(R.string.tab_bar_title_Video);
		builder.setPositiveButton(R.string.alert_dialog_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		return builder.create();
	}

	public boolean isEmergencyNumber(String number) {
		return CcApi.getInstance().isEmergencyNumber(number);
	}

	public void makeCall(String number) {
		makeCall(number, 0);
	}

	public void makeCall(String number, int routingType) {
		makeCall(number, routingType, 1);
	}

	/**
	 * Private mode 1 forces direct. Otherwise a number that matches a personal contact makes the
	 * call direct, and an unknown number stays not direct.
	 */
	public void makeCall(String number, int routingType, int callMedia) {
		boolean direct = false;
		long privateMode = configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_PRIVATE_MODE);
		if (privateMode == 1) {
			direct = true;
		}
        else {
                String id = AllContactsScreen.getContactIdByPhoneNumber(number);
                if (id != null) {
                    direct = AllContactsScreen.isPersonal(id);
            }
        }

		makeCall(number, direct, routingType, callMedia);
	}

	/**
	 * Order matters: video guard, API check, normalization, then transfer completion before
	 * new-call placement. A number dialled while a call is in state 11 without consult completes
	 * that transfer instead of starting a call.
	 */
	public void makeCall(String number, boolean direct, int routingType, int callMedia) {
		if (callMedia == 3 && !RegisterService.getService().getVideoManager().isVideoCallEnded()) {
			showDisconnectToast(RADialer.getContext().getString(R.string.operation_not_allowed_video_call_not_end), R.drawable.alert_dialog_icon);
			return;
		}
		if (!isCcApiAvailable()) {
			AxLog.w("RADialerUIEngine.makeCall(): Cannot place the call. Call control API is not available. RegisterService.getService()=%s\n", RegisterService.getService());
			return;
		}

		number = refractorCallNumber(number);
		// State 11 marks the call awaiting a transfer target.
		int callId = m_uiState.findCallIdByState(11);
		// a call in state 11 is completed as a transfer unless consulting
		if ((callId != -1) && !mIsTransferConsult) {
			AxLog.i("RADialerUIEngine.makeCall(): This call completes a transfer.\n");
			getCcApi().callCtrlTransfer(callId, number, false);
			showToast(mRadialerActivity.getResources().getString(R.string.transfer_completed));
		} 
        else if (m_uiState.hasActiveCall() && m_uiState.isCellCall()) {
			// A new outgoing call is refused while a cell call is active.
			AxLog.i("RADialerUIEngine.makeCall(): Cell call is active, reject new outgoing call.\n");
			showToast(mRadialerActivity.getResources().getString(R.string.operation_not_allowed_cell_call_is_active));
		} 
		else {
			// A free slot in state 0 is needed; with none, the request ends without any message.
			int idx = m_uiState.findCallByState(0);
			if (idx != -1) {
				// Direct flips the routing: 0 becomes 16, and a requested 16 becomes 0; a
				// non-direct call keeps it. Example: routingType 16 for a personal contact dials
				// with 0.
				if (routingType == 0) {
					routingType = direct ? 16 : routingType;
				} else if (routingType == 16) {
					routingType = direct ? 0 : 16;
				}

				// The limit is checked after normalization; a 41-character result shows the
				// failure toast and places nothing.
				if (number.length() > 40){
					showDisconnectToast(RADialer.getContext().getString(R.string.call_failed_reason_number), R.drawable.alert_dialog_icon);
					return;
				}
				getCcApi().callCtrlMakeCall(0, number, routingType, mIsTransferConsult, callMedia);
				// A placeholder in state 1 lets screens show the outgoing call before the
				// call-control layer reports it.
				CcApi.callStateObject obj = new CcApi.callStateObject();
				obj.state = 1;
				if (mIsTransferConsult) {
					// The free slot index from findCallByState is stored as the consult id, and
					// the call being transferred is moved to state 7.
					mTransferConsultCallID = idx;
					m_uiState.m_stateBeforeTransfer = 0;
					CcApi.callStateObject transferCallObj = m_uiState.findTransferringCall();
					if (transferCallObj != null) {
						transferCallObj.state = 7;
					}
				}
				obj.party = number;
				m_uiState.updateState(obj);
				startMidCallScreen();
				// Bluetooth audio is switched on only for the first call and only when a headset
				// is connected.
				if(getUIState().getNumCalls() == 1 && AudioDeviceAndroid.isBluetoothConnected()) {
					setBluetooth(true);
				}
			}
		}
	}

	/**
	 * True only when the API instance exists and reports that it is registered.
	 */
	public static boolean isSmrConnectionAvailable() {
		return isCcApiAvailable() && getCcApi().isRegistered();
	}

	public static boolean isCcApiAvailable() {
		return getCcApi() != null;
	}

	public static CcApi getCcApi() {
		return CcApi.getInstance();
	}

	/**
	 * Answers the call in ringing state 4; if isAnswering and isAnswer are both already set, the
	 * request is ignored. Video media (3) shows the connecting dialog before the API call.
	 */
	public void answer(int callMedia) {
		int id = m_uiState.findCallIdByState(4);
		if (id == -1) {
			AxUtils.axLog(2,1, "RADialerUIEngine.answer(): Failed. No call is in ringing state.\n");
		} 
        else {
			CcApi ccApi = CcApi.getInstance();
			if (ccApi != null) {
				int index = m_uiState.findCallByCallId(id);
				// The index comes from the id just found in state 4, so it points at the ringing
				// entry.
				CcApi.callStateObject obj = m_uiState.getCallStateObjects()[index];
				if (obj.isAnswering && obj.isAnswer) {
					AxUtils.axLog(2,1, "RADialerUIEngine.answer(): Already answering this call.\n");
					return;
				}
				obj.callType = 1;
				obj.startTime = System.currentTimeMillis();
				obj.isAnswer = true;
				obj.isAnswering = true;
				if (callMedia == 3) {
					showConnectingVideoDialog();
				}
				ccApi.callCtrlAnswerCall(id, callMedia);
			} 
            else {
				AxLog.e("RADialerUIEngine.answer(): Failed. Call control API not available.\n");
			}
		}
	}

	public void endCall() {
		// A ringing call is ignored instead of released. The local state 8 write is skipped only
		// when there are two or more calls and both are type 2; otherwise it marks the call as
		// ending before the reply.
		int callId = m_uiState.getActiveCallId();
		if (callId != -1 ) {
			if (m_uiState.getActiveCall().state == 4) {
				getCcApi().callCtrlIgnoreCall(callId);
			} 
            else {
				getCcApi().callCtrlReleaseCall(callId);
			}
			if (m_uiState.getNumCalls() <= 1 ||
					m_uiState.getActiveCall().type != 2 ||
					m_uiState.getInactiveCall().type != 2) {
				CcApi.callStateObject obj = new CcApi.callStateObject();
				obj.callId = callId;
				obj.state = 8;
				m_uiState.updateState(obj);
			}
		}
	}

	/**
	 * Answers the ringing call and ends the other. A video answer during active video only sets
	 * wait-for-next-video and marks the ringing call as answering, without calling the API to
	 * answer; every other case goes through answer.
	 */
	public void answerAndEnd(int answerType) {
		if (answerType == 3 && RegisterService.getService().getVideoManager().getVideoActive()) {
			RegisterService.getService().getVideoManager().setWaitForNextVideo(true);
			int id = m_uiState.findCallIdByState(4);
				if (id != -1) {
					CcApi ccApi = CcApi.getInstance();

				if (ccApi != null) {
					int index = m_uiState.findCallByCallId(id);
					if (index != -1) {
						CcApi.callStateObject obj = m_uiState.getCallStateObjects()[index];
						obj.callType = 1;
						obj.isAnswer = false;
						obj.isAnswering = true;
					}
				}
			}
		} 
        else {
			answer(answerType);
		}

		// The inactive call is ended the same way endCall ends the active one, including the
		// ringing-versus-release choice and the state 8 write.
		int callId = m_uiState.getInactiveCall().callId;
		if (callId != -1) {
			if (m_uiState.getInactiveCall().state == 4) {
				getCcApi().callCtrlIgnoreCall(callId);
			} 
            else {
				getCcApi().callCtrlReleaseCall(callId);
			}
			if (m_uiState.getNumCalls() <= 1 ||
					m_uiState.getActiveCall().type != 2 ||
					m_uiState.getInactiveCall().type != 2 ) {
				CcApi.callStateObject obj = new CcApi.callStateObject();
				obj.callId = callId;
				obj.state = 8;
				m_uiState.updateState(obj);
			}
		}
	}

	public void retrieveCall(int callID) {
		if (callID != -1) {
			getCcApi().callCtrlRetrieveCall(callID);
		}
	}

    /**
     * Completes with the active call's id; with no active call it only logs.
     */
    public void consultTransferComplete() {
        CcApi.callStateObject call = m_uiState.getActiveCall();
        if (call != null && call.callId != -1) {
            getCcApi().callCtrlConsultTransferComplete(call.callId);
        } else {
            AxLog.w("RADialerUIEngine.consultTransferComplete(): Failed. No active call.\n");
        }
    }

	public void addVideo() {
        CcApi.callStateObject call = m_uiState.getActiveCall();
        if (call != null && call.callId != -1) {
            // The connecting dialog comes first, so its timeout also covers the request.
            showConnectingVideoDialog();
            getCcApi().callCtrlAddVideo(call.callId);
        }
	}
	
	private void acceptAddVideo(int callId) {
	    showConnectingVideoDialog();
		getCcApi().callCtrlAcceptAddVideo(callId);
	}
	
	private void rejectAddVideo(int callId) {
		getCcApi().callCtrlRejectAddVideo(callId);
	}

	public void dropVideo(int nCallID) {
		getCcApi().callCtrlDropVideo(nCallID);
	}

	public void pauseVideo(int nCallID) {
		getCcApi().callCtrlPauseVideo(nCallID);
	}

	public void holdOrRetrieve() {
		CcApi.callStateObject call = m_uiState.getActiveCall();
		if (call != null && call.callId != -1) {
			// State 7 retrieves the call; any other state puts it on hold.
			if (call.state == 7) {
				getCcApi().callCtrlRetrieveCall(call.callId);
			} 
            else {
				getCcApi().callCtrlHoldCall(call.callId);
			}
		} else {
			AxLog.w("RADialerUIEngine.holdOrRetrieve(): Failed. No active call.\n");
		}
	}

	public void swap() {
		getCcApi().callCtrlSwap();
	}

	public void mergeCalls() {
		getCcApi().callCtrlMergeCalls();
	}

	public void mute(boolean enable, boolean pushNotify) {
		// pushNotify is passed through unchanged; processUACSTAEvent passes false.
		getCcApi().callCtrlSetMute(enable ? 1 : 0, pushNotify);
	}

	public void setSpeakerPhone(boolean enable) {
		getCcApi().callCtrlActivateSpeaker(enable ? 1 : 0);
	}

	public void setBluetooth(boolean enable) {
		getCcApi().callCtrlActivateBluetooth(enable ? 1 : 0);
	}

	public void keyPressed(int keyCode) {
		int callId = m_uiState.getActiveCallId();
		// DTMF goes only to the active call and only when the call state allows the dialpad.
		if (callId != -1 && m_uiState.isShowDialpadAllowed() && getCcApi() != null) {
			getCcApi().callCtrlSendDTMF(callId, keyCode);
		}
	}

	/**
	 * Marks the active call as transferring and opens main view 0 to pick a target; makeCall later
	 * completes or consults depending on mIsTransferConsult.
	 */
	public void transfer(boolean isConsult) {
		mIsTransferConsult = isConsult;
		m_uiState.callTransferring(m_uiState.m_activeCall);
		if(mRadialerActivity != null){
			ScreenManager.getInstance().updateNotificationCounter();
			mRadialerActivity.openMainView(0);
		}
	}

	/**
	 * Restores the call table from the transferring state and returns to the mid-call screen.
	 */
	public void endTransfer() {
		m_uiState.endCallTransferring();
		if(mRadialerActivity != null){
			ScreenManager.getInstance().updateNotificationCounter();
			startMidCallScreen();
		}
	}

	public boolean transferdesk() {
		// Returns false when desk transfer is unsupported or not allowed; otherwise returns true,
		// even when no call was in state 6 or 7.
		if (configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_XFER_DESK_SUPPORTED) == 0 ||
				!m_uiState.isTransferAllowed()) {
			return false;
		}

		String siptod = configMgr.getStringValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_SIP_TRANSFER_TO_DESK);

		if (siptod == null || siptod.length() == 0) {
			siptod = configMgr.getStringValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_CC_LINE1_NUMBER);
		}
		int callId = m_uiState.getActiveCallId();
		// Only the active call in state 6 or 7 is moved; it is marked as moving before the
		// transfer request goes out.
		if (callId != -1  && (callId == m_uiState.findCallIdByState(6) || callId == m_uiState.findCallIdByState(7))) {
			m_uiState.callMovingToOtherDevice(m_uiState.m_activeCall);
			getCcApi().callCtrlTransfer(callId, siptod, true);
			updateInCallScreenState();
			if (mRadialerActivity != null) {
				ScreenManager.getInstance().updateNotificationCounter();
			}
		}

		return true;
	}

	/**
	 * Refreshes only when the in-call screen is the visible page.
	 */
	public void updateInCallScreenState() {
		MainScreenPagerAdapter adapter = RADialer.viewManager
				.getPagerAdapter();
		Fragment fragment = adapter.getItem(RADialer.viewManager
				.getCurrentPage());

		if (fragment instanceof InCallScreen) {
			InCallScreen inCallScreen = (InCallScreen) fragment;
			inCallScreen.updateState();
		}
	}

	/**
	 * msgType 14 shows the transfer-failed reason and msgType 4 with error 0 the network reason;
	 * otherwise the error code decides. Codes -1 and 0 show nothing, 1 shows the success text, and
	 * unknown codes the default error. Example: error -99 shows cc_error_default.
	 */
	private void handleCcApiErrorMsg(CcApi.guimsgApiErrorConfigObject errobj) {
		String txt = null;      
        int r = errobj.error;

        switch (errobj.msgType) {
            case 14:
            {
                String fmt = RADialer.getContext().getString(R.string.call_failed_reason);
                String reason= RADialer.getContext().getString(R.string.CallStateReasonTransferFailed);
                txt = String.format(fmt, reason);
                showDisconnectToast(txt, R.drawable.alert_dialog_icon);
            }
            break;
            case 4:
            {
                if (errobj.error == 0) {
                    String fmt = RADialer.getContext().getString(R.string.call_failed_reason);
                    String reason = RADialer.getContext().getString(R.string.CallStateReasonNetworkError);
                    txt = String.format(fmt, reason);
                    showDisconnectToast(txt, R.drawable.alert_dialog_icon);
                    break;
                }
            }
            // other errors fall through to the generic handling
            default:
            {
                String str;
                switch (r) {
                case -1:
                    break;
                case -2:
                    str = RADialer.getContext().getString(R.string.cc_error_notsupported);
                    showDisconnectToast(str, R.drawable.alert_dialog_icon);
                    break;
                case -3:
                    str = RADialer.getContext().getString(R.string.cc_error_notallowed);
                    showDisconnectToast(str, R.drawable.alert_dialog_icon);
                    break;
                case -4:
                    str = RADialer.getContext().getString(R.string.cc_error_noresource);
                    showDisconnectToast (str, R.drawable.alert_dialog_icon);
                    break;
                case -5:
                    str = RADialer.getContext().getString(R.string.cc_error_nointerface);
                    showDisconnectToast(str, R.drawable.alert_dialog_icon);
                    break;
                case -6:
                    str = RADialer.getContext().getString(R.string.cc_error_voiceengine);
                    showDisconnectToast(str, R.drawable.alert_dialog_icon);
                    break;
                case -7:
                    str = RADialer.getContext().getString(R.string.cc_error_radvision);
                    showDisconnectToast (str, R.drawable.alert_dialog_icon);
                    break;
                case -8:
                    str = RADialer.getContext().getString(R.string.cc_error_rv_noactive_cellulartunnel);
                    showDisconnectToast (str, R.drawable.alert_dialog_icon);
                    break;
                case -9:
                    str = RADialer.getContext().getString(R.string.cc_error_rv_missingcondition);
                    showDisconnectToast(str, R.drawable.alert_dialog_icon);
                    break;
                case -10:
                    str = RADialer.getContext().getString(R.string.cc_error_swap_not_possible);
                    showDisconnectToast(str, R.drawable.alert_dialog_icon);
                    break;
                case -11:
                    str = RADialer.getContext().getString(R.string.cc_error_addvideo_to_cellularvoice);
                    showDisconnectToast(str, R.drawable.alert_dialog_icon);
                    break;
                case -12:
                    str = RADialer.getContext().getString(R.string.cc_error_emergency_inprogress);
                    showDisconnectToast(str, R.drawable.alert_dialog_icon);
                    break;
                case -13:
                    str = RADialer.getContext().getString(R.string.cc_error_anothercall_initiating);
                    showDisconnectToast(str, R.drawable.alert_dialog_icon);
                    break;
                case -14:
                    str = RADialer.getContext().getString(R.string.cc_error_conference_on_cdma);
                    showDisconnectToast(str, R.drawable.alert_dialog_icon);
                    break;
                case -15:
                    str = RADialer.getContext().getString(R.string.cc_error_reinvite_failed);
                    showDisconnectToast(str, R.drawable.alert_dialog_icon);
                    break;
                case 1:
                	str = RADialer.getContext().getString(R.string.cc_success);
                    showDisconnectToast(str, R.drawable.alert_dialog_icon);
                    break;

                case 0:
                	break;
                default:
                	str = RADialer.getContext().getString(R.string.cc_error_default);
                    showDisconnectToast(str, R.drawable.alert_dialog_icon);
    				break;
                }
            }
            break;
        }
	}
    
    private boolean midCallScreenUp = false;
    public void setMidCallScreenUp(boolean set) { midCallScreenUp = set; }
    public boolean isMidcallScreenUp() {
        return midCallScreenUp;
    }
    
    public boolean isMidcallScreenDone() {
    	
        return m_uiState.isMidcallScreenDone();
    }

    //~ callFacade
    public void addObserver(RADialerUIListener observer) {
        m_UIObservers.remove(observer);
        m_UIObservers.add(observer);
    }

    public void removeObserver(RADialerUIListener observer) {
        m_UIObservers.remove(observer);
    }

    //~ Observer notification.
    private void updateMidCallIconBar() {
        // The call-type icon is cleared when there is no call, or when the only call is in state
        // 9.
        if (m_uiState == null) {
            return;
        }

        CcApi.callStateObject call = m_uiState.getActiveCall();
        if (call == null || call.state == 0) {
            IconBar.setCallType(-1);
            IconBar.setPersonalCall(false);
        }
        else {
            if (m_uiState.m_numCalls == 1 && call.state == 9) {
                IconBar.setCallType(-1);
            }
            else {
                IconBar.setCallType(call.type);
            }
            // The personal icon is recomputed only for callType 2; for other types it keeps its
            // earlier value.
            if (call.callType == 2) {
                String id = null;
                if (call.party != null && call.party.length() > 0) {
                    id = AllContactsScreen.getContactIdByPhoneNumber(call.party);
                }
                if (id != null && AllContactsScreen.isPersonal(id)) {
                    IconBar.setPersonalCall(true);
                }
                else {
                    IconBar.setPersonalCall(false);
                }
            }
        }
    }

    /**
     * Runs on the handler thread in registration order; each observer sees the table as already
     * updated by handleCallState.
     */
    private void notifyCallStateListeners(CcApi.callStateObject obj) {
        for (int i = 0; i < m_UIObservers.size(); ++i) {
            m_UIObservers.elementAt(i).eventReceived(obj);
        }
    }

    /**
     * The flag is cleared once any activity is current, even one that is neither of the two types
     * that can show the dialog.
     */
    private void showConfigInvalidDialog() {
        if (m_userDisabledNeedReprovision && m_currentActivity != null) {
            if (m_currentActivity instanceof RADialer) {
                ((RADialer)m_currentActivity).showConfigInvalidDialog();
            }
            else if (m_currentActivity instanceof TroubleShootingSetting) {
                ((TroubleShootingSetting)m_currentActivity).showConfigInvalidDialog();
            }
            m_userDisabledNeedReprovision = false;
        }
    }

    /**
     * Only callType 3 calls that are not type 2 produce a notification; each one raises the count
     * until resetNumberMissedCalls.
     */
    public void showMissedSipCallNotification(CcApi.callStateObject call) {
        
        if (call.callType != 3 || call.type == 2) {
            return;
        }
        
        Context context = RegisterService.getService();
        NotificationManager notificationManager = 
            (NotificationManager)context.getSystemService(Activity.NOTIFICATION_SERVICE);
        ++m_numberMissedCalls;

        String callName;
        // Name order: a printable partyName, then a directory name for the number, then the number
        // itself, then the unknown string.
        if (call.partyName != null && TextUtils.isGraphic(call.partyName)) {
            callName = call.partyName;
        } else if (!TextUtils.isEmpty(call.party)) { 
            // The directory database is opened and closed once per notification.
            DirectoryDatabase directoryDatabase = DirectoryDatabase.getInstance(context); 
            DirectoryUserEntry entry = directoryDatabase.getDirectoryUserEntryByNumber(call.party); 
            if(entry != null){ 
                callName = entry.getFullName(); 
            }else{ 
                callName = call.party;
            }
            directoryDatabase.close();            
        } else {
            callName = context.getString(R.string.unknown);
        }

        int titleResId;
        String expandedText;
        
        // Example: the first missed call shows the single title with the caller's name; the third
        // shows the plural title with 3 in the message.
        if (1 == m_numberMissedCalls) {
            // Show the missed call notification.
            titleResId = R.string.notification_missedCallTitle;
            expandedText = callName;
        }
        else {
            // Show the missed calls notification.
            titleResId = R.string.notification_missedCallsTitle;
            expandedText = RegisterService.getService().getString(
                R.string.notification_missedCallsMsg, m_numberMissedCalls);
        }

        // Intent that opens RADialer when the notification is selected.
        Intent intent = new Intent(context, RADialer.class);
        intent.setAction(MISSED_CALL_NOTIFICATION);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        int contentStr = R.string.notification_missedCallTicker;
        // Video calls (media 3) get the video ticker text.
        if (call.callMedia == 3){
       	 	contentStr = R.string.notification_missedVideoCallTicker;
        }
        
        Notification note = new Notification(
            R.drawable.ic_stat_notify_missedcall,
            context.getString(contentStr, callName),
            call.date);
        note.setLatestEventInfo(
            context,
            context.getText(titleResId), //content title
            expandedText, //content text
            PendingIntent.getActivity(context, 0, intent, 0)); //intent
        note.flags |= Notification.FLAG_AUTO_CANCEL;

        // The same tag and id every time, so a new missed call replaces the earlier notification
        // instead of adding one.
        notificationManager.notify(MISSED_CALL_NOTIFICATION, MISSED_SIP_CALL_NOTIFICATION_ID, note);
        
    }

    public void resetNumberMissedCalls() {
        m_numberMissedCalls = 0;
    }

    public PresenceUIEngine getPeUIEngine() {
        return m_peUIEngine;
    }

    //~ Lifecycle.
    public void onActivityResume(Activity activity) {
        // Cancels the pending background and idle messages, and sends power notify 0 only when
        // m_appInForeground was false, as at start or after the background message ran.
        setCurrentActivity(activity);
        if (hasMessages(APPLICATION_GO_TO_BACKGROUND)) {
            removeMessages(APPLICATION_GO_TO_BACKGROUND);
        }
        if (hasMessages(NOTIFY_USER_IDLE)) {
            removeMessages(NOTIFY_USER_IDLE);
        }

        if (!m_appInForeground) {
            CcApi ccApi = getCcApi();
            if (ccApi != null) {
                ccApi.callCtrlPePowerNotify(0);
            }
        }
        m_appInForeground = true;
    }

    public void onActivityPause(Activity activity) {
        // The background message is posted only if none is pending and the app counts as
        // foreground; a resume within 750 ms cancels it.
        setCurrentActivity(null);
        if (m_appInForeground && !hasMessages(APPLICATION_GO_TO_BACKGROUND)) {
           sendEmptyMessageDelayed(APPLICATION_GO_TO_BACKGROUND, APPLICATION_GO_TO_BACKGROUND_TIMER);
        }
    }

    public boolean isAppInForeground() {
        return m_appInForeground;
    }

    /**
     * Off when set by hand or when the stored reverse-dial status requires it; with no stored
     * object only the manual flag counts.
     */
    public boolean needRvNotificationOff() {
        boolean rvNeedsOff = (m_rvObj == null) ? false : ReverseDialNotificationManager.needRVNotificationOff(m_rvObj.statusCode);
        return m_rvNotificationOff || rvNeedsOff;
    }

    public void setRvNotificationOff(boolean b) {
        m_rvNotificationOff = b;

        // Turning the flag off also drops the stored reverse-dial object.
        if (!b && needRvNotificationShow()) {
            removeRvNotification();
        }
    }

    /**
     * A stored reverse-dial object means a notification is due; handleMessage stores it when it
     * cannot show one.
     */
    public boolean needRvNotificationShow() {
        return m_rvObj != null;
    }

    public void setRvNotification(CcApi.reverseDialMsgObj rvObj) {
        m_rvObj = rvObj;
    }

    public void removeRvNotification() {
        setRvNotification(null);
    }

    public CcApi.reverseDialMsgObj getRvNotification() {
        return m_rvObj;
    }

	// Register Observer.
	public interface RADialerRegisterListener {
        void eventRegisterReceived();
    }

    public void addRegisterObserver(RADialerRegisterListener observer) {
        m_RegisterObservers.remove(observer);
        m_RegisterObservers.add(observer);
    }

    public void removeRegisterObserver(RADialerRegisterListener observer) {
        m_RegisterObservers.remove(observer);
    }

    /**
     * Register listeners fire after both successful and failed registration.
     */
    private void notifyRegisterListeners() {
        for (int i = 0; i < m_RegisterObservers.size(); ++i) {
            m_RegisterObservers.elementAt(i).eventRegisterReceived();
        }
    }

    /**
     * Voice Mail Observer
     */
    public interface VoicMailListener {
        void onChangeVoiceMail(int unheardVmCount);
    }

    public void addVoiceMailObserver(VoicMailListener observer) {
        m_VoiceMailObservers.remove(observer);
        m_VoiceMailObservers.add(observer);
    }

    public void removeVoiceMailObserver(VoicMailListener observer) {
        m_VoiceMailObservers.remove(observer);
        // Also removes the observer from the pending voicemail list so it gets no deferred
        // callback.
        popPendingRequest(eVoiceMailNotification, observer);
    }

    public void notifyVoiceMailListeners(int unheardVmCount) {

        for (int i = 0; i < m_VoiceMailObservers.size(); ++i) {
            m_VoiceMailObservers.elementAt(i).onChangeVoiceMail(unheardVmCount);
        }
    }

    /**
     * Contact Manager Observer
     */
    public interface ContactManagerListener {
        void onChangeContactManager(int changedReasonCode);
    }

    public void addContactManagerObserver(ContactManagerListener observer) {
        m_ContactManagerObservers.remove(observer);
        m_ContactManagerObservers.add(observer);
    }

    public void removeContactManagerObserver(ContactManagerListener observer) {
        m_ContactManagerObservers.remove(observer);
        // Also removes the observer from the pending contact list, so resumePendingRequestMessage
        // will not call it.
        popPendingRequest(eContactChangeNotification, observer);
    }

    /**
     * Sends reason code 2 to each observer queued while in the background, then drops the whole
     * list; synchronized on this engine like the push and pop methods.
     */
    public synchronized void resumePendingRequestMessage() {
        if (m_PendingRequestMessages.containsKey(eContactChangeNotification)) {
            ArrayList<Object> contactObservers = m_PendingRequestMessages.get(eContactChangeNotification);
            int size = contactObservers.size();
            for (int i = 0; i < size; ++i) {
                ((ContactManagerListener)contactObservers.get(i)).onChangeContactManager(2);
            }
        }
        m_PendingRequestMessages.remove(eContactChangeNotification);
    }

    /**
     * Adds the observer once per type; a repeat while it is still pending is ignored.
     */
    public synchronized void pushNotificationIntoPending(Integer type, Object observer) {
        ArrayList<Object> observers = m_PendingRequestMessages.get(type);
        if (observers == null) {
            observers = new ArrayList<Object>();
            observers.add(observer);
            m_PendingRequestMessages.put(type, observers);
        } else if(!observers.contains(observer)){
            observers.add(observer);
        }
    }

    public synchronized void popPendingRequest(Integer type, Object observer) {
        ArrayList<Object> observers = m_PendingRequestMessages.get(type);
        if (observers != null && observers.contains(observer)) {
            observers.remove(observer);
        }
    }

    /**
     * In the foreground observers get the given reason at once; in the background they are queued
     * and later receive 2 from resumePendingRequestMessage, not this code.
     */
    public synchronized void notifyContactManagerObservers(int changedReasonCode) {
        if (m_appInForeground) {
            for (int i = 0; i < m_ContactManagerObservers.size(); ++i) {
                m_ContactManagerObservers.elementAt(i).onChangeContactManager(changedReasonCode);
            }
        } else {
            for (int i = 0; i < m_ContactManagerObservers.size(); ++i) {
                pushNotificationIntoPending(eContactChangeNotification, m_ContactManagerObservers.elementAt(i));
            }
        }
    }

    /**                                           
     * @param msg
     *            arg1:uacsta_eve_type
     */
    public void processUACSTAEvent(Message msg) {
    	// arg1 picks the remote command; the attempt is recorded before dispatch, unknown commands
    	// included.
    	NewRelicHelpers.recordCstaAttempt(msg.arg1);
        switch (msg.arg1) {
            case 0:
                if(msg.obj != null){
                	// arg2 0x01 marks a whisper call, applied only if dialling left an active
                	// call.
                	String linedId = msg.obj.toString();
                	boolean isWhisper = (msg.arg2 == 0x01) ? true : false;
                	makeCall(linedId);
                	NewRelicHelpers.recordCallAttemptFromUACSTAEvent(linedId);
                	if (this.m_uiState.getActiveCall() != null) {
                		setWhisperPage(isWhisper);
                	}
                }
                break;
            case 1:
                answer(1);
                break;
            case 2:
                holdOrRetrieve();
                break;
            case 3:
                if(msg.obj != null){
                    // obj must be numeric text; it is parsed as the id of the call to retrieve.
                    int callID = Integer.parseInt(msg.obj.toString());
                    retrieveCall(callID);
                }
                break;
            case 4:
                if(msg.obj != null){
                    // The call id comes from arg2 and the transfer target from obj.
                    int callID = msg.arg2;
                    String transferTo = msg.obj.toString();
                    getCcApi().callCtrlTransfer(callID, transferTo, false);
                }
                break;
            case 5:
                // The local table is merged first, then the API is asked to merge.
                m_uiState.mergeCalls();
                mergeCalls();
                break;

            case 6:
                if (msg.obj != null) {
                    boolean mute;
                    // Takes the opposite of the current mute, so a non-null obj always toggles.
                    // Example: unmuted becomes muted, the API is told without a push notify, and
                    // the in-call screen is refreshed.
                    if (!m_uiState.isMute()) {
                        mute = true;
                    } else {
                        mute = false;
                    }

                    if (mute != m_uiState.isMute()) {
                        m_uiState.setMute(mute);
                        mute(mute, false);
                        updateInCallScreenState();
                    }
                }
                break;
            default:
                AxLog.d("RADialerUIEnding.processUACSTAEvent(): Unknown UACSTA Event = " + msg.arg1);
                break;
        }
    }

    /**
     * Does nothing while the video screen shows or when keep-screen-on is 1. It prefers a
     * proximity wake lock; if none can be made, it registers this engine as a proximity sensor
     * listener.
     */
    public void initProximityForTurningScreenOff() {
    	if (!RegisterService.getService().getVideoManager().isVideoScreenShowing()) {
	        AxLog.d("initProximityForTurningScreenOff()");
	        if((int)configMgr.getIntValue(configMgr.RAConfigGroupCommon, configParams.RA_KEEP_SCREEN_ON_INCALL) == 1) {
	            return;
	        }
	
	        Context mContext = RegisterService.getService();
	        
	        // The manager and sensor are fetched lazily and cleared by deinit, so each session
	        // looks them up again.
	        if (m_sensorManager == null) 
	        {
	        	m_sensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
	        }
	        	        
	        if (m_proximitySensor == null) 
	        {
	        	m_proximitySensor = m_sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
	        }
	        
	        if (m_proximitySensor == null)
	        {
	        	AxUtils.axLog(4, 0,"Device doesn't support proximity sensor\n");
	        }
	        else {
	            if (m_proximityWakeLock == null) {
	                PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
	                if(powerManager != null) {
	                    try {
	                        // Below SDK 17 the supported flags and the proximity level are read by
	                        // reflection, and the lock is made only if supported; it is not
	                        // reference counted, so one release frees it.
	                        if(Integer.parseInt(android.os.Build.VERSION.SDK) < 17) {
	                            Method method = powerManager.getClass().getDeclaredMethod("getSupportedWakeLockFlags");
	                            int supportedFlags = (Integer)method.invoke(powerManager);
	                            Field field = PowerManager.class.getDeclaredField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
	                            int proximityScreenOffWakeLock = (Integer)field.get(null);
	                            if ((supportedFlags & proximityScreenOffWakeLock) != 0x0) {
	                                m_proximityWakeLock = powerManager.newWakeLock(proximityScreenOffWakeLock,
	                                        "com.belneza.CallProximity");
	                                m_proximityWakeLock.setReferenceCounted(false);
	                            }
	                        }
	                        else {
	                            // From SDK 17 the stored level is used and the keyguard is
	                            // disabled as well; deinitProximityForTurningScreenOff re-enables
	                            // it.
	                            m_proximityWakeLock = powerManager.newWakeLock(PROXIMITY_SCREEN_OFF_WAKE_LOCK,
	                                    "com.belneza.CallProximity");
	                            KeyguardManager mKeyguardManager = (KeyguardManager) mContext.getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
	                            mKeyguardLock = mKeyguardManager.newKeyguardLock("com.belneza.CallKeyguardLock");
	
	                                    mKeyguardLock.disableKeyguard();//need remember to reenable
	                        }
	                    }
	                    catch (Exception e) {
	                        // Any reflection or platform failure leaves the wake lock null, so the
	                        // sensor path below is used.
	                        AxUtils.axLog(4, 0,"Can't get proximity wakelock\n");
	                    }
	                }
	            }
	        
	            if (m_proximityWakeLock != null) {
	                AxUtils.axLog(4, 0,"Proximity wakelock is available\n");
	                // Acquired once; a repeated init while it is held does nothing.
	                if (!m_proximityWakeLock.isHeld()) {
	                    m_proximityWakeLock.acquire();
	                    AxUtils.axLog(8, 0,"Proximity wakelock acquired\n");
	                }
	            }
	            else {
	                AxUtils.axLog(4, 0,"Proximity wakelock is unavailable, so using proximity sensor\n");
	                // Registered at most once; the first event after registering is skipped in
	                // onSensorChanged.
	                if (!m_registeredProximitySensor) {
	                	m_sensorManager.registerListener(this, m_proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
	                    m_proximityEventFirstTime = true;
	                    m_registeredProximitySensor = true;  // do not register it again
	                }
	            }
	        }
	    }
	    }

    /**
     * Undoes whichever path init took: a held wake lock is released, or the sensor listener is
     * removed. The keyguard lock is re-enabled in either case, and the sensor and manager
     * references are cleared.
     */
    public void deinitProximityForTurningScreenOff() {
        AxLog.d("deinitProximityForTurningScreenOff()");
        if (m_proximityWakeLock != null) {
            if (m_proximityWakeLock.isHeld()) {
                m_proximityWakeLock.release();
                AxUtils.axLog(8, 0,"Proximity wakelock released\n");
            }

            m_proximityWakeLock = null;
        } else if (m_sensorManager != null && m_proximitySensor != null) {
        	m_sensorManager.unregisterListener(this);
            m_proximityEventFirstTime = false;
           m_registeredProximitySensor  = false;
            AxUtils.axLog(8, 0,"Proximity sensor unregistered\n");
        }

        if(mKeyguardLock != null){
            mKeyguardLock.reenableKeyguard();
            mKeyguardLock = null;
        }

        m_proximitySensor = null;
        m_sensorManager = null;
    }

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
        // The first event after registration only clears the flag.
        if (m_proximityEventFirstTime) {
            m_proximityEventFirstTime = false;
        }
		else {
			Activity mContext = RADialer.getContext();
			boolean active = false;
			float distance = event.values[0];
			// Near means a distance from 0 up to but not including 8, and below the sensor's
			// maximum range. Example: with range 5, a reading of 0 is near and 5 is not.
			if (distance >= 0.0 && distance < PROXIMITY_THRESHOLD &&
				distance < event.sensor.getMaximumRange()) 
			{
			    active = true;
			}

			// Near sets fullscreen and clears the forced non-fullscreen flag; far does the
			// reverse.
			if (active) 
			{
				Window win = mContext.getWindow();
                win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                win.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            }
            else 
            {
            	Window win = mContext.getWindow();
                win.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                win.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
	}

    /**
     * Keeps one dialog: a showing one is returned as is, a hidden one is shown again with the
     * context it was first built with, and a new one is built only when none exists.
     */
    public Dialog showNewVoiceMailDialog(Context mContext) {
        if (mShowNewVoicemailDialog != null) {
            if(mShowNewVoicemailDialog.isShowing()){
                return mShowNewVoicemailDialog;
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                    .setTitle(R.string.voicemail)
                    .setMessage(R.string.new_voice_mail)
                    .setPositiveButton(R.string.alert_dialog_cancel_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    })
                    .setCancelable(false);
            mShowNewVoicemailDialog = builder.create();
            mShowNewVoicemailDialog.setCanceledOnTouchOutside(false);
        }

        try{
            mShowNewVoicemailDialog.show();
            DialogManager.getInstance().addDialog(mShowNewVoicemailDialog);
        }catch(WindowManager.BadTokenException ex){
            AxLog.w(ex.getMessage());
            mShowNewVoicemailDialog = null;
        }

        return mShowNewVoicemailDialog;
    }

    private ConnectionObject mCurrentConnectionObject = null;
    public ConnectionObject getCurrentConnectionObject() {
        return mCurrentConnectionObject;
    }

    /**
     * Keeps only the latest status, as a new ConnectionObject for getCurrentConnectionObject.
     */
    @Override
    public void onConnectionStausChange(boolean bSuccessful, boolean bWifi,
            boolean bVoice, String registration_status, String error_str,
            String time_str, String conection_type) {
        AxLog.d("RADialerUIEngine.onConnectionStausChange error_str:" + error_str + "\n");
        mCurrentConnectionObject = new ConnectionObject(bWifi, bSuccessful, bVoice, registration_status, error_str, time_str, conection_type);
    }

    private AlertDialog mCerttificateDialog = null;

    @Override
    public void onCertificateNeedConfirm(int sslErrorCode, String errorStr) {
        AxLog.d("RADialerUIEngine.onCertificateNeedConfirm sslErrorCode:" + sslErrorCode + " - errorStr:" + errorStr + "\n");
        Activity activity = null;
        // The provisioning screen is preferred when it exists; a certificate dialog already
        // showing blocks a second one.
        if (ProvisionActivity.getContext() != null) {
            activity = ProvisionActivity.getContext();
        } else { 
            activity = mRadialerActivity;
        }

        if (activity != null && (mCerttificateDialog == null || !mCerttificateDialog.isShowing())) {
            // After a rejection, the provisioning screen is not asked again until
            // setIsJustRejectCertiicate clears the flag.
            if(activity instanceof ProvisionActivity && mIsJustRejectCertiicate) {
                AxLog.d("RADialerUIEngine.onCertificateNeedConfirm this is ProvisionActivity and we just reject the cert, no need to display the pop-up again\n");
                return;
            }
            int messageResId = R.string.cert_smr_invalid;
            // Codes 10, 18 and 19, 27, and 29 to 31 pick specific messages; every other code keeps
            // the generic invalid-server text.
            switch (sslErrorCode) {
                case 10:
                    messageResId = R.string.cert_expired;
                    break;

                case 18:
                case 19:
                    messageResId = R.string.cert_self_signed;
                    break;

                case 27:
                    messageResId = R.string.cert_signed_by_non_trusted_authority;
                    break;

                case 29:
                case 30:
                case 31:
                    messageResId = R.string.cert_mismatch;
                    break;

                default:
                    break;
            }
            
            // The server address is formatted into the message; on the provisioning screen a
            // non-empty ABC server address replaces it.
            String server = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RASERVER_ADDRESS);
            if(activity instanceof ProvisionActivity) {
                String abcServer = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_ABCSERVER_ADDRESS);
                if(!TextUtils.isEmpty(abcServer)) {
                    server = abcServer;
                }
            }
            
            final String message = String.format(activity.getResources().getString(messageResId), server);
            final Activity act = activity;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A finishing activity gets no dialog; provisioning tasks are stopped before
                    // the dialog appears.
                    if(act == null || act.isFinishing()) {
                        return;
                    }
                    
                    if(act instanceof ProvisionActivity) {
                        ((ProvisionActivity)act).stopAllRunningTasks();
                    }
                    showCertificateDialog(act, message);
                }
            });    
        }
    }

    /**
     * Replaces any earlier certificate dialog. Accept adds the pending certificate to the trust
     * list and resumes provisioning. Reject calls notTrustPendingCertificate, sets the
     * just-rejected flag, and opens ProvisionActivity when shown from RADialer.
     */
    private void showCertificateDialog(final Activity activity, String message) {
        if (mCerttificateDialog != null) {
            mCerttificateDialog.dismiss();
            mCerttificateDialog = null;
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);
        builder.setTitle(R.string.certificate_error);
        builder.setPositiveButton(R.string.alert_dialog_accept, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                RegisterService service =  RegisterService.getService();
                if(service != null){
                    ComManager comMng = service.getComManager();
                    if(comMng != null){
                        comMng.appendPendingCertificateToTrustList();
                    }
                }
               
                if(activity instanceof ProvisionActivity) {
                    ((ProvisionActivity)activity).continueSMRProvisioning();
                }
            }

        });
        
        builder.setNegativeButton(R.string.alert_dialog_reject, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                RegisterService service =  RegisterService.getService();
                if(service != null){
                    ComManager comMng = service.getComManager();
                    if(comMng != null){
                        comMng.notTrustPendingCertificate();
                    }
                }
                mIsJustRejectCertiicate = true;
                if(activity instanceof RADialer) {
                    Intent intent = new Intent(activity, ProvisionActivity.class);
                    activity.startActivity(intent);
                }
            }
        });
        
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Every key returns true, so all keys are consumed; Back also calls
                // notTrustPendingCertificate without closing the dialog.
                boolean result = true;
                
                switch(keyCode){
                    case KeyEvent.KEYCODE_BACK:{
                        RegisterService service =  RegisterService.getService();
                        if(service != null){
                            ComManager comMng = service.getComManager();
                            if(comMng != null){
                                comMng.notTrustPendingCertificate();
                            }
                        }
                    }
                    break;
                }
                return result;
            }
        });
        
        mCerttificateDialog = builder.create();
        mCerttificateDialog.setCanceledOnTouchOutside(false);
        mCerttificateDialog.show();
    }

    private boolean mIsJustRejectCertiicate = false;
    public void setIsJustRejectCertiicate(boolean value) {
        mIsJustRejectCertiicate = value;
    }
    
    /**
     * True only when presence is on locally (above 0, with -1 read as off), on at the server
     * (exactly 1), and UC is not disabled; a missing engine counts as disabled. Example: 1, 1 and
     * not disabled gives true; 0 and 1 gives false.
     */
    public static boolean isPresenceUiNeeded() {
        boolean result = true;
        long lPresence = configMgr.getIntValue(configMgr.RAConfigGroupPeEngine, configParams.RA_I_PE_ENABLED);
        boolean isEnabledLocally = (lPresence != -1) ? ((lPresence > 0) ? true : false) : false;
        long effectivePresence = configMgr.getIntValue(configMgr.RAConfigGroupPeEngine, configParams.RA_I_PE_ENABLE_USRE_PRESENCE);
        boolean isEnabledOnServer = effectivePresence == 1;
        boolean isUcDisabled;
        if (RegisterService.getService().getUIEngine() == null ||
            RegisterService.getService().getUIEngine().getPeUIEngine() == null) {
            isUcDisabled = true;
        }
        else {
            isUcDisabled = RegisterService.getService().getUIEngine().getPeUIEngine().isUCDisabled();
        }
        
        result = (isEnabledOnServer && isEnabledLocally && !isUcDisabled) ? true : false;
        
        return result;
    }
    
    private void updateCallStatus(CcApi.callStateObject obj) {
        // Once the mid-call screen is done, audio focus is released and vibration settings
        // restored; otherwise focus is requested and notification vibration turned off.
        boolean isMidCallDone = RegisterService.getService().getUIEngine().getUIState().isMidcallScreenDone();
        AxLog.w("RADialerUIEngine.handleMessage(): received CcApi.MessageCallStatus + isMidCallDone 509: " + isMidCallDone);

        if(isMidCallDone) {
            AudioDeviceAndroid.abandonAudioFocus();
            AudioDeviceAndroid.restoreVibrationSetting();
            AudioDeviceAndroid.restoreNotificationVibrationSetting();
        }else {
            AudioDeviceAndroid.disableNotificationVibrationSetting();
            AudioDeviceAndroid.requestAudioFocus();
        }

        // A toast needs state 9, a reason other than 0 and 6 or a nonzero q850, the activity
        // context, a reason other than 14, and no toast already showing.
        if(obj.state == 9 &&
                ((obj.reason != 0 && obj.reason != 6) || obj.q850 != 0) && 
                RADialer.getContext() != null && obj.reason != 14 && !m_disconnectToastShowing) {
            int rres = mDisconnectReasonMap.containsKey(obj.reason) ?
                        mDisconnectReasonMap.get(obj.reason) : mDisconnectReasonMap.get(0);
            int cres = mQ850CauseMap.containsKey(obj.q850) ?
                        mQ850CauseMap.get(obj.q850) : mQ850CauseMap.get(0);
            String reason = RADialer.getContext().getString(rres);
            String cause = RADialer.getContext().getString(cres);

            boolean isShowDisconnectToast = true;
            String txt = null;
            int iconResource = R.drawable.alert_dialog_icon;
            // Reason 23 shows its text without an icon and q850 16 shows nothing; otherwise
            // q850Reason, then the reason text, then the cause text is used. Example: reason 1
            // with q850 0 and no q850Reason formats the CallStateReasonBusy string.
            if(obj.reason == 23){
                txt = reason;
                iconResource = 0;
            } else if (obj.q850 == 16) {
                isShowDisconnectToast = false;
            } else if(obj.q850Reason != null) {
                String fmt = RADialer.getContext().getString(R.string.call_failed_reason);
                txt = String.format(fmt, obj.q850Reason);
            } else if(obj.reason != 0) {
                String fmt = RADialer.getContext().getString(R.string.call_failed_reason);
                txt = String.format(fmt, reason);
            } else if(obj.reason == 0 && obj.q850 != 0) {
                String fmt = RADialer.getContext().getString(R.string.call_failed_reason);
                txt = String.format(fmt, cause);
            } else if(obj.reason == 0 && obj.q850 == 0) {
                String fmt = RADialer.getContext().getString(R.string.call_failed_reason);
                txt = String.format(fmt, "Reason Unknown");
            }

            if (isShowDisconnectToast) {
                showDisconnectToast(txt, iconResource);
            }
        }
    }
    
	/**
	 * Only logs the outcome of the SMS setup started on registration.
	 */
	private class SmsRegistrationDoneObserver implements SmsClientUtils.DoneObserver {

		@Override
		public void done() {
			AxLog.i("RADialerUIEngine.SmsRegistrationDoneObserver.done(): Successfully registered with the SMS server.\n");
		}

		@Override
		public void failed(String errorMessage) {
			AxLog.d("RADialerUIEngine.SmsRegistrationDoneObserver.failed(): Failed to register with the SMS server. errorMessage=%s\n", errorMessage);
		}
	}
	

}
