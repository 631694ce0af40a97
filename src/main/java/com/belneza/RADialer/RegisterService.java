/*
 * Android service that owns the native dialer stack. On creation it loads the libraries and, when
 * the client is enabled, builds the device, config, contact, alarm, HTTP, transaction,
 * communication, presence and call-control components in a fixed order, keeping them in fields
 * that the getters hand out. The static m_service lets other code reach the running instance
 * through getService() between onCreate and onDestroy, and prepareToShutdown undoes the receiver,
 * calendar, contact, engine and audio hookups. It also saves the WiFi sleep policy before forcing
 * it to 2, so restoreStateWifiSleepPolicy can put the saved value back. onMeetingStart calls for
 * meetings with a VoIP URL become a notification or an in-app reminder, plus a vibration.
 */
package com.belneza.RADialer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.belneza.RADialer.calendar.CalendarEventManager;
import com.belneza.RADialer.calendar.dao.MeetingDAO;
import com.belneza.RADialer.contact.ContactManager;
import com.belneza.RADialer.jni.ax.AxAlarmManager;
import com.belneza.RADialer.jni.ax.AxDevice;
import com.belneza.RADialer.jni.ax.AxHTTPClientAndroid;
import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.jni.ax.AxUtils;
import com.belneza.RADialer.jni.callcontrol.CcApi;
import com.belneza.RADialer.jni.callcontrol.CcTelephony;
import com.belneza.RADialer.jni.commmgr.ComManager;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;
import com.belneza.RADialer.jni.peEngine.PeApi;
import com.belneza.RADialer.jni.transmgr.TransMgrApi;
import com.belneza.RADialer.search.GlobalSearchManager;
import com.belneza.RADialer.search.SearchableService;
import com.belneza.RADialer.search.service.BuddiesSearchManager;
import com.belneza.RADialer.search.service.ContactSearchManager;
import com.belneza.RADialer.search.service.DirectorySearchManager;
import com.belneza.RADialer.search.service.FavoriteSearchManager;
import com.belneza.RADialer.search.service.IMSearchManager;
import com.belneza.RADialer.search.service.MeetingSearchManager;
import com.belneza.RADialer.search.service.RecentSearchManager;
import com.belneza.RADialer.search.service.SettingsSearchManager;
import com.belneza.RADialer.search.service.VoicemailSearchManager;
import com.belneza.RADialer.ui.InAppMeetingReminder;

import org.webrtc.voiceengine.AudioDeviceAndroid;

public class RegisterService extends Service
{
    /**
     * Set first thing in onCreate and cleared in onDestroy; getService() returns it, so it is null
     * before creation and after destruction.
     */
    static RegisterService                  m_service = null;
    /**
     * m_initialized becomes true only at the end of initialize(), while m_initializationFailed
     * records a CcApi.initialize() failure; isSuccessfullyInitialized needs both.
     */
    private boolean                           m_initializationFailed = false;
    private boolean                           m_initialized = false;
    VidyoApi                                  m_vidyoApi = null;
    /**
     * Registered once in initialize() for provisioned clients, then unregistered and nulled in
     * prepareToShutdown.
     */
    private NativeCallListener                m_receiver;
    private AxDevice m_axDevice;
    private configMgr m_cfgManager;
    private ComManager m_comManager;
    private TransMgrApi m_transMgr;
    private AxHTTPClientAndroid m_axHTTPClient;
    private CcApi         m_ccApi;
    private RADialerUIEngine m_engine;
    private AxAlarmManager m_alarmMgr;
    private ContactManager m_contactManager;
    private PeApi                           m_peApi;
    private VideoManager                    m_VideoManager;
    private CalendarEventManager           mCalendarManager;

    private final IBinder                   m_binder = new LocalBinder();

    private static final String TAG = "RegisterService";
    private static final int MEETING_NOTIFICATION_ID = 5;

    /**
     * WiFi sleep policy assumed until the current one is saved.
     */
    private int m_stateWifiSleepPolicy = 2;

    /**
     * Returned from onBind, so clients bound in the same process get this service instance
     * directly.
     */
    public class LocalBinder extends Binder {
        RegisterService getService() {
            return RegisterService.this;
        }
    }

