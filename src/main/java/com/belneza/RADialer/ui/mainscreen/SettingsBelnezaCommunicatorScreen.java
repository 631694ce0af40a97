/*
 * Shows a switch for the communicator feature and a credentials text field, copying their state
 * from the native config manager and writing user edits back to it. onCreate makes sure the
 * register service is initialized and subscribes to its UI engine. refreshPage runs each time the
 * page is selected: it reads server and local flags into the widgets, then registers the
 * shared-preference listener. onSharedPreferenceChanged writes a toggled flag or a new username
 * back into configuration; a new username also drops the active session and clears the stored
 * password. The listener is removed when the page is deselected, and the observer when the
 * fragment is destroyed.
 */
package com.belneza.RADialer.ui.mainscreen;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.belneza.RADialer.R;
import com.belneza.RADialer.RADialer;
import com.belneza.RADialer.RADialerApp;
import com.belneza.RADialer.RADialerUIEngine;
import com.belneza.RADialer.RegisterService;
import com.belneza.RADialer.jni.ax.AxUtils;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;
import android.preference.TwoStatePreference;
import com.belneza.RADialer.ui.slidingmenu.framework.RADialerSettingScreenAbstract;
import com.belneza.RADialer.ui.slidingmenu.framework.SlidingBaseActivity;
import com.belneza.cas.network.AuthenticateCAS;
import com.belneza.cas.network.android.AndroidSessionHost;

