/*
 * Builds a settings screen whose switches and list are seeded from native config values and
 * written back to that config when the matching shared preference changes. onCreate makes sure the
 * register service is initialized, subscribes to registration events and loads the default shared
 * preferences; onCreateContentView then fills the advanced and audio controls. Tapping the sync
 * entry starts a background request task held in a static field, so onPageSelected can reattach it
 * to the current fragment and show a progress, success, failure or cancel dialog depending on its
 * state. Dialogs are built on demand in onCreateDialog by integer id, and their buttons end the
 * task and refresh device, presence and menu state.
 */
package com.belneza.RADialer.ui.mainscreen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;

import com.belneza.RADialer.ConfigSyncRequest;
import com.belneza.RADialer.R;
import com.belneza.RADialer.RADialer;
import com.belneza.RADialer.RADialerUIEngine;
import com.belneza.RADialer.RAMPRequestTask;
import com.belneza.RADialer.RAMRRequest;
import com.belneza.RADialer.RegisterService;
import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.jni.ax.AxUtils;
import com.belneza.RADialer.jni.callcontrol.CcApi;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;
import com.belneza.RADialer.ui.DialogFragmentWrapper;
import android.preference.TwoStatePreference;
import com.belneza.RADialer.ui.slidingmenu.framework.RADialerSettingScreenAbstract;
import com.belneza.RADialer.ui.slidingmenu.framework.SlidingBaseActivity;
import com.belneza.RADialer.util.NewRelicHelpers;

import org.webrtc.voiceengine.AudioDeviceAndroid;

/**
 * The same instance serves as preference change listener, register observer and dialog factory, so
 * it is what gets passed to the UI engine and to DialogFragmentWrapper.showDialog.
 */
public class SettingsSetupScreen extends RADialerSettingScreenAbstract
implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener, RADialerUIEngine.RADialerRegisterListener, Preference.OnPreferenceClickListener, DialogFragmentWrapper.OnCreateDialogFragmentListener
{
    /**
     * Ids handed to DialogFragmentWrapper.showDialog; onCreateDialog switches on them, so each
     * must stay distinct.
     */
    public static final int DIALOG_PROGRESS                     = 0;
    public static final int DIALOG_COMPLETE_SYNC_CONFIGURATION  = 2;
    public static final int DIALOG_FAILED_SYNC_CONFIGURATION    = 3;
    public static final int DIALOG_CANCELLED_SYNC_CONFIGURATION = 4;
    public static final int DIALOG_DATA_COLLECTION_CHANGED      = 13;
    public static final int DIALOG_BLUETOOTH_EXPERIMENTAL_WARNING    = 12;
    /**
     * Default shared preferences, set only at the end of onCreate; if onCreate returns early it
     * stays null, which onPageSelected logs and onPause skips.
     */
    private SharedPreferences mSharedPreferences;

    // Sync Config
    private Fragment m_Fragment = null;
    /**
     * Last progress dialog built for DIALOG_PROGRESS; onCreateDialog declares a local of the same
     * name, so the field is reached there through this.
     */
    private ProgressDialog m_dialogProgress = null;
    /**
     * Static so a running sync outlives any one instance of this screen; it is replaced on each
     * sync click and cleared only by destroyTask.
     */
    public static RAMPRequestTask m_requestTask;


    public SettingsSetupScreen(int aScreenTitle, SlidingBaseActivity aContext)
    {
        super(SettingsSetupScreen.class, aScreenTitle, aContext);
        // Keeps the fragment instance across activity recreation, so fields such as m_Fragment and
        // mSharedPreferences survive it.
        setRetainInstance(true);
    }