    @Override
    public void onCreate()
    {
        CrashHandler.Install();

        // Published before super.onCreate() and initialize(), so components created during
        // initialization can already call getService().
        m_service = this;

        super.onCreate();

        // Libraries load in every case, even when the client is disabled and initialize() is
        // skipped; the WiFi and calendar steps below also run either way.
        RADialer.loadLibs(this);

        boolean clientEnabled = RADialer.isClientEnabled(this);

        if ( clientEnabled )
        {
            AxLog.i("RegisterService.onCreate(): Initializing.\n");
            initialize();
        }
        else
        {
            AxLog.w("RegisterService.onCreate(): Service started but client is not enabled. Skipping initialization.\n");
        }

        // Backup WiFi sleep policy before updating it:
        saveStateWifiSleepPolicy();
        // Change WiFi sleep policy:
        setStateWifiSleepPolicy( 2 /* WIFI_SLEEP_POLICY_NEVER */ );

        //Start off the first alarm to clean IM store history
        CleanIMHistoryManager.getInstance(this).startAlarm();

        // Always assigned here, because prepareToShutdown, onCalendarSettingsChanged and
        // onMeetingStart use mCalendarManager without a null check.
        mCalendarManager = CalendarEventManager.getInstance(this);
        // The meetings are loaded from the start while calendar conference dialing is on, as the
        // settings screen shows it by default.
        if (configMgr.getIntValue(configMgr.RAConfigGroupCommon, configParams.RA_I_CALENDAR_CONF_DIALER, 1L) != 0)
            mCalendarManager.onStart();
    }

    /**
     * Releases what onCreate and initialize() hooked up; the receiver, contact manager and com
     * manager are nulled, so a second call skips them. onDestroy calls this while m_service still
     * points here.
     */
    public void prepareToShutdown()
    {
        if ( null != m_receiver )
        {
            unregisterReceiver(m_receiver);
            m_receiver = null;
        }

        // Stop the calendar timers and receiver
        mCalendarManager.onStop();

        if (m_contactManager != null)
        {
            m_contactManager.prepareToShutdown();
            m_contactManager = null;
        }

        if ( m_engine != null )
            m_engine.removeConnectionStatusListener();

        if ( m_comManager != null )
        {
            m_comManager.unregisterReceivers();
            m_comManager = null;
        }

        // Pairs with the AudioDeviceAndroid.SetContext(this) that initialize() does for
        // provisioned clients.
        AudioDeviceAndroid.ClearContext();
    }

    @Override
    public void onDestroy()
    {
        AxLog.d("RegisterService.onDestroy(): Preparing to exit.\n");
        // Cleared after shutdown: releasing the components still reaches them through getService().
        prepareToShutdown();
        m_service = null;
        AxLog.i("RegisterService.onDestroy(): Exiting.\n");
        AxUtils.flushLog();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return m_binder;
    }

    /**
     * True once initialize() has run to its end, even when CcApi failed; isSuccessfullyInitialized
     * is the stricter check.
     */
    public boolean isInitialized()
    {
        return (m_initialized);
    }

    public boolean isSuccessfullyInitialized()
    {
        return (m_initialized && !m_initializationFailed);
    }

    /**
     * Registers each search provider with the GlobalSearchManager singleton under its SearchType;
     * initialize() calls this after the ContactManager is built and before that manager is
     * initialized.
     */
    private void startManagers() {
        RegisterService.getService();


        GlobalSearchManager gsm = GlobalSearchManager.getInstance();
        gsm.registerSearchService(SearchableService.SearchType.LOCAL_CONTACTS_SEARCH, ContactSearchManager.getInstance());
        gsm.registerSearchService(SearchableService.SearchType.FAVORITES_SEARCH, FavoriteSearchManager.getInstance());
        gsm.registerSearchService(SearchableService.SearchType.ENTERPRISE_CONTACTS_SEARCH, DirectorySearchManager.getInstance());
        gsm.registerSearchService(SearchableService.SearchType.MEETINGS_SEARCH, MeetingSearchManager.getInstance());
        gsm.registerSearchService(SearchableService.SearchType.RECENT_CALLS_SEARCH, RecentSearchManager.getInstance());
        gsm.registerSearchService(SearchableService.SearchType.BUDDIES_SEARCH, BuddiesSearchManager.getInstance());
        gsm.registerSearchService(SearchableService.SearchType.IMS_SEARCH, IMSearchManager.getInstance());
        gsm.registerSearchService(SearchableService.SearchType.VOICEMAIL_SEARCH, VoicemailSearchManager.getInstance());
        gsm.registerSearchService(SearchableService.SearchType.SETTINGS_SEARCH, SettingsSearchManager.getInstance());
    }

    /**
     * Builds the components in dependency order: device and config first so config values can be
     * read, then contacts and search, alarms, HTTP, transactions and communications, and presence
     * and call control only when provisioned. The flags are reset on entry so a repeated call
     * starts clean, and m_initialized is set last, even if CcApi failed.
     */
    public void initialize()
    {
        m_initialized = false;
        m_initializationFailed = false;

        m_axDevice = new AxDevice(this);
        m_axDevice.initialize();
        m_cfgManager = new configMgr();
        m_cfgManager.initialize();
        m_engine = new RADialerUIEngine();
        boolean isProvisioned = RADialer.isProvisioned();

        if (isProvisioned) {
            // The long config value is cast to int and compared with 0xFFFFFFFF; only on a match
            // is presence configured from the stored user id.
            int peEnabled = (int) configMgr.getIntValue(configMgr.RAConfigGroupPeEngine, configParams.RA_I_PE_ENABLED);
            if (peEnabled == 0xFFFFFFFF) {
                String userId = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RAMP_USR_ID);
                configMgr.setPresenceConfig(userId, null);
            }
        }