public class SettingsBelnezaCommunicatorScreen extends RADialerSettingScreenAbstract implements
    SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener, RADialerUIEngine.RADialerRegisterListener {
    private SharedPreferences mSharedPreferences;
    /**
     * Static, so it is shared by every instance; onCreate sets it on both paths, and
     * onSharedPreferenceChanged uses it to reach the application context.
     */
    private static Activity m_Activity;

    public SettingsBelnezaCommunicatorScreen(int titleResId, SlidingBaseActivity activity) {
      super(SettingsBelnezaCommunicatorScreen.class, titleResId, activity);
      // Keeps this fragment instance across configuration changes, so its fields outlive activity
      // recreation.
      this.setRetainInstance(true);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      RegisterService registerService = RegisterService.getService();
      if(registerService != null) {
         if(!registerService.isInitialized()) {
            registerService.initialize();
         }   
         // Even on failure, the preferences and activity are stored before the exit dialog
         // appears, so later callbacks that read these fields do not hit null.
         if(!registerService.isSuccessfullyInitialized()) {
            AxUtils.safeLog(0, 1, "Settings.onCreate(): Application initialization failed. Exiting.\n");
            mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            m_Activity = getActivity();
            RADialer.showExitDialog(m_Activity);
            return;
         }
         else {
           RADialerUIEngine uiEngine = registerService.getUIEngine();
           if(uiEngine != null) {
              // Registered here and removed in onDestroy; when the service or engine is null, no
              // observer is added but the fields below are still set.
              uiEngine.addRegisterObserver(this);
           }else {
              AxUtils.safeLog(2, 1,"Settings.onCreate(): UIEngine is NULL.\n"); 
           }
         }
      } else {
         AxUtils.safeLog(2, 1,"Settings.onCreate(): RegisterService is NULL.\n"); 
      }

      
      mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
      m_Activity = getActivity();
    }

    @Override
    public void loadHeader() {
    	createHeader(R.layout.screen_header_no_right_icon);
    }

    @Override
    public void setContentMenu() {
    super.setContentMenu();
      mActionBar.setTitle(R.id.tv_primary_title);
      mActionBar.setPrimaryTitle(R.string.title_screen_belneza);
    }

    @Override
    protected int loadContentViewFromXml() {
      return R.layout.settings_belneza_communicator;
    }

    /**
     * Nothing is looked up here; refreshPage finds the preferences again each time the page is
     * selected.
     */
    @Override
    protected void onCreateContentView(PreferenceManager preferenceManager) {

    }

    @Override
    public void onPageSelected() {
      refreshPage();
    }
    
    @Override
    public void onPageDeselected () {
      super.onPageDeselected();
      // The listener stays off while the page is hidden; refreshPage adds it again on the next
      // selection.
      mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);

    }
    
    @Override
    public void onDestroy() {
      super.onDestroy();

      RegisterService registerService = RegisterService.getService();
      if(registerService != null) {
         if (registerService.getUIEngine() != null) {
            registerService.getUIEngine().removeRegisterObserver(this);
         }
      }

    }

    public void refreshPage() {
      // The listener is removed first because setChecked and setText below persist their values;
      // with it attached, those writes would re-enter onSharedPreferenceChanged and write back
      // into configuration.
      mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
      PreferenceManager preferenceManager = getPreferenceManager();
      boolean isABCSupported = AuthenticateCAS.isABCSupported();
      final TwoStatePreference enableCommunicator = (TwoStatePreference) preferenceManager.findPreference("enable_belneza");
      enableCommunicator.setSummaryOn(R.string.settings_enabled);
      enableCommunicator.setSummaryOff(R.string.settings_disabled);

      final EditTextPreference credentialsPreference = (EditTextPreference) preferenceManager
          .findPreference("belneza_credentials");

      //Is the right pre-requisite already enabled... allow mobile access is an administer option
      //configCAS configuration option to enable belneza for this group
      boolean isAllowMobileAccess = AndroidSessionHost.getInstance().isAllowMobileAccess();
      // The server flag must equal exactly 1, but the local flag counts as on when it is any
      // nonzero value.
      boolean isEnableForBelneza = ((int)configMgr.getIntValue(configMgr.RAConfigGroupCAS, configParams.RA_S_BELNEZA_ENABLED))==1? true:false;
      int val_local = (int)configMgr.getIntValue(configMgr.RAConfigGroupCAS, configParams.RA_S_BELNEZA_ENABLED_LOCAL);
      boolean isEnableForLocalBelneza = (val_local)!=0? true:false;
      // Example: mobile access allowed, server flag 1, local 0 gives a switch that can be changed
      // but is unchecked; with a server flag of 2 the switch is disabled and unchecked whatever
      // the local value.
      boolean isCommunicatorServerEnabled = (isAllowMobileAccess && isEnableForBelneza)?true:false;
      boolean isCommunicatorEnabled = (isCommunicatorServerEnabled && isEnableForLocalBelneza)?true:false;

      enableCommunicator.setChecked(isCommunicatorEnabled);
      enableCommunicator.setEnabled(isCommunicatorServerEnabled);

      // Credentials can be edited only when ABC is not supported and the communicator is fully on.
      credentialsPreference.setEnabled( (!isABCSupported && isCommunicatorEnabled) );

      String username = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_CAS_USR_NAME);
      credentialsPreference.setSummary(username);
      credentialsPreference.setText(username);
      
      mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(
        SharedPreferences sharedPreferences, String key) {
      if (key.equals("enable_belneza")) {
        boolean bBelneZa = sharedPreferences.getBoolean(
            "enable_belneza", false);
        boolean isABCSupported = AuthenticateCAS.isABCSupported();
        // Stores 1 or 0; refreshPage later reads any nonzero value back as enabled.
        configMgr.setIntValue(configMgr.RAConfigGroupCAS, configParams.RA_S_BELNEZA_ENABLED_LOCAL, bBelneZa?1L:0L);
        EditTextPreference credentialsPreference = (EditTextPreference) getPreferenceManager()
            .findPreference("belneza_credentials");
        // Same rule as in refreshPage, but it uses the new switch value instead of recomputing the
        // server-side flags.
        credentialsPreference.setEnabled( (!isABCSupported && bBelneZa) );
        //reload the main menu
        this.mContext.reloadMainMenu();
        
      } else if (key.equals("belneza_credentials")) {

        EditTextPreference t = (EditTextPreference) getPreferenceManager().findPreference(
            "belneza_credentials");

        // Falls back to an empty string when the key has no stored value.
        String s = sharedPreferences.getString(key,"");
        String oldUserName = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_CAS_USR_NAME);
        // Configuration changes only when both names exist and differ; an unchanged name still
        // refreshes the widget below.
        if((s!=null && oldUserName !=null) && (!oldUserName.equals(s)))
        {
            configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_CAS_USR_NAME, s);
            RADialerApp app = (RADialerApp) m_Activity.getApplicationContext();
            // Drops the current session and marks the communicator as unregistered, so the old
            // identity is not reused.
            if ( app.activeSession != null ) {
                app.activeSession.sessionId = null;
                app.activeSession = null;
                app.isCommunicatorRegistered = false; 
            }
            
            // The stored password belonged to the previous username, so it is cleared.
            configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_CAS_USR_PASSWD, "");
            AndroidSessionHost host = AndroidSessionHost.getInstance();
            if (host != null) {
                // Clears the records that the user cancelled the credentials dialog or the login,
                // so those cancellations do not carry over to the new username.
                host.casGuessingState.casCredentialsDialogCanceled = false;
                host.setCasLoginCanceledByUser(false);
            }
        }
        
        // Runs whether or not the name changed, so the summary always matches the stored text.
        t.setText(s);
        t.setSummary(s);
      }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
      // Accepts every change without checking it.
      return true;
    }

    @Override
    public void eventRegisterReceived() {
    }

    @Override
    public void onScreenSlidingCompleted() { }  
}