    /*
     * (non-Javadoc)
     * @see RADialerSettingScreenAbstract#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        RegisterService service = RegisterService.getService();
        if (service != null)
        {
            if (!service.isInitialized())
            {
                // Initialization runs before the success check so a service that was never started
                // gets one attempt here.
                service.initialize();
            }
            if (!service.isSuccessfullyInitialized())
            {
                AxUtils.safeLog(0, 1, "SettingsSetupScreen.onCreate(): Application initialization failed. Exiting.\n");
                RADialer.showExitDialog(mContext);
                // Returning early skips the observer registration and leaves mSharedPreferences
                // null.
                return;
            }
            RADialerUIEngine uiEngine = service.getUIEngine();
            if (uiEngine != null)
            {
                // Registration makes eventRegisterReceived fire on this screen; onDestroy removes
                // it again.
                uiEngine.addRegisterObserver(this);
            }
            else
            {
                AxUtils.safeLog(2, 1, "SettingsSetupScreen.onCreate(): UIEngine is NULL.\n");
            }
        }
        else
        {
            AxUtils.safeLog(2, 1, "SettingsSetupScreen.onCreate(): RegisterService is NULL.\n");
        }

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        m_Fragment = this;
    }

    @Override
    public void loadHeader()
    {
        createHeader(R.layout.screen_header_no_right_icon);
    }

    @Override
    public void setContentMenu()
    {
        super.setContentMenu();
        mActionBar.setTitle(R.id.tv_primary_title);
        mActionBar.setPrimaryTitle(R.string.title_screen_setup);
    }

    /*
     * (non-Javadoc)
     * @see RADialerSettingScreenAbstract#loadContentViewFromXml()
     */
    @Override
    protected int loadContentViewFromXml()
    {
        // Both layouts must define every preference key looked up later, because
        // createAdvancedSettings uses each found preference directly.
        return configMgr.isServerCosmo()? R.layout.settings_setup_cosmo: R.layout.settings_setup;
    }

    /*
     * (non-Javadoc)
     * @see RADialerSettingScreenAbstract#onCreateContentView(android.preference.PreferenceManager)
     */
    @Override
    protected void onCreateContentView(PreferenceManager pref)
    {
        // Audio settings run last, so the Bluetooth checkbox ends up showing the stored config
        // value, forced off when the device is blacklisted.
        createAdvancedSettings(pref);
        createAudioSettings(pref);
    }

