/*
 * Troubleshooting settings screen that loads debug-logging values from configMgr into preference
 * widgets and writes user changes back through onSharedPreferenceChanged, reloading native logging
 * through AxUtils where a branch requires it. It also shows Wi-Fi and GSM details in a sliding
 * drawer, and runs log upload, email and clear requests as RAMPRequestTask jobs. While the drawer
 * is open, the action preferences ignore clicks and the preference list is disabled. The static
 * m_requestTaskTroubleShooting outlives fragment instances: onPause detaches it and removes result
 * dialogs, and onPageSelected later calls checkShowDialog, which reattaches the task and shows the
 * dialog matching its state. onCreateContentView reads views from the layout inflated in
 * addContentLayout, so addContentLayout must run first.
 */
package com.belneza.RADialer.ui.mainscreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.belneza.RADialer.LogfileRequest;
import com.belneza.RADialer.R;
import com.belneza.RADialer.RADialer;
import com.belneza.RADialer.RADialerUIEngine;
import com.belneza.RADialer.RAMPRequestTask;
import com.belneza.RADialer.RAMRRequest;
import com.belneza.RADialer.RegisterService;
import com.belneza.RADialer.dialog.DialogManager;
import com.belneza.RADialer.jni.ax.AxUtils;
import com.belneza.RADialer.jni.ax.LogItem;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;
import com.belneza.RADialer.ui.DialogFragmentWrapper;
import com.belneza.RADialer.ui.MultiSelectedListPreference;
import com.belneza.RADialer.ui.slidingmenu.framework.RADialerSettingScreenAbstract;
import com.belneza.RADialer.ui.slidingmenu.framework.SlidingBaseActivity;

/**
 * Acts as its own listener for preference storage changes, touches on the content area, preference
 * clicks, registration events and dialog creation by id through DialogFragmentWrapper.
 */