        m_contactManager = new ContactManager(this);
        startManagers();
        m_contactManager.initialize();
        AxUtils.changeLogLocation(false);

        m_alarmMgr = new AxAlarmManager(this);
        m_alarmMgr.initialize();

        m_axHTTPClient = new AxHTTPClientAndroid();
        m_axHTTPClient.initialize();

        //after m_axHTTPClient has been initialized
        m_transMgr = new TransMgrApi();
        m_transMgr.initialize(null);

        m_comManager = new ComManager(this);
        m_comManager.initialize(isProvisioned);

        //register this object to receive notifications from com manager
        m_engine.addConnectionStatusListener();

        if (isProvisioned) {
            // Audio gets this context before PeApi and CcApi are set up; prepareToShutdown clears
            // it again.
            AudioDeviceAndroid.SetContext(this);
            m_peApi = new PeApi();
            m_peApi.initialize();

            m_ccApi = new CcApi();
            // The engine is attached as the message handler, and VideoManager is built on the same
            // engine, before CcApi.initialize() runs.
            m_ccApi.setMessageHandler(m_engine);
            m_VideoManager = new VideoManager(m_engine);
            boolean initResult = m_ccApi.initialize(this);

            if ( !initResult )
            {
                AxLog.e("RegisterService.initialize(): Application initialization failed. CcApi.initialize() failed.\n");
                // Initialization goes on after this failure; the flag only blocks the power notify
                // below and makes isSuccessfullyInitialized false.
                m_initializationFailed = true;
            }

            // The null check keeps repeated initialize() calls from registering a second receiver.
            if (null == m_receiver )
            {
                IntentFilter intentfilter = new IntentFilter();
                intentfilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                intentfilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
                intentfilter.addAction(Intent.ACTION_HEADSET_PLUG);
                intentfilter.addAction(Intent.ACTION_USER_PRESENT);
                intentfilter.addAction(Intent.ACTION_SCREEN_OFF);
                intentfilter.addAction(Intent.ACTION_SCREEN_ON);
                intentfilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

                m_receiver = new NativeCallListener();
                registerReceiver(m_receiver, intentfilter);
            }

            // When the app starts in the background, the stack gets the screen-off notify (the log
            // names it ePowerScreenoff), and message 102 is queued on the engine to fire after
            // 300000 ms, which is five minutes.
            if (!m_initializationFailed && !m_engine.isAppInForeground())
            {
                AxUtils.axLog(Log.INFO, 1, "RegisterService callCtrlPePowerNotify: ePowerScreenoff\n");
                m_ccApi.callCtrlPePowerNotify(2);
                m_engine.sendEmptyMessageDelayed(102, 300000L);
            }

            AxUtils.axLog(Log.INFO, 1, "RADialer initialization complete\n");
        }
        else
        {
            AxUtils.axLog(2, 1, "RADialer is not provisioned <<<<<\n");
        }

        if (isProvisioned) {

            AxUtils.changeLogLocation(false);
        }