    @Override
    public void onPageSelected()
    {
        super.onPageSelected();

        if (mSharedPreferences == null)
        {
            AxUtils.safeLog(8, 1, "SettingsSetupScreen.onPageSelected mSharedPreferences is NOT, it should NOT be null!");
        }
        else
        {
            // Paired with the unregister call in onPause, so preference edits reach native config
            // only between these two callbacks.
            mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
            if (m_requestTask != null)
            {
                // Points the surviving task at this instance so its completion reaches the current
                // fragment, not one that was replaced.
                m_requestTask.setFragment(m_Fragment);
                RAMRRequest request = m_requestTask.getRequest();
                if (request != null)
                {
                    // A task still running gets the progress dialog; a finished one gets the
                    // dialog that matches its outcome.
                    if (m_requestTask.isRunning() == true)
                    {
                        DialogFragmentWrapper.showDialog(getFragmentManager(),this,DIALOG_PROGRESS);
                    }
                    else
                    {
                        switch (request.getRequestType())
                        {

                            case 6: // configuration sync request
                            {
                                ConfigSyncRequest configSyncRequest = (ConfigSyncRequest)request;
                                // Cancellation is checked before the result; for a finished,
                                // uncancelled sync a result of 0 counts as success and any other
                                // value as failure.
                                if (m_requestTask.isCancelled() == true)
                                {
                                    DialogFragmentWrapper.showDialog(getFragmentManager(),this,DIALOG_CANCELLED_SYNC_CONFIGURATION);
                                }
                                else
                                {
                                    if (configSyncRequest.getConfigSyncResult() == 0)
                                    {
                                        DialogFragmentWrapper.showDialog(getFragmentManager(),this,DIALOG_COMPLETE_SYNC_CONFIGURATION);
                                    }
                                    else
                                    {
                                        DialogFragmentWrapper.showDialog(getFragmentManager(),this,DIALOG_FAILED_SYNC_CONFIGURATION);
                                    }
                                }
                            }
                            break;

                            default:
                                break;

                        }
                    }
                }
                else
                {
                    // A task with no request has nothing to report, so it is cancelled and the
                    // static reference cleared.
                    destroyTask();
                }
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if (mSharedPreferences != null)
            mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        RegisterService service = RegisterService.getService();
        // Both service and engine are checked because either may be missing, as onCreate also
        // allows.
        if (service != null && service.getUIEngine() != null)
            service.getUIEngine().removeRegisterObserver(this);
    }

    /*
     * OnSharedPreferenceChangeListener implementation
     */

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Each branch copies the new value into native config, booleans as 1 or 0; only the two
        // device keys are compared ignoring case.
        if (key.equals("autostart_onreboot"))
        {
            boolean value = (boolean)sharedPreferences.getBoolean(key, false);
            AxUtils.safeLog(8, 1, "SettingsSetupScreen.onSharedPreferenceChanged(): key=" + key + " value=" + value + '\n');
            configMgr.setIntValue(configMgr.RAConfigGroupCommon, configParams.RA_AUTO_START_ON_REBOOT, value ? 1 : 0);
        }
        else if (key.equals("opt_in_data_collection"))
        {
            boolean value = (boolean)sharedPreferences.getBoolean(key, false);
            AxUtils.safeLog(8, 1, "SettingsSetupScreen.onSharedPreferenceChanged(): key=" + key + " value=" + value + '\n');
            // The opt-in flag is mirrored into the separate RADialerSharedPref file, which
            // createAdvancedSettings reads back; commit writes it before the restart notice is
            // shown.
            SharedPreferences sharedPreference = RegisterService.getService().getSharedPreferences("RADialerSharedPref", 0);
            SharedPreferences.Editor editor = sharedPreference.edit();
            editor.putBoolean("opt_in_data_collection", value);
            editor.commit();
            DialogFragmentWrapper.showDialog(getFragmentManager(),this,DIALOG_DATA_COLLECTION_CHANGED);
        }
        else if (key.equals("keep_screen_on"))
        {
            boolean value = (boolean)sharedPreferences.getBoolean(key, false);
            AxUtils.safeLog(8, 1, "SettingsSetupScreen.onSharedPreferenceChanged(): key=" + key + " value=" + value + '\n');
            configMgr.setIntValue(configMgr.RAConfigGroupCommon, configParams.RA_KEEP_SCREEN_ON_INCALL, value ? 1 : 0);
        }
        else if (key.equalsIgnoreCase("advanced_settings_primary_device"))
        {
            boolean isPrimary = (boolean)sharedPreferences.getBoolean(key, false);
            AxUtils.safeLog(8, 1, "SettingsSetupScreen.onSharedPreferenceChanged(): key= "+key +" isPrimary= "+ isPrimary +"\n");
            configMgr.setIntValue(configMgr.RAConfigGroupCommon, configParams.RA_I_RAMP_DEV_PRIMARY, isPrimary? 1: 0);
            // Refreshing recomputes enabled states: with registration up, checking the primary box
            // stores 1, then isPrimary is true and the box becomes disabled.
            refreshPrimaryAndCEDDevice();
        }
        else if (key.equalsIgnoreCase("advanced_settings_comm_enabled_device"))
        {
            boolean isCommEnabledDevice = (boolean)sharedPreferences.getBoolean(key, false);
            AxUtils.safeLog(8, 1, "Settings.onSharedPreferenceChanged(): key= "+key +" commEnabledDevice = "+ isCommEnabledDevice +"\n");
            configMgr.setIntValue(configMgr.RAConfigGroupCommon, configParams.RA_I_RAMP_DEV_COMM_ENABLED_DEVICE, isCommEnabledDevice? 1: 0);
            refreshPrimaryAndCEDDevice();
        }
        else if (key.equals("tunnel_protocol"))
        {
            String tunnelProtocol = sharedPreferences.getString(key, "0");
            // The Integer constructor throws NumberFormatException for a non-numeric string; the
            // default "0" covers a missing key.
            int tunnelMode = (new Integer(tunnelProtocol)).intValue();
            // The parsed mode is stored before the range check below, so that check only affects
            // which list entry is displayed.
            configMgr.setIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_TUNNEL_PROTOCOL_MODE, tunnelMode);
            PreferenceManager pref = getPreferenceManager();
            ListPreference tunnelPref = (ListPreference)pref.findPreference("tunnel_protocol");
            // Unknown or out-of-range modes fall back to the first entry
            if (tunnelMode == -1 || tunnelMode > 2)
            {
                tunnelMode = 0;
            }
            tunnelPref.setValueIndex(tunnelMode);
            // The summary shows the label of the selected entry, not the raw numeric value.
            String summary = tunnelPref.getEntry().toString();
            tunnelPref.setSummary(summary);
        }
        else if (key.equals("audio_settings_bluetooth_headset_disabled"))
        {
            // The helper returns 0 when the box is unchecked, so an unchecked box passes true to
            // disableBluetooth.
            boolean disableBluetooth = audioRouteCheckBoxPreferenceChanged(sharedPreferences, key, configParams.RA_S_AUDIO_BLUETOOTH_HEADSET) == 0;
            boolean blacklisted = AudioDeviceAndroid.disableBluetooth(disableBluetooth);
            // A true result from disableBluetooth is treated as a blacklisted device, and the
            // checkbox is redrawn forced off.
            if(blacklisted)
            {
                createAudioRouteCheckBoxPreference(getPreferenceManager(), "audio_settings_bluetooth_headset_disabled", configParams.RA_S_AUDIO_BLUETOOTH_HEADSET, blacklisted);
            }
        }
        else if(key.equals("intercept_native_call"))
        {
            boolean value = sharedPreferences.getBoolean(key, false);
            configMgr.setIntValue(configMgr.RAConfigGroupCommon, configParams.RA_I_USE_NATIVE_DIALER, value? 1: 0);
            // Besides storing the flag, the choice is reported through NewRelicHelpers.
            NewRelicHelpers.recordSetUseNativeDialerfromSetupSettingsScreen(value);
        }
    }