public class SettingsTroubleshootingScreen
    extends RADialerSettingScreenAbstract
    implements  SharedPreferences.OnSharedPreferenceChangeListener,
                View.OnTouchListener,
                Preference.OnPreferenceClickListener,
                Preference.OnPreferenceChangeListener,
                RADialerUIEngine.RADialerRegisterListener,
                DialogFragmentWrapper.OnCreateDialogFragmentListener {

    /**
     * onTouch compares the touched view's id with this layout's id to decide whether to swallow
     * the touch.
     */
    LinearLayout contentLayout;
    ListView list;
    /**
     * These six text views are looked up only inside setDebugDisplayView's branch for non-null
     * Wi-Fi connection info.
     */
    TextView connected_rssi;
    TextView local_ip_address;
    TextView connected_bssid;
    TextView mac_address;
    TextView connected_lac;
    TextView connected_ssid;
    SlidingDrawer slidingDrawer;

    /**
     * Set by the drawer open and close listeners and returned by onTouch.
     */
    boolean isSlidingDrawerOpened = false;
    /**
     * Last SIP logging state seen, loaded from config in createDebugSettings, so that only a real
     * change shows the restart dialog.
     */
    boolean sipLogEnabled = false;

    // settings layout
    private RelativeLayout mTroubleshootingLayout;

    /**
     * Passes this class, the title resource and the hosting activity to the base screen.
     */
    public SettingsTroubleshootingScreen(int titleResId, SlidingBaseActivity context) {
        super(SettingsTroubleshootingScreen.class, titleResId, context);
        
        // retain this fragment across configuration changes
        setRetainInstance(true);
    }
    
    /**
     * Stays null when onCreate returns early after a failed initialization, which is why onResume
     * and onDestroy check it.
     */
    private SharedPreferences mSharedPreferences;
    /**
     * Context for every AlertDialog.Builder here and for the input-method service; set in onAttach
     * and again in onCreate.
     */
    private Activity m_ActivityTroubleShootingSetting;  
    /**
     * Owner handed to each new RAMPRequestTask and reattached by checkShowDialog.
     */
    private Fragment m_Fragment;
    private ProgressDialog m_dialogProgress = null;    
    /**
     * Set when the back key cancels the progress dialog. The follow-up dialogs' back handlers then
     * only clear it once instead of dismissing themselves.
     */
    private boolean m_usingBackToCancel = false;
    /**
     * Dialog ids passed to DialogFragmentWrapper.showDialog and removeDialog, and switched on in
     * onCreateDialog.
     */
    public final static int DIALOG_PROGRESS = 0;
    public final static int DIALOG_COMPLETE_UPLOAD = 1;
    public final static int DIALOG_COMPLETE_CLEAR = 2;
    public final static int DIALOG_CANCELLED_UPLOAD = 3;
    public final static int DIALOG_FAILED_LOGFILE = 4;
    public final static int DIALOG_UPLOAD_PROMPT_SUBJECT = 6;
    public final static int DIALOG_RESTART_CLIENT = 7;
    public final static int DIALOG_INVALID_CONFIG = 8;
    public final static int DIALOG_CLEAR_LOG_CONFIRM = 9;

    /**
     * Static, so a running upload or clear survives recreation of this fragment. destroyTask
     * cancels it and sets it back to null.
     */
    public static RAMPRequestTask m_requestTaskTroubleShooting = null;

    /**
     * Keeps the activity early so dialog builders have a context before onCreate runs.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        m_ActivityTroubleShootingSetting = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes sure the register service is initialized before the screen subscribes to its
        // events.
        super.onCreate(savedInstanceState);
        
        // initialize RegisterService and declare interest in registration events
        RegisterService registerService = RegisterService.getService();
        if (null != registerService) {
            if (!registerService.isInitialized()) {
                registerService.initialize();
            }

            // When initialization did not succeed, the method logs, shows the exit dialog and
            // returns without setting mSharedPreferences or m_Fragment.
            if (!registerService.isSuccessfullyInitialized()) {
                AxUtils.safeLog(
                        0,
                        1,
                        "SettingsNetworkScreen.onCreate(): Application initialization failed. Exiting.\n");
                RADialer.showExitDialog(getActivity());
                return;
            }

            RADialerUIEngine uiEngine = registerService.getUIEngine();
            if (null != uiEngine) {
                // Registers for registration events; eventRegisterReceived does nothing with them.
                uiEngine.addRegisterObserver(this);
            }
        } else {
            // A missing service is only logged, and the rest of onCreate still runs.
            AxUtils.safeLog(2, 1,  "SettingsNetworkScreen.onCreate(): RegisterService is NULL.\n");
        }

        // The same default preferences whose change listener onResume registers and onDestroy
        // removes.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        m_ActivityTroubleShootingSetting = this.getActivity();
        m_Fragment = this;
    }

    @Override
    public void loadHeader() {
        // Uses the header layout variant without a right-hand icon.
        createHeader(R.layout.screen_header_no_right_icon);
    }

    @Override
    public void setContentMenu() {
        // The base menu is set up first, then the title view and text are set on the action bar.
        super.setContentMenu();
        mActionBar.setTitle(R.id.tv_primary_title);
        mActionBar.setPrimaryTitle(R.string.title_trouble_shooting);
    }

    /**
     * Inflates the screen body and appends it to the base main layout. It must precede
     * onCreateContentView, which looks up the drawer and content views inside
     * mTroubleshootingLayout.
     */
    @Override
    protected void addContentLayout() {
        LinearLayout mainLayout = getMainLayout();
        
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        mTroubleshootingLayout = (RelativeLayout) inflater.inflate(R.layout.settings_trouble_shooting_main_view, null);
        // Hands the layout's android.R.id.list view to the base class as the list for the
        // preference entries.
        setListview((ListView) mTroubleshootingLayout.findViewById(android.R.id.list) );
        mainLayout.addView(mTroubleshootingLayout);
    }
    
    /**
     * The drawer is looked up before createPreferenceHierarchy because createDebugSettings and its
     * helpers call slidingDrawer.isOpened().
     */
    @Override
    protected void onCreateContentView(PreferenceManager pref) {
        slidingDrawer = (SlidingDrawer)  mTroubleshootingLayout.findViewById(R.id.slidingDrawer);        
        contentLayout = (LinearLayout)  mTroubleshootingLayout.findViewById(R.id.contentLayout);

        setSlidingDrawerListener();
        
        createPreferenceHierarchy();     
        setDebugDisplayView();
        
        // Only audio_settings is routed to this class's onPreferenceClick; the three action
        // preferences get their own anonymous listeners.
        Preference ps = pref.findPreference("audio_settings");
        ps.setOnPreferenceClickListener(this);
    }

    /**
     * Preference XML that defines the keys looked up throughout this class.
     */
    @Override
    protected int loadContentViewFromXml() {
        return R.xml.settings_trouble_shooting;
    }


    /**
     * Opening the drawer disables the preference list underneath and sets isSlidingDrawerOpened;
     * closing it re-enables the list and clears the flag.
     */
    public void setSlidingDrawerListener() {
        slidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {

            @Override
            public void onDrawerOpened() {
                isSlidingDrawerOpened = true;
                
                ((ListView) mTroubleshootingLayout.findViewById(android.R.id.list)).setEnabled(false);
            }
        });
        slidingDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
            @Override
            public void onDrawerClosed() {
                isSlidingDrawerOpened = false;
                
                ((ListView) mTroubleshootingLayout.findViewById(android.R.id.list)).setEnabled(true);
            }
        });
    }

    /**
     * Returns true, consuming the event, only for the content layout while the drawer is open. Any
     * other view gets false, so its touch proceeds normally.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.contentLayout) {
            return isSlidingDrawerOpened;
            
        }
        return false;
    }


    /**
     * Reads the current Wi-Fi connection info and, on GSM phones only, the cell location, then
     * fills the drawer's text views. Missing values show the not_available string.
     */
    public void setDebugDisplayView() {

        WifiManager      m_wifiManager         = (WifiManager)       mContext.getSystemService(Context.WIFI_SERVICE);    
        TelephonyManager m_telephonyManager    = (TelephonyManager)  mContext.getSystemService(Context.TELEPHONY_SERVICE);

        WifiInfo wifiInfo = m_wifiManager.getConnectionInfo(); 
        GsmCellLocation gsmCell = null; 
        TelephonyManager phone = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // On non-GSM phone types gsmCell stays null, so the LAC view is left as the layout defines
        // it.
        if (phone.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {  
            gsmCell = (GsmCellLocation) m_telephonyManager.getCellLocation();   
        }   

        if (wifiInfo != null) {             
            connected_rssi        = (TextView) mTroubleshootingLayout.findViewById(R.id.connected_rssi);
            local_ip_address        = (TextView) mTroubleshootingLayout.findViewById(R.id.local_ip_address);
            connected_bssid        = (TextView) mTroubleshootingLayout.findViewById(R.id.connected_bssid);
            mac_address            = (TextView) mTroubleshootingLayout.findViewById(R.id.mac_address);
            connected_ssid        = (TextView) mTroubleshootingLayout.findViewById(R.id.connected_ssid);
            connected_lac    = (TextView) mTroubleshootingLayout.findViewById(R.id.connected_lac);

            String bssid = wifiInfo.getBSSID() ;    
            setTextView(connected_bssid, bssid);
            String ssid = wifiInfo.getSSID();
            setTextView(connected_ssid, ssid);
            String macAddr = wifiInfo.getMacAddress();   
            setTextView(mac_address, macAddr);

            // An RSSI of 0 displays as not available through setNumberView. Real readings are
            // negative, for example -65, and display as "-65".
            int rssi = wifiInfo.getRssi();  
            setNumberView(connected_rssi, rssi);
            
            int ipAddress = wifiInfo. getIpAddress();  
            String ipString = String.format(
                    "%d.%d.%d.%d",
                   (ipAddress & 0xff),
                   (ipAddress >> 8 & 0xff),
                   (ipAddress >> 16 & 0xff),
                   (ipAddress >> 24 & 0xff));              
            setTextView(local_ip_address, ipString);
           
        }

        if (gsmCell != null) {  
            int lac = gsmCell.getLac();
            setNumberView(connected_lac, lac);
        }       

    }

    /**
     * Null or empty strings are replaced by the localized not_available text; every other string
     * is shown unchanged.
     */
    public void setTextView(TextView textView, String str) {     
        if (str == null || str.equals("")) {
            textView.setText(this.getText(R.string.not_available));
        } else {
            textView.setText(str );  
        }
    }

    /**
     * Zero counts as "no value" and shows not_available. Any other number, including negatives, is
     * shown in decimal.
     */
    public void setNumberView(TextView textView, int num) {     
        if (num == 0) {
            textView.setText(this.getText(R.string.not_available));
        } else {
            textView.setText("" +  num);  
        }
    }     

    @Override
    public void onPause() {
        super.onPause();
        // The task's fragment reference is cleared so a paused screen is not used by the task.
        if (m_requestTaskTroubleShooting != null) {
            m_requestTaskTroubleShooting.setFragment(null);
            RAMRRequest currentRequest = m_requestTaskTroubleShooting.getRequest();
            // While a request exists, the task is left running and only its progress and result
            // dialogs are removed, so checkShowDialog can show the right one when the page is
            // selected again.
            if (null != currentRequest) {
                DialogFragmentWrapper.removeDialog(getFragmentManager(), DIALOG_PROGRESS);
                DialogFragmentWrapper.removeDialog(getFragmentManager(), DIALOG_COMPLETE_CLEAR);
                DialogFragmentWrapper.removeDialog(getFragmentManager(), DIALOG_CANCELLED_UPLOAD);
                DialogFragmentWrapper.removeDialog(getFragmentManager(), DIALOG_FAILED_LOGFILE);
                DialogFragmentWrapper.removeDialog(getFragmentManager(), DIALOG_COMPLETE_UPLOAD);
            } else {
                // A task holding no request is cancelled and dropped.
                destroyTask();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Pairs with the registration in onResume.
        if (mSharedPreferences != null) {
            mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }
 
    
    /**
     * Dispatches on the changed key. Each branch writes the new value into the debug config group,
     * and most also push it to the native logger or refresh the list summary.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("enable_siplog")) {
            boolean enable_siplog = sharedPreferences.getBoolean(key, false);
            // Comparing with the cached value keeps repeated notifications of the same state from
            // writing config again or re-showing the restart dialog.
            if (enable_siplog != sipLogEnabled) {
                configMgr.setIntValue(configMgr.RAConfigGroupDebug, configParams.RA_I_DBG_LOGGING_SIP, (enable_siplog ? 1L : 0L));
                DialogFragmentWrapper.showDialog(getFragmentManager(), this, DIALOG_RESTART_CLIENT); // restart client to enable
                sipLogEnabled = enable_siplog;
            }
        }
        else if(key.equals("webrtc_log_level")) {
            // The stored string is parsed as a decimal integer, and that raw value is written to
            // config before any range check.
            String log_level = sharedPreferences.getString(key, "0");
            int value = new Integer(log_level).intValue();
            configMgr.setIntValue(configMgr.RAConfigGroupDebug, configParams.RA_I_DBG_LOGGING_WEBRTC, value);  
            ListPreference listPref = (ListPreference) this.getPreferenceManager().findPreference("webrtc_log_level");
            // The range check applies only to the list index shown. For example, a value of 3 is
            // stored in config as 3, but the list shows index 1.
            if (value==-1 || value > 2) value = 1;  // fall back to a valid index
            // The list entry at the chosen index becomes the current value, and its label becomes
            // the summary.
            listPref.setValueIndex(value);
            CharSequence entry = listPref.getEntry();
            String summary = entry.toString();
            listPref.setSummary(summary);                          
        }
        else if (key.equals("vidyo_log_level")) {
            // Same flow as the WebRTC branch, with a default of "1" and valid list indices 0 to 4.
            String log_level = sharedPreferences.getString(key, "1");
            int value = new Integer(log_level).intValue(); 

            configMgr.setIntValue(configMgr.RAConfigGroupDebug, configParams.RA_I_DBG_LOGGING_VIDYO, value);  

            ListPreference listPref = (ListPreference) this.getPreferenceManager().findPreference("vidyo_log_level");
            if (value==-1 || value > 4) value = 1;  // fall back to a valid index
            listPref.setValueIndex(value);
            CharSequence entry = listPref.getEntry();
            String summary = entry.toString();
            listPref.setSummary(summary);                                      
        }
        else if (key.equals("enable_log")) {
            boolean enable_log = sharedPreferences.getBoolean(key, false);
            // Stores 1 or 0 and reloads the native log-enable flag with the same boolean.
            configMgr.setIntValue(configMgr.RAConfigGroupDebug, configParams.RA_I_DBG_LOGGING, (enable_log ? 1L : 0L));
            AxUtils.axReloadDebugLogEnable(enable_log);
        }
        else if (key.equals("enable_redirect_logs_to_logcat")) {
            boolean enable_redirect_logs_to_logcat = sharedPreferences.getBoolean(key, false);
            // After storing the redirect flag, the native reload is passed the general logging
            // switch read back from config (true when non-zero), not the redirect value.
            configMgr.setIntValue(configMgr.RAConfigGroupDebug, configParams.RA_I_DBG_REDIRECT_LOGS_TO_LOGCAT, (enable_redirect_logs_to_logcat ? 1L : 0L)); 
            AxUtils.axReloadDebugLogEnable((int)configMgr.getIntValue(configMgr.RAConfigGroupDebug, configParams.RA_I_DBG_LOGGING) != 0);
        }
        else if (key.equals("log_level")) {
            // The default "-1" has every bit set, so indexFromLogLevelValue maps it to index 4.
            String value = sharedPreferences.getString(key, "-1");
            int index = indexFromLogLevelValue(value);
            ListPreference log_list = (ListPreference) this.getPreferenceManager().findPreference("log_level");
            log_list.setValueIndex(index);
            CharSequence entry = log_list.getEntry();
            String summary = entry.toString();
            log_list.setSummary(summary);
            
            // The value written to config is the list's entry value at the computed index, not the
            // raw stored string. A mask is thus normalized to the entry for its highest set bit.
            int intval = Integer.parseInt(log_list.getValue());
            configMgr.setIntValue(configMgr.RAConfigGroupDebug, configParams.RA_I_DBG_LOGGING_LEVELS, intval);
            AxUtils.axReloadDebugLogLevels(intval);
        }
        else if (key.equals("component_log")) {
            PreferenceManager pref = this.getPreferenceManager();
            MultiSelectedListPreference componentLogList = (MultiSelectedListPreference) pref.findPreference(key);
            // Combines the selected entries into one bitmask before the summary refresh, then
            // stores that mask and reloads the native log groups with it.
            final int val = getConfigByListValue(componentLogList);
            componentLogList.updateSummary();
            
            configMgr.setIntValue(configMgr.RAConfigGroupDebug, configParams.RA_I_DBG_LOGGING_GRPS, val);
            AxUtils.axReloadDebugLogGroup(val);
        }
    }

    /**
     * Delegates to createDebugSettings with the base preference manager.
     */
    private void createPreferenceHierarchy() {
        PreferenceManager pref = this.getPreferenceManager();
        createDebugSettings(pref);
    }
    
    
    /**
     * Loads every debug preference from configMgr in turn: SIP checkbox, WebRTC and Vidyo lists,
     * action preferences, logging checkboxes, then the log-level and component lists. SIP logging
     * counts as enabled only when the stored value is exactly 1.
     */
    private void createDebugSettings(PreferenceManager pref) {


        // sip debug log enable
        sipLogEnabled = ((int)configMgr.getIntValue(configMgr.RAConfigGroupDebug, configParams.RA_I_DBG_LOGGING_SIP) == 1);
        CheckBoxPreference c = (CheckBoxPreference)pref.findPreference("enable_siplog");
        
        // Checkboxes are only made unselectable here when the drawer is already open; nothing in
        // this method sets them back to selectable.
        if(slidingDrawer.isOpened()) {
            c.setSelectable(false);     // Updating check box selectable status to enable and disable screen touch
        }
        
        c.setChecked(sipLogEnabled);
        c.setSummaryOn(R.string.settings_enabled);
        c.setSummaryOff(R.string.settings_disabled);

        // WebRTC log level
        ListPreference l = (ListPreference)pref.findPreference("webrtc_log_level");

        // Valid WebRTC indices are 0 to 2, and an out-of-range config value falls back to index 0.
        int id = (int)configMgr.getIntValue(configMgr.RAConfigGroupDebug, configParams.RA_I_DBG_LOGGING_WEBRTC);
        if (id==-1 || id > 2) id = 0;      // Enforce a default value if config returns invalid data; an out-of-range index would crash.

        l.setValueIndex(id);
        CharSequence entry = l.getEntry();
        String summary = entry.toString();
        l.setSummary(summary);

        //vidyo log level

        ListPreference l1 = (ListPreference)pref.findPreference("vidyo_log_level");
        // Valid Vidyo indices are 0 to 4, and an out-of-range config value falls back to index 1.
        id = (int)configMgr.getIntValue(configMgr.RAConfigGroupDebug, configParams.RA_I_DBG_LOGGING_VIDYO) ;        
        if (id==-1 || id > 4) id = 1;         // Enforce a default value if config returns invalid data; an out-of-range index would crash.
        l1.setValueIndex(id);
        entry = l1.getEntry();
        summary = entry.toString();
        l1.setSummary(summary);
        
        // Vidyo log level is only enabled when video is enabled on server and client
        boolean vidyo_enable_for_clientAndServerNo_sim = configMgr.isServerAndClientEnableForVideo();
        // The list stays disabled unless configMgr reports video enabled on both server and
        // client.
        l1.setEnabled(vidyo_enable_for_clientAndServerNo_sim);

        // Each of the three action handlers reads slidingDrawer.isOpened() and does nothing while
        // the drawer is open, still returning true to mark the click handled.
        Preference upload_log_custom_pref=(Preference)findPreference("upload_log_custom_pref");
        upload_log_custom_pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
            @Override
            public boolean onPreferenceClick(Preference preference) {
                boolean sendEmail = slidingDrawer.isOpened();
                if (!sendEmail)
                    DialogFragmentWrapper.showDialog(getFragmentManager(), SettingsTroubleshootingScreen.this, DIALOG_UPLOAD_PROMPT_SUBJECT);
                return  true;
            }
        });

        // Starts a request with an empty reason and type 5, using a task built from the activity.
        // The task is kept only in a local variable, so onPause, checkShowDialog and destroyTask
        // do not track it.
        Preference send_log_via_email_custom_pref=(Preference)findPreference("send_log_via_email_custom_pref");
        send_log_via_email_custom_pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
            @Override
            public boolean onPreferenceClick(Preference preference) {
                boolean sendEmail = slidingDrawer.isOpened();
                try {
                    if(!sendEmail)
                    {
                        LogfileRequest lfr = new LogfileRequest();
                        if (lfr != null) {
                            RAMPRequestTask requestTask = new RAMPRequestTask(m_ActivityTroubleShootingSetting);
                            if (requestTask != null) {
                                lfr.setLogfileRequestReason("");
                                lfr.setRequestType(5);
                                requestTask.setRequest(lfr);
                                RAMRRequest[] requests = {lfr};
                                // When the task is an AsyncTask it is started through
                                // AsyncTaskInstrumentation.execute; otherwise its own execute is
                                // called. The same split appears at every task start here.
                                if (requestTask instanceof AsyncTask)
                                    AsyncTaskInstrumentation.execute((AsyncTask) requestTask, requests);
                                else
                                    requestTask.execute(requests);

                            }                           
                        }
                    }   
                }catch (Exception e) {
                }
                return  true;
            }
        });                
                
        // Clearing only asks for confirmation here; the clear request starts from
        // DIALOG_CLEAR_LOG_CONFIRM's OK button.
        Preference clear_log_custom_pref=(Preference)findPreference("clear_log_custom_pref");
        clear_log_custom_pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
            @Override
            public boolean onPreferenceClick(Preference preference) {
                boolean sendEmail = slidingDrawer.isOpened();
                if(!sendEmail)
                    DialogFragmentWrapper.showDialog(getFragmentManager(), SettingsTroubleshootingScreen.this, DIALOG_CLEAR_LOG_CONFIRM);
                return  true;
            }
        });

        // enable logs
        int val = (int)configMgr.getIntValue(configMgr.RAConfigGroupDebug, configParams.RA_I_DBG_LOGGING);

        CheckBoxPreference enable_log_pref = (CheckBoxPreference) pref.findPreference("enable_log");
        if(slidingDrawer.isOpened()) {
            enable_log_pref.setSelectable(false);     // Updating check box selectable status to enable and disable screen touch
        }
        // Any non-zero config value shows the box as checked.
        enable_log_pref.setChecked(val != 0);
        enable_log_pref.setSummaryOn(R.string.settings_enabled);
        enable_log_pref.setSummaryOff(R.string.settings_disabled);
        
        //redirect logs to logcat
        
        val = (int)configMgr.getIntValue(configMgr.RAConfigGroupDebug, configParams.RA_I_DBG_REDIRECT_LOGS_TO_LOGCAT);
        
        // This checkbox is not made unselectable when the drawer is open, unlike the other
        // checkboxes.
        CheckBoxPreference enable_redirect_logs_to_logcat = (CheckBoxPreference) pref.findPreference("enable_redirect_logs_to_logcat");
        enable_redirect_logs_to_logcat.setChecked(!(val == 0 || val == -1)); // if redirect value is not 0 or -1 then we want it to be shown as enabled
        enable_redirect_logs_to_logcat.setSummaryOn(R.string.settings_enabled);
        enable_redirect_logs_to_logcat.setSummaryOff(R.string.settings_disabled);
        
        // The log-level and component lists are filled last, reusing the same drawer check.
        createLogLevelSettings(pref);
        createComponentLoggingSettings(pref);
    }
    
    
    /**
     * Turns a log-level bitmask string into a list index by its highest set bit among 8, 4, 2 and
     * 1. For example "5" (binary 101) gives 3, "0" gives 0, "-1" gives 4, and "16" has none of
     * those bits and is not zero, so it keeps the initial 4, as does null.
     */
    private int indexFromLogLevelValue(String configValue) {
        int index = 4;
        if (configValue != null) {
            int temp = java.lang.Integer.parseInt(configValue);
            // the highest set level bit selects the list index
            if ((temp & 8) != 0)
                index = 4;
            else if ((temp & 4) != 0)
                index = 3;
            else if ((temp & 2) != 0)
                index = 2;
            else if ((temp & 1) != 0)
                index = 1;
            else if (temp == 0)
                index = 0;
        }
        
        return index;
    }

    /**
     * Reads the current level from config as a string, converts it to an index and selects that
     * entry, using its label as the summary.
     */
    private void createLogLevelSettings(PreferenceManager pref) {
        ListPreference logLevelList = (ListPreference)pref.findPreference("log_level");
        
        if(slidingDrawer.isOpened()) {
            logLevelList.setSelectable(false); 
        }

        String curval = configMgr.getStringValue(configMgr.RAConfigGroupDebug, configParams.RA_I_DBG_LOGGING_LEVELS);
        int index =  indexFromLogLevelValue(curval);

        logLevelList.setValueIndex(index);
        CharSequence entry = logLevelList.getEntry();
        String summary = entry.toString();
        logLevelList.setSummary(summary);
    }

    /**
     * Builds the component list from the native log groups: it sorts them by name, adds an "All"
     * entry when there are several, and converts the config bitmask into the stored selection
     * string. If getLogGroups returns null, the list keeps whatever the XML defines.
     */
    private void createComponentLoggingSettings(PreferenceManager pref) {
        MultiSelectedListPreference componentLogList = (MultiSelectedListPreference)pref.findPreference("component_log");

        
        if(slidingDrawer.isOpened()) {
            componentLogList.setSelectable(false); 
        }

        // Read as a string because getListValueByConfig needs to handle null separately from a
        // number.
        String curval = configMgr.getStringValue(configMgr.RAConfigGroupDebug, configParams.RA_I_DBG_LOGGING_GRPS);
        LogItem[] list = AxUtils.getLogGroups();

        if (list != null) {

            final int len = list.length;

            // We need to sort the log group alphabetically
            for (int i = 1; i < len; i++) {
                // Bubble sort: each pass moves from the end down to i, swapping adjacent
                // out-of-order pairs. For example ["b","A","c"] becomes ["A","b","c"] in the first
                // pass. Names compare lowercased, and equal names are never swapped, so their
                // order is kept.
                for (int k = len - 1; k >= i; k--) {
                    String name = list[k].getName().toLowerCase();
                    String predName = list[k - 1].getName().toLowerCase();
                    if (name.compareTo(predName) < 0) {
                        LogItem temp = list[k];
                        list[k] = list[k - 1];
                        list[k - 1] = temp;
                    }
                }
            }

            // Entries must be set before the selection is computed, because getListValueByConfig
            // reads the new entry values and the All value.
            updateEntries(componentLogList, list);
            String selectedValues = getListValueByConfig(componentLogList, curval);
            componentLogList.setValue(selectedValues);
            // Restores the checked items from the value just set, then refreshes the summary from
            // them.
            componentLogList.restoreSelectedEntries();
            componentLogList.updateSummary();

        }
    }


    /**
     * Called through DialogFragmentWrapper with one of the DIALOG_ ids. An unknown id returns
     * null. The result dialogs, prompt, restart and invalid-config dialogs are also registered
     * with DialogManager.
     */
    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch(id) {
        // Spinner shown while the static task runs. The Cancel button cancels the task without
        // setting the back flag. The back key sets the flag, cancels the task and dismisses the
        // dialog.
        case DIALOG_PROGRESS:
            m_usingBackToCancel = false;
            m_dialogProgress = new ProgressDialog(mContext);
            if (m_dialogProgress != null) {
                m_dialogProgress.setTitle(R.string.alert_dialog_sending);
                m_dialogProgress.setMessage(getString(R.string.alert_dialog_please_wait));
                m_dialogProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                m_dialogProgress.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.alert_dialog_cancel), 
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        m_usingBackToCancel = false;
                        if (m_requestTaskTroubleShooting != null) {
                            m_requestTaskTroubleShooting.cancel(true);
                        }
                    }
                });
                m_dialogProgress.setOnKeyListener(new DialogInterface.OnKeyListener()  {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                            KeyEvent event) {
                        boolean keyConsumed = false;
                        // Only the key code is checked, not the action, so any back key event
                        // reaching this dialog takes this path.
                        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                            m_usingBackToCancel = true;
                            if (m_requestTaskTroubleShooting != null) {
                                m_requestTaskTroubleShooting.cancel(true);
                            }
                            m_dialogProgress.dismiss();
                            keyConsumed =  true;
                        }
                        return keyConsumed; 
                    }
                });
            }
            dialog = m_dialogProgress;
            break;

        // Shown after a successful upload. OK drops the finished task and starts request type 2,
        // the same type the clear confirmation starts and that checkShowDialog reports as a
        // completed clear.
        case DIALOG_COMPLETE_UPLOAD:
        {
            AlertDialog completedUploadDialog;
            completedUploadDialog = new AlertDialog.Builder(m_ActivityTroubleShootingSetting)
                .setIcon(R.drawable.alert_dialog_icon)
                .setMessage(R.string.alert_log_clear_log_question)
                .setTitle(R.string.alert_log_upload_title)
                .setPositiveButton(R.string.alert_dialog_ok, 
                        new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The finished upload task is cancelled and cleared before the static field is
                    // replaced by the new clear task.
                    destroyTask();
                    LogfileRequest lfr = new LogfileRequest(); 
                    if (lfr != null) {                          
                        m_requestTaskTroubleShooting = new RAMPRequestTask(m_Fragment);
                        if (m_requestTaskTroubleShooting != null) {
                            lfr.setRequestType(2);
                            m_requestTaskTroubleShooting.setRequest(lfr);

                            RAMRRequest[] requests = {lfr};
                            if (m_requestTaskTroubleShooting instanceof AsyncTask)
                                AsyncTaskInstrumentation.execute((AsyncTask) m_requestTaskTroubleShooting, requests);
                            else
                                m_requestTaskTroubleShooting.execute(requests);
                        }
                    }
                }
            }).setNegativeButton(R.string.alert_dialog_cancel, 
                    new DialogInterface.OnClickListener() {
                // Cancel drops the task so checkShowDialog will not show this dialog again.
                public void onClick(DialogInterface dialog, int whichButton) {
                    destroyTask();
                }
            }).create();

            // The back key is consumed in both cases. If the progress dialog was just closed by
            // back, the flag is only cleared; otherwise the task is dropped and the dialog
            // dismissed.
            completedUploadDialog.setOnKeyListener(new DialogInterface.OnKeyListener()  {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                        KeyEvent event) {
                    boolean keyConsumed = false;
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        if (m_usingBackToCancel) {
                            m_usingBackToCancel = false;
                        }
                        else {
                            destroyTask();
                            completedUploadDialog.dismiss();
                        }
                        keyConsumed = true;
                    }
                    return keyConsumed; 
                }
            });

            // Touching outside cannot dismiss it, so the task is only released through a button or
            // the back key.
            completedUploadDialog.setCanceledOnTouchOutside(false);
            DialogManager.getInstance().addDialog(completedUploadDialog);
            dialog = completedUploadDialog;
            break;
        }

        // Reached when a type-2 request has finished; OK drops the task.
        case DIALOG_COMPLETE_CLEAR:
        {
            AlertDialog completeClearDialog = new AlertDialog.Builder(m_ActivityTroubleShootingSetting)
            .setIcon(R.drawable.alert_dialog_icon)
            .setTitle(R.string.alert_log_clear_title)
            .setPositiveButton(R.string.alert_dialog_ok, 
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    destroyTask();
                }
            }).create();
            DialogManager.getInstance().addDialog(completeClearDialog);
            dialog = completeClearDialog;
            break;
        }

        // Shown when the upload task reports cancelled. OK and back both drop the task unless the
        // back flag is set.
        case DIALOG_CANCELLED_UPLOAD:
        {
            AlertDialog cancelledUploadDialog;
            cancelledUploadDialog = new AlertDialog.Builder(m_ActivityTroubleShootingSetting)
            .setIcon(R.drawable.alert_dialog_icon)
            .setTitle(R.string.alert_log_upload_dialog_cancel_confirm)
            .setPositiveButton(R.string.alert_dialog_cancel_ok, 
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    destroyTask();
                }
            }).create();
            cancelledUploadDialog.setOnKeyListener(new DialogInterface.OnKeyListener()  {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                        KeyEvent event) {
                    boolean keyConsumed = false;
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        if (m_usingBackToCancel) {
                            m_usingBackToCancel = false;
                        }
                        else {
                            destroyTask();
                            cancelledUploadDialog.dismiss();
                        }
                        keyConsumed = true;
                    }
                    return keyConsumed; 
                }
            });
            DialogManager.getInstance().addDialog(cancelledUploadDialog);
            dialog = cancelledUploadDialog;
            break;
        }

        // Shown when a finished upload has a non-zero result. OK drops the task.
        case DIALOG_FAILED_LOGFILE:
        {
            AlertDialog failedLogDialog = new AlertDialog.Builder(m_ActivityTroubleShootingSetting)
            .setIcon(R.drawable.alert_dialog_icon)
            .setTitle(R.string.alert_log_action_dialog_failed_confirm)
            .setPositiveButton(R.string.alert_dialog_cancel_ok, 
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    destroyTask();
                }
            }).create();
            DialogManager.getInstance().addDialog(failedLogDialog);
            dialog = failedLogDialog;
            break;
        }


        // The prompt dialog is built only when an inflater is available; otherwise null is
        // returned for this id.
        case DIALOG_UPLOAD_PROMPT_SUBJECT:
        {
            LayoutInflater factory = LayoutInflater.from(mContext);
            if (factory != null) {
                AlertDialog promptSujectDialog = createPromptSubjectDialog(factory);
                DialogManager.getInstance().addDialog(promptSujectDialog);
                dialog = promptSujectDialog;
            }
            break;
        }

        // Informational only: the SIP setting was already written in onSharedPreferenceChanged,
        // and OK just closes the dialog.
        case DIALOG_RESTART_CLIENT:
        {
            AlertDialog restartClientDialog = new AlertDialog.Builder(m_ActivityTroubleShootingSetting)
            .setIcon(R.drawable.alert_dialog_icon)
            .setMessage(R.string.alert_log_sip_restart_required_alert)
            .setTitle(R.string.alert_log_sip_restart_required_title)
            .setPositiveButton(R.string.alert_dialog_cancel_ok, 
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            }).create();
            DialogManager.getInstance().addDialog(restartClientDialog);
            dialog = restartClientDialog;
            break;
        }
        // OK reports RESULT_FIRST_USER to the hosting activity and finishes it.
        case DIALOG_INVALID_CONFIG: {
            AlertDialog.Builder builder = new AlertDialog.Builder(m_ActivityTroubleShootingSetting);
            builder.setIcon(R.drawable.alert_dialog_icon)
            .setMessage(R.string.alert_dialog_config_invalid_relaunch_app)
            .setPositiveButton(R.string.alert_dialog_cancel_ok, 
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    m_ActivityTroubleShootingSetting.setResult(android.app.Activity.RESULT_FIRST_USER);
                    m_ActivityTroubleShootingSetting.finish();
                }
            }).create();
            AlertDialog alert = builder.create();
            
            DialogManager.getInstance().addDialog(alert);
            dialog = alert;
            break;
        }
        
        // OK starts request type 2 on a new task owned by m_Fragment; Cancel only closes the
        // dialog.
        case DIALOG_CLEAR_LOG_CONFIRM: {
            AlertDialog clearLogConfirmDialog = new AlertDialog.Builder(m_ActivityTroubleShootingSetting)
            .setIcon(R.drawable.alert_dialog_icon)
            .setMessage(R.string.alert_log_clear_log_question)
            .setTitle(R.string.alert_log_clear_confirm_title)
            .setPositiveButton(R.string.alert_dialog_ok, 

                    new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    LogfileRequest lfr = new LogfileRequest(); 
                    if (lfr != null) {                          
                        m_requestTaskTroubleShooting = new RAMPRequestTask(m_Fragment);
                        if (m_requestTaskTroubleShooting != null) {
                            lfr.setRequestType(2);
                            m_requestTaskTroubleShooting.setRequest(lfr);

                            RAMRRequest[] requests = {lfr};
                            if (m_requestTaskTroubleShooting instanceof AsyncTask)
                                AsyncTaskInstrumentation.execute((AsyncTask) m_requestTaskTroubleShooting, requests);
                            else
                                m_requestTaskTroubleShooting.execute(requests);
                        }
                    }

                }
            })
            .setNegativeButton(R.string.alert_dialog_cancel, null)
            .create(); 
            
            // Same back-key handling as the upload result dialogs, including dropping the current
            // task when the flag is not set.
            clearLogConfirmDialog.setOnKeyListener(new DialogInterface.OnKeyListener()  {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    boolean keyConsumed = false;
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        if (m_usingBackToCancel) 
                            m_usingBackToCancel = false;
                        
                        else {
                            destroyTask();
                            clearLogConfirmDialog.dismiss();
                        }
                            
                        keyConsumed = true;
                    }
                    return keyConsumed; 
                }
            });
            
            dialog = clearLogConfirmDialog;
            
            break;
        }


        default:
            break;       
        }

        return dialog;
    }

    /**
     * Static so dialogs and other screens can release the shared task. cancel(true) asks a running
     * task to stop with interruption, and the field is then cleared. With no task it does nothing.
     */
    public static void destroyTask() {
        if (m_requestTaskTroubleShooting != null) {             
            m_requestTaskTroubleShooting.cancel(true);
            m_requestTaskTroubleShooting = null;
        }
    }

    /**
     * Builds the upload dialog around an inflated subject field. OK sends the typed subject as the
     * reason of request type 1 on a new task stored in the static field; Cancel only closes the
     * dialog.
     */
    private AlertDialog createPromptSubjectDialog(LayoutInflater factory) {
        final View promptSubjectView = factory.inflate(R.layout.upload_log_prompt_subject, null);  
        AlertDialog.Builder builder  = new AlertDialog.Builder(m_ActivityTroubleShootingSetting)
        .setIcon(R.drawable.alert_dialog_icon)
        .setView(promptSubjectView)
        .setTitle(R.string.title_upload_log);
        builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                LogfileRequest lfr = new LogfileRequest();
                if (lfr != null) {
                    m_requestTaskTroubleShooting = new RAMPRequestTask(m_Fragment);
                    if (m_requestTaskTroubleShooting != null) {
                        TextView tvSubject = (TextView) promptSubjectView.findViewById(R.id.upload_log_subject_edit);
                        // The keyboard is hidden with the field's window token while the dialog
                        // window still exists, since the dialog closes after OK.
                        hideSoftKeyboard(tvSubject);
                        String subject = tvSubject.getText().toString();
                        if (subject == null) {
                            subject = "";
                        }
                        lfr.setLogfileRequestReason(subject);   
                        lfr.setRequestType(1);
                        m_requestTaskTroubleShooting.setRequest(lfr);

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {    // if system before 3.0 ( 3.0 == 11 )
                            RAMRRequest[] requests = {lfr};                             // use old way
                            if (m_requestTaskTroubleShooting instanceof AsyncTask)
                                AsyncTaskInstrumentation.execute((AsyncTask) m_requestTaskTroubleShooting, requests);
                            else
                                m_requestTaskTroubleShooting.execute(requests);
                        } else {                                                    // 3.0 or up                                  

                            // Use THREAD_POOL_EXECUTOR so the log file request runs independently
                            // of and in parallel with other tasks already executing.
                            RAMRRequest[] requests = {lfr};
                            // On API 11 and later the task runs on the shared thread pool, as the
                            // comment above explains; older versions use plain execute.
                            if (m_requestTaskTroubleShooting instanceof AsyncTask)
                                AsyncTaskInstrumentation.executeOnExecutor((AsyncTask) m_requestTaskTroubleShooting, AsyncTask.THREAD_POOL_EXECUTOR, requests);
                            else
                                m_requestTaskTroubleShooting.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requests);
                        }
                    }
                }   
            }
        });
        builder.setNegativeButton(R.string.alert_dialog_cancel, null);
        AlertDialog dialog = builder.create();
        return dialog;
    }


    /**
     * Hides the soft keyboard attached to the given view's window, with no extra flags.
     */
    private void hideSoftKeyboard(TextView tv) {
        InputMethodManager imm = (InputMethodManager) m_ActivityTroubleShootingSetting.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(tv.getWindowToken(), 0);
    }

    /**
     * Converts a config bitmask string into the list's stored selection. Null means everything; a
     * mask equal to the All value gives just that value; otherwise each entry whose bits overlap
     * is appended with a trailing ";". For example, with All=7 and entries 1, 2 and 4, "5" gives
     * "1;4;", "7" gives "7", and "0" gives "".
     */
    private String getListValueByConfig(MultiSelectedListPreference list, String curval) {
        int retVal = 0;
        final int allEntryValue = list.getAllEntryValue();
        CharSequence[] entryValues = list.getEntryValues();
        if (curval == null)
            retVal = allEntryValue;
        else
            retVal = Integer.parseInt(curval);

        String selectedValues = "";
        if (retVal == allEntryValue) {
            // This is the allEntryValue, all items are selected
            curval = Integer.toString(retVal);
            selectedValues = curval;
        }
        else
        {
            // Starts at 1 to skip the All entry that updateEntries puts at index 0.
            for (int i = 1; i < entryValues.length; i++) {
                int temp = Integer.parseInt((String) entryValues[i]);
                if ((retVal & temp) != 0) {
                    selectedValues += ((String) entryValues[i]) + ";";
                }
            }
        }

        return selectedValues;  
    }

    /**
     * Reverses getListValueByConfig by ORing every value parseStoredValue returns. For example "1"
     * and "4" give 5, a selection holding only the All value 7 gives 7, and a null result gives 0.
     */
    private int getConfigByListValue(MultiSelectedListPreference list) {
        final String values = list.getValue();

        String[] entries = list.parseStoredValue(values);
        int retval = 0;

        if (entries != null) {
            retval = Integer.parseInt(entries[0]);
            for (int i = 1; i < entries.length; i++) {
                retval = retval | Integer.parseInt(entries[i]);
            }
        }

        return retval;
    }

    /**
     * With several groups, index 0 is "All" with the OR of every bitmask (masks 1, 2 and 4 give
     * "7"), followed by each group's name and mask in sorted order. With one group, only that
     * group is listed, with no All entry.
     */
    private void updateEntries(MultiSelectedListPreference list, LogItem[] items) {
        final int len = items.length;
        String[] entries;
        String[] entryValues;
        if (len > 1) {
            entries = new String[len + 1];
            entryValues = new String[len + 1];
            int allEntryValue = items[0].getBitMask();
            entries[0] = "All";
            for (int i = 0; i < len; i++) {
                LogItem item = items[i];
                int bitMask = item.getBitMask();
                entries[i + 1] = item.getName();
                entryValues[i + 1] = Integer.toString(bitMask);
                // The running mask restarts from the first item's bitmask, and each item's mask is
                // then ORed in.
                if (i == 0) {
                    allEntryValue = bitMask;
                }
                allEntryValue = allEntryValue | bitMask;
            }
            entryValues[0] = Integer.toString(allEntryValue);       
        } else {
            entries = new String[] {items[0].getName()};
            entryValues = new String[] {Integer.toString(items[0].getBitMask())};
        }

        list.setEntries(entries);
        list.setEntryValues(entryValues);
    }

    /**
     * Listening starts only while the screen is resumed. mSharedPreferences is null when onCreate
     * returned early, which skips registration.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mSharedPreferences != null) {
            mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }
    
    /**
     * Reattaches the shared task to this fragment and picks a dialog from its state, checked in
     * this order: still running gives progress; request type 2 gives completed clear; cancelled
     * gives cancelled upload; otherwise a result of 0 means uploaded and any other result means
     * failed. A task without a request is dropped.
     */
    private void checkShowDialog() {
        if (m_requestTaskTroubleShooting != null) {
            m_requestTaskTroubleShooting.setFragment(m_Fragment);
            RAMRRequest request = m_requestTaskTroubleShooting.getRequest();
            
            if (null != request) {
                if (m_requestTaskTroubleShooting.isRunning()) {
                    DialogFragmentWrapper.showDialog(getFragmentManager(), SettingsTroubleshootingScreen.this, DIALOG_PROGRESS);
                } else if (request.getRequestType() == 2) {
                    DialogFragmentWrapper.showDialog(getFragmentManager(), SettingsTroubleshootingScreen.this, DIALOG_COMPLETE_CLEAR);
                } else if (m_requestTaskTroubleShooting.isCancelled()) {
                    DialogFragmentWrapper.showDialog(getFragmentManager(), SettingsTroubleshootingScreen.this, DIALOG_CANCELLED_UPLOAD);
                } else {
                    // The cast relies on every request stored in the static task being a
                    // LogfileRequest, as in all task starts in this class.
                    LogfileRequest lfreq = (LogfileRequest) request;
                    if (lfreq.getRequestResult() == 0) {
                        DialogFragmentWrapper.showDialog(getFragmentManager(), SettingsTroubleshootingScreen.this, DIALOG_COMPLETE_UPLOAD);
                    } else {
                        DialogFragmentWrapper.showDialog(getFragmentManager(), SettingsTroubleshootingScreen.this, DIALOG_FAILED_LOGFILE);
                    }
                }
            } else {
                destroyTask();
            }
        }
    }
    
    /**
     * Posts checkShowDialog half a second later on a Handler bound to the calling thread's looper.
     */
    @Override
    public void onPageSelected() {
        super.onPageSelected();
        
        // check to see if we need to show a dialog
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                checkShowDialog();
            }
        }, 
        500); // 1/2 second delay
    }
    
    /*
     * Show dialog informing user that the current server configuration is invalid and
     * the client must be restarted.
     */
    public void showConfigInvalidDialog() {
        // Shows the dialog whose OK button finishes the hosting activity with RESULT_FIRST_USER.
        DialogFragmentWrapper.showDialog(getFragmentManager(), SettingsTroubleshootingScreen.this, DIALOG_INVALID_CONFIG);
    }

    /**
     * Registration events need no action on this screen.
     */
    @Override
    public void eventRegisterReceived() {
    }

    /**
     * Accepts every change; the actual handling happens in onSharedPreferenceChanged once the
     * value is stored.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        return true;
    }

    /**
     * Only audio_settings is acted on: it opens the device-testing screen through the hosting
     * activity, which is cast to RADialer. Returning false leaves the click to default handling.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        
        String preferenceKey = preference.getKey();
        if (preferenceKey.equals("audio_settings")) {
            SettingsWebrtcDeviceTestingScreen fragment = new SettingsWebrtcDeviceTestingScreen(R.string.title_audio_settings, (SlidingBaseActivity) getActivity());
            ((RADialer)getActivity()).switchContentView(fragment, "WebrtcDeviceTesting", true, true);
        }

        return false;
    }

    /**
     * Needs no action once sliding completes.
     */
    @Override
    public void onScreenSlidingCompleted() {
        
    }
    
}