        // Set on the unprovisioned path and after a CcApi failure as well.
        m_initialized = true;
    }

    public void onStart(Intent intent, int startid)
    {
        super.onStart(intent, startid);
    }

    public CcApi getCcApi()
    {
        return m_ccApi;
    }

    public CcTelephony getCcTelephony()
    {
        // Null when CcApi was never created, as for an unprovisioned or disabled client.
        return ( (m_ccApi != null) ? m_ccApi.m_telephony : null );
    }

    public AxDevice getAxDevice()
    {
        return m_axDevice;
    }

    public ComManager getComManager()
    {
        return m_comManager;
    }


    public RADialerUIEngine getUIEngine(){
        return m_engine;
    }

    public AxAlarmManager getAlarmManager()
    {
        return m_alarmMgr;
    }

    public PeApi getPeApi() {
        return m_peApi;
    }

    public ContactManager getContactManager() {
        return m_contactManager;
    }

    public static RegisterService getService() {
        return m_service;
    }

    public VideoManager getVideoManager() {
        return m_VideoManager;
    }

    /**
     * Reads the current system setting through m_service and falls back to 0 when it is unset;
     * onCreate calls this before forcing the policy to 2, so restore can return to the earlier
     * value.
     */
    public void saveStateWifiSleepPolicy() {
        m_stateWifiSleepPolicy = android.provider.Settings.System.getInt(
            m_service.getContentResolver(), android.provider.Settings.System.WIFI_SLEEP_POLICY, 0 );
    }

    public void setStateWifiSleepPolicy( int stateWifiSleepPolicy ) {
        android.provider.Settings.System.putInt( m_service.getContentResolver(),
            android.provider.Settings.System.WIFI_SLEEP_POLICY, stateWifiSleepPolicy );
    }

    /**
     * Restores the WiFi sleep policy based on the state that existed right before
     * the client's application started.
     */
    public void restoreStateWifiSleepPolicy() {
        android.provider.Settings.System.putInt( m_service.getContentResolver(),
            android.provider.Settings.System.WIFI_SLEEP_POLICY, m_stateWifiSleepPolicy );
    }

    /**
     * True only when the saved policy was not 2 and the config flag shows the dialog has not been
     * shown; a saved 0 with flag 0 gives true, and a saved 2 gives false whatever the flag.
     */
    public boolean isNeedShowWifiSleepPolicyDialog() {
        int dialogIsShown = (int)configMgr.getIntValue( configMgr.RAConfigGroupCommon,
            configParams.RA_I_WIFI_SLEEP_POLICY_NOTIFICATION_SHOWN );

        return m_stateWifiSleepPolicy != 2 /* WIFI_SLEEP_POLICY_NEVER */  &&
            dialogIsShown == 0;
    }

    /**
     * Starts or stops the calendar manager to follow the setting, the same calls that onCreate and
     * prepareToShutdown make.
     */
    public void onCalendarSettingsChanged(boolean isSettingEnabled) {
        if (isSettingEnabled) {
            mCalendarManager.onStart();
        }
        else {
            mCalendarManager.onStop();
        }
    }

    /**
     * Looks the meeting up by id: an unknown id is logged and ignored, and a meeting without a
     * VoIP URL produces no reminder. The advanced flag is passed to the reminder and otherwise
     * only logged.
     */
    public void onMeetingStart(boolean advancedReminder, long meetingId) {
        MeetingDAO.MeetingEvent meeting = mCalendarManager.findMeetingById(meetingId);
        if (meeting == null) {
            Log.w("CalendarReg", "onMeetingStart() - Meeting not found. id= " + meetingId);
            return;
        }

        String contact = meeting.getVoipUrl();
        if (contact != null) {
            Log.d("CalendarReg", "onMeetingStart() - meeting= " + meeting);
            showReminder(advancedReminder, meeting);
        }

        if (advancedReminder) {
            Log.d("CalendarReg", "onMeetingStart() - This is an advanced reminder");
        }
    }

    private void showReminder(boolean isAdvancedReminder, MeetingDAO.MeetingEvent meeting) {
        // "Background" means there is no UI engine or it has no current activity.
        boolean appInBackground = getUIEngine() == null || getUIEngine().getCurrentActivity() == null;

        // In the background the reminder is a system notification; otherwise the
        // InAppMeetingReminder activity is started directly.
        if (appInBackground) {
            Intent intent = new Intent(this, RADialer.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("MeetingObject_INTENT_ACTION");
            intent.putExtra("AdvancedMeetingReminder", isAdvancedReminder);
            intent.putExtra("MeetingObject", meeting.getId());

            // Tapping the notification reopens RADialer with the meeting id and the advanced flag.
            // Request code 0 with FLAG_UPDATE_CURRENT makes a later reminder overwrite the extras
            // of the existing pending intent, and auto-cancel removes the notification on tap.
            Notification notification = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setContentTitle(meeting.getTitle())
                    .setContentText(meeting.getFormattedTime())
                    .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                    .setAutoCancel(true)
                    .setShowWhen(false)
                    .build();

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed tag "MeetingAlarm" and id MEETING_NOTIFICATION_ID make a new meeting
            // notification replace the earlier one instead of stacking.
            notificationManager.notify("MeetingAlarm", MEETING_NOTIFICATION_ID, notification);
        }
        else{
            showInAppMeetingReminder(isAdvancedReminder, meeting);
        }

        // Runs in both branches. The pattern waits 0 ms, vibrates 250 ms, pauses 250 ms and
        // vibrates 250 ms; -1 means no repeat.
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(new long[]{0,250,250,250}, -1);

        Log.d("CalendarReg", "showReminder() - Notification queued. appInBackground= "+appInBackground);
    }

    /**
     * Starts InAppMeetingReminder with the same extras as the notification; NEW_TASK is required
     * because the start comes from a service context rather than an activity.
     */
    private void showInAppMeetingReminder(boolean isAdvancedReminder, MeetingDAO.MeetingEvent meeting) {
        Intent intent = new Intent(this, InAppMeetingReminder.class );
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("AdvancedMeetingReminder",  isAdvancedReminder);
        intent.putExtra("MeetingObject",  meeting.getId());

        startActivity(intent);
    }

}