    @Override
    public void onScreenSlidingCompleted()
    {
        // Nothing to do yet.
    }


    @Override
    public boolean onPreferenceChange(Preference preference, Object object)
    {
        // Accepts every change unaltered.
        return true;
    }

    /**
     * Seeds each advanced-settings control from native config or the opt-in preference file,
     * pushes the Bluetooth state to the audio layer, wires the sync button and decides which
     * device switches are enabled or shown.
     */
    private void createAdvancedSettings(PreferenceManager pref)
    {
        int val = (int) configMgr.getIntValue(configMgr.RAConfigGroupCommon, configParams.RA_AUTO_START_ON_REBOOT);
        // A value of -1 is read as unset, and auto start then defaults to on.
        if (-1 == val)
        {

            val = 1;
        }

        TwoStatePreference autoStartPref = (TwoStatePreference)pref.findPreference("autostart_onreboot");
        autoStartPref.setChecked((val != 0));
        autoStartPref.setSummaryOn(R.string.settings_enabled);
        autoStartPref.setSummaryOff(R.string.settings_disabled);

        SharedPreferences sharedPreference = this.getActivity().getSharedPreferences("RADialerSharedPref", 0);
        // When the key is absent the switch shows off and the default preferences are left
        // untouched.
        Boolean optExists = sharedPreference.contains("opt_in_data_collection");
        Boolean value = false;
        if (optExists)
        {
            value = sharedPreference.getBoolean("opt_in_data_collection", false);
            // Copying into the default preferences keeps the switch's own stored value in line
            // with the preference file.
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putBoolean("opt_in_data_collection", value);
            editor.commit();
        }


        TwoStatePreference optInPref = (TwoStatePreference)pref.findPreference("opt_in_data_collection");
        optInPref.setChecked(value);
        optInPref.setSummaryOn(R.string.settings_enabled);
        optInPref.setSummaryOff(R.string.settings_disabled);


        val = (int) configMgr.getIntValue(configMgr.RAConfigGroupCommon, configParams.RA_KEEP_SCREEN_ON_INCALL);
        // Unset keep-screen-on defaults to off, unlike auto start.
        if (-1 == val)
        {

            val = 0;
        }

        TwoStatePreference keepScreenOnPref = (TwoStatePreference)pref.findPreference("keep_screen_on");
        keepScreenOnPref.setChecked((val != 0));
        keepScreenOnPref.setSummaryOn(R.string.keep_screen_on_enabled);
        keepScreenOnPref.setSummaryOff(R.string.keep_screen_on_disabled);

        // At build time the current checkbox state is written to config and applied to the audio
        // layer before the user touches anything.
        boolean disableBluetooth = audioRouteCheckBoxPreferenceChanged(mSharedPreferences, "audio_settings_bluetooth_headset_disabled", configParams.RA_S_AUDIO_BLUETOOTH_HEADSET) == 0;
        boolean blacklisted = AudioDeviceAndroid.disableBluetooth(disableBluetooth);
        if(blacklisted)
        {
            createAudioRouteCheckBoxPreference(getPreferenceManager(), "audio_settings_bluetooth_headset_disabled", configParams.RA_S_AUDIO_BLUETOOTH_HEADSET, blacklisted);
        }

		/* Start Force Config Synch Dialog */
        Preference sync_config_pref = (Preference)pref.findPreference("sync_configuration");
        sync_config_pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            public boolean onPreferenceClick(Preference preference)
            {
                // Each click builds a new request and task; assigning the static field replaces
                // any earlier task reference.
                AxLog.d("SettingSetupScreen.onPreferenceClick() key=sync_configuration");

                // Create the Request class
                ConfigSyncRequest csr = new ConfigSyncRequest();

                //-----------------------------------------
                // If the Request class is setup correctly
                // Execute the Requesttask and set request
                if (csr != null)
                {
                    m_requestTask = new RAMPRequestTask(m_Fragment);
                    if (m_requestTask != null)
                    {
                        // The type set here is what onPageSelected and the progress dialog switch
                        // on to pick the sync handling.
                        csr.setRequestType(6);
                        m_requestTask.setRequest(csr);
                        // From API 11 AsyncTask.execute runs tasks one at a time, so the thread
                        // pool executor lets the sync run alongside other tasks.
                        if (android.os.Build.VERSION.SDK_INT < 11)
                        {
                            m_requestTask.execute(csr);
                        }
                        else
                        {
                            m_requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, csr);
                        }
                    }
                }
                // Returning true marks the click as handled.
                return true;
            }
        });

		/* Advanced Settings - Primary Device and Enabled Device */
        TwoStatePreference primaryDevicePref = (TwoStatePreference)pref.findPreference("advanced_settings_primary_device");
        boolean isPrimary = configMgr.getIntValue(configMgr.RAConfigGroupCommon, configParams.RA_I_RAMP_DEV_PRIMARY) > 0;
        primaryDevicePref.setChecked(isPrimary);



        CcApi ccApi = CcApi.getInstance();
        // This set if there is SMR connection for current client.
        boolean smrConnectionAvailable = ccApi != null && ccApi.isRegistered();
        // The switch is enabled only while registered and not yet primary, so it can be turned on
        // here but not off; once primary it stays disabled.
        primaryDevicePref.setEnabled(smrConnectionAvailable && !isPrimary);

        TwoStatePreference commEnabledDevicePref = (TwoStatePreference)pref.findPreference("advanced_settings_comm_enabled_device");

        // Without CED support the CED switch is removed from the setup screen, which makes
        // refreshPrimaryAndCEDDevice find it null and skip it; the native-call switch is seeded
        // only in the supported branch.
        if (RADialer.isCEDSupported())
        {
            boolean isCommEnabledDevice = configMgr.getIntValue(configMgr.RAConfigGroupCommon, configParams.RA_I_RAMP_DEV_COMM_ENABLED_DEVICE) > 0;
            commEnabledDevicePref.setChecked(isCommEnabledDevice);
            commEnabledDevicePref.setEnabled(smrConnectionAvailable && !isCommEnabledDevice);

            // The third argument supplies 0 as the default when the value is absent.
            val = (int) configMgr.getIntValue(configMgr.RAConfigGroupCommon, configParams.RA_I_USE_NATIVE_DIALER, 0);      // Default is disabled;
            TwoStatePreference nativeCallPref = (TwoStatePreference)pref.findPreference("intercept_native_call");
            nativeCallPref.setChecked(val > 0);
        }
        else
        {
            // The setup_screen key must name the root screen that contains the CED switch for the
            // removal to work.
            PreferenceScreen advancedPrefScreen = (PreferenceScreen)pref.findPreference("setup_screen");
            advancedPrefScreen.removePreference(commEnabledDevicePref);
        }

    }

    private void createAudioSettings(PreferenceManager pref)
    {
        // The blacklist state decides whether the Bluetooth checkbox is forced off regardless of
        // stored config.
        boolean blacklisted = AudioDeviceAndroid.isBlackList();
        createAudioRouteCheckBoxPreference(pref, "audio_settings_bluetooth_headset_disabled", configParams.RA_S_AUDIO_BLUETOOTH_HEADSET, blacklisted);
    }

    /**
     * Sets a checkbox from a debug-group config value: unset (-1) becomes 1, a blacklisted device
     * forces 0, and any non-zero result shows checked; for example -1 with no blacklist shows
     * checked.
     */
    private void createAudioRouteCheckBoxPreference(PreferenceManager pref, String pref_key, String config_key, boolean blacklisted)
    {
        TwoStatePreference checkBoxPref = (TwoStatePreference)pref.findPreference(pref_key);

        long value = configMgr.getIntValue(configMgr.RAConfigGroupDebug, config_key);
        if (-1 == value)
        {
            value = 1;
        }
        if(blacklisted)
        {
            value = 0;
        }

        checkBoxPref.setChecked((value != 0));
    }

    /**
     * Reads the checkbox widget itself, not the sharedPreferences argument, stores 1 or 0 under
     * config_key in the debug group and returns that value.
     */
    private int audioRouteCheckBoxPreferenceChanged(SharedPreferences sharedPreferences, String pref_key, String config_key)
    {
        PreferenceManager pref = getPreferenceManager();
        TwoStatePreference checkBoxPref = (TwoStatePreference)pref.findPreference(pref_key);
        int value = checkBoxPref.isChecked()?1:0;
        configMgr.setIntValue(configMgr.RAConfigGroupDebug, config_key, value);
        checkBoxPref.setChecked(value == 1);

        return value;
    }


    /*
     * OnPreferenceClickListener implementation
     */

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        // Returning false leaves clicks unconsumed so preference handling goes on as usual.
        return false;
    }


    /*
    * (non-Javadoc)
    * @see DialogFragmentWrapper#OnCreateDialogFragmentListener
    */
    @Override
    public Dialog onCreateDialog(int id)
    {
        // Builds the dialog for an id and returns it; unknown ids give null.
        Dialog m_dialogProgress = null;

        switch (id)
        {
            case DIALOG_PROGRESS:
            {
                // The progress dialog is stored in the field as well as returned.
                this.m_dialogProgress = new ProgressDialog(mContext);
                if (this.m_dialogProgress != null)
                {
                    this.m_dialogProgress.setTitle(R.string.alert_dialog_sending);
                    // Default Message Sending Please wait...
                    this.m_dialogProgress.setMessage(getString(R.string.alert_dialog_please_wait));
                    this.m_dialogProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                }
                // With no task or request the dialog keeps the sending title and gets neither a
                // cancel button nor a key handler.
                if (m_requestTask != null && m_requestTask.getRequest() != null)
                {
                    int requestType = m_requestTask.getRequest().getRequestType();
                    if (requestType == 6) // configuration sync
                    {
                        this.m_dialogProgress.setTitle(R.string.alert_dialog_synchronizing);
                    }
                    else if (requestType == 8) // check for updates
                    {
                        this.m_dialogProgress.setTitle(R.string.alert_dialog_check_for_updates);
                    }
                    else if (requestType == 9) // software update
                    {
                        this.m_dialogProgress.setTitle(R.string.alert_dialog_updating);
                    }
                    else
                    {
                        this.m_dialogProgress.setTitle(R.string.alert_dialog_sending);
                    }
                    if (requestType != 9) // don't cancel update software operation
                    {
                        this.m_dialogProgress.setButton(DialogInterface.BUTTON_NEGATIVE,
                            getText(R.string.alert_dialog_cancel),
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        // Cancel goes to the static task, so it stops whichever
                                        // task this screen is currently showing.
                                        m_requestTask.cancel(true);
                                    }
                                });
                        this.m_dialogProgress.setOnKeyListener(new DialogInterface.OnKeyListener()
                        {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                            {
                                boolean keyHandled = false;
                                // Back cancels the task and closes the dialog; other keys are left
                                // to the dialog's default handling.
                                if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                                {
                                    m_requestTask.cancel(true);
                                    dialog.dismiss();
                                    keyHandled = true;
                                }

                                return keyHandled;
                            }
                        });
                    }
                    else
                    {
                        // Software updates cannot be interrupted, so back does not dismiss this
                        // dialog.
                        this.m_dialogProgress.setCancelable(false);
                    }
                }

                m_dialogProgress = this.m_dialogProgress;
                break;
            }

            case DIALOG_COMPLETE_SYNC_CONFIGURATION:
            {
                m_dialogProgress = new AlertDialog.Builder(mContext)
                .setCustomTitle(LayoutInflater.from(mContext).inflate(R.layout.synchronize_dialog_title, null))
                .setPositiveButton(R.string.alert_dialog_cancel_ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Refreshing also destroys the task, so onPageSelected will not show this
                        // success dialog again.
                        refreshSettings();
                    }
                })
                .setOnKeyListener(new DialogInterface.OnKeyListener()
                {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                    {
                        // Only key-up is acted on, so one back press refreshes once; returning
                        // false still lets the dialog close.
                        if (event.getAction() == KeyEvent.ACTION_UP)
                        {
                            if (keyCode == KeyEvent.KEYCODE_BACK)
                            {
                                refreshSettings();
                            }
                        }
                        return false;
                    }
                }).create();
                // Outside touches are ignored so the settings refresh runs only through the button
                // or back key.
                m_dialogProgress.setCanceledOnTouchOutside(false);
                break;
            }

            case DIALOG_CANCELLED_SYNC_CONFIGURATION:
            {
                m_dialogProgress = new AlertDialog.Builder(mContext)
                .setIcon(R.drawable.alert_dialog_icon)
                .setTitle(R.string.alert_sync_config_dialog_cancel_confirm)
                .setPositiveButton(R.string.alert_dialog_cancel_ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Clearing the task stops onPageSelected from reopening the cancel notice.
                        destroyTask();
                    }
                })
                .create();
                break;
            }

            case DIALOG_FAILED_SYNC_CONFIGURATION:
            {
                android.app.AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                .setIcon(R.drawable.alert_dialog_icon)
                .setTitle(R.string.alert_sync_config_dialog_failed_confirm)
                .setPositiveButton(R.string.alert_dialog_cancel_ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // The dialog fragment is removed before the task is cleared; an
                        // unprovisioned client also gets result code 1 set on the activity.
                        DialogFragmentWrapper.removeDialog(getFragmentManager(),DIALOG_FAILED_SYNC_CONFIGURATION);
                        destroyTask();
                        if (!RADialer.isProvisioned())
                            mContext.setResult(1);
                    }
                })
                .setOnKeyListener(new DialogInterface.OnKeyListener()
                {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                    {
                        switch (keyCode)
                        {
                            case KeyEvent.KEYCODE_BACK:
                                // Back clears the task as OK does, but the return value of false
                                // lets the dialog close normally.
                                destroyTask();
                                break;
                        }
                        return false;
                    }
                });

                //Check if there is a fail reason
                if (m_requestTask != null)
                {
                    // The cast relies on the task holding a ConfigSyncRequest, as tasks started by
                    // the sync click do.
                    ConfigSyncRequest csr = (ConfigSyncRequest)m_requestTask.getRequest();
                    // A disabled-client flag takes priority over the server reason; with neither,
                    // the dialog has no message.
                    if (csr.getConfigSyncClientDisabled())
                    {
                        builder.setMessage(getString(R.string.alert_dialog_config_invalid_relaunch_app));
                    }
                    else if (!TextUtils.isEmpty(csr.getConfigSyncReason()))
                    {
                        builder.setMessage(csr.getConfigSyncReason());
                    }
                }
                m_dialogProgress = builder.create();
                break;
            }

            case DIALOG_BLUETOOTH_EXPERIMENTAL_WARNING:
            {
                m_dialogProgress = new AlertDialog.Builder(mContext)
                .setIcon(R.drawable.alert_dialog_icon)
                .setMessage(R.string.bluetooth_experimental_dialog_content)
                .setPositiveButton(R.string.alert_dialog_cancel_ok, new DialogInterface.OnClickListener()
                {
                    // The button only closes the dialog.
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                    }
                })
                .setCancelable(true).create();
                break;
            }

            case DIALOG_DATA_COLLECTION_CHANGED:
            {
                m_dialogProgress = new AlertDialog.Builder(mContext)
                .setIcon(R.drawable.alert_dialog_icon)
                .setTitle(R.string.alert_data_collection_requires_restart)
                .setMessage(R.string.alert_data_collection_changed)
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener()
                {
                    // The notice only closes; it acts on nothing.
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                    }
                })
                .create();

                break;
            }

            default:
            {
                m_dialogProgress = null;
                break;
            }
        }
        return m_dialogProgress;
    }

    /**
     * Static so dialogs can clear the shared task without an instance; cancel(true) may interrupt
     * the worker thread, and with no task the call does nothing.
     */
    public static void destroyTask()
    {
        if (m_requestTask != null)
        {
            m_requestTask.cancel(true);
            m_requestTask = null;
        }
    }

    /**
     * Recomputes device switches and presence login, drops the finished task, then has the
     * activity rebuild its main menu.
     */
    public void refreshSettings()
    {
        refreshPrimaryAndCEDDevice();
        refreshPresenceIM();
        destroyTask();
        mContext.reloadMainMenu();
    }

    /**
     * Re-reads device roles and registration state and redoes the enabled rules used when the
     * screen was built; the CED switch is skipped when it was removed.
     */
    public void refreshPrimaryAndCEDDevice()
    {
        PreferenceManager pref = getPreferenceManager();
        PreferenceScreen advancedPrefScreen = (PreferenceScreen)pref.findPreference("setup_screen");

        TwoStatePreference primaryDevicePref = (TwoStatePreference)advancedPrefScreen.findPreference("advanced_settings_primary_device");
        boolean isPrimary = configMgr.getIntValue(configMgr.RAConfigGroupCommon, configParams.RA_I_RAMP_DEV_PRIMARY) > 0;
        primaryDevicePref.setChecked(isPrimary);

        CcApi ccApi = CcApi.getInstance();
        // This set if there is SMR connection for current client.
        boolean smrConnectionAvailable = ccApi != null && ccApi.isRegistered();
        primaryDevicePref.setEnabled(smrConnectionAvailable && !isPrimary);


        TwoStatePreference commEnabledDevicePref = (TwoStatePreference)advancedPrefScreen.findPreference("advanced_settings_comm_enabled_device");
        if (commEnabledDevicePref != null)
        {
            boolean isCommEnabledDevice = configMgr.getIntValue(configMgr.RAConfigGroupCommon, configParams.RA_I_RAMP_DEV_COMM_ENABLED_DEVICE) > 0;
            commEnabledDevicePref.setChecked(isCommEnabledDevice);
            // Equivalent to registered and not already CED, matching the rule in
            // createAdvancedSettings.
            commEnabledDevicePref.setEnabled(!smrConnectionAvailable || isCommEnabledDevice? false: true);
        }

    }

    /**
     * Logs presence in only when user presence is 1 and the presence engine value is positive; -1
     * counts as off, and a missing UI or presence engine skips the login.
     */
    public void refreshPresenceIM()
    {
        int pe_enable_user = (int) configMgr.getIntValue(configMgr.RAConfigGroupPeEngine, configParams.RA_I_PE_ENABLE_USRE_PRESENCE);
		boolean isEnableForPresence = pe_enable_user == 1 ? true : false;
		if (isEnableForPresence)
		{
			int val = (int)configMgr.getIntValue(configMgr.RAConfigGroupPeEngine, configParams.RA_I_PE_ENABLED);
			boolean bPreference = false;
			if (val != -1)
			{
				bPreference = val > 0 ? true: false;
			}
			if (bPreference && (RegisterService.getService().getUIEngine() != null) && (RegisterService.getService().getUIEngine().getPeUIEngine() != null))
			{
				RegisterService.getService().getUIEngine().getPeUIEngine().logIn();
			}
		}
    }

    @Override
    public void eventRegisterReceived()
    {
        // A register event can change registration, so enabled states of the device switches are
        // recomputed.
        refreshPrimaryAndCEDDevice();

    }
}
