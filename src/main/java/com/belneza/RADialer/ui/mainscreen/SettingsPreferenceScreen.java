/*
 * Root settings page that lists sub-screens; clicking an entry builds the matching screen and
 * switches the content view to it. It also tracks a long-running request task kept in a static
 * field, so the task outlives any one fragment instance. onResume reattaches the task and shows
 * the progress dialog again while it runs; onPause detaches it and removes the dialog, or cancels
 * the task if it has no request. onPageSelected subscribes to the register and presence engines
 * and sets which entries are enabled; onDestroy unsubscribes. Dialogs are built by id in
 * onCreateDialog through DialogFragmentWrapper.
 */
package com.belneza.RADialer.ui.mainscreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;

import com.belneza.RADialer.CallControlUIState;
import com.belneza.RADialer.PresenceUIEngine;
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
import com.belneza.RADialer.ui.DialogFragmentWrapper;
import com.belneza.RADialer.ui.slidingmenu.framework.RADialerSettingScreenAbstract;
import com.belneza.RADialer.ui.slidingmenu.framework.SlidingBaseActivity;

public class SettingsPreferenceScreen extends RADialerSettingScreenAbstract implements PresenceUIEngine.PeListener, SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, RADialerUIEngine.RADialerRegisterListener, DialogFragmentWrapper.OnCreateDialogFragmentListener {
public static final int DIALOG_PROGRESS = 0;
public static final int PROVISION_REQUEST = 1;
public static final int TROUBLE_SHOOTING_REQUEST = 1;
private PresenceUIEngine mPeUIEngine;
private RADialerUIEngine mUIEngine;
public static final int DIALOG_COMPLETE_SYNC_CONFIGURATION = 2;
public static final int DIALOG_FAILED_SYNC_CONFIGURATION = 3;
public static final int DIALOG_CANCELLED_SYNC_CONFIGURATION = 4;
private SharedPreferences mSharedPreferences;
/**
 * Static, so every instance shares it and it survives fragment recreation; destroyTask cancels it
 * and sets it to null.
 */
public static RAMPRequestTask m_requestTask = null;
/**
 * Built in onCreateDialog for DIALOG_PROGRESS and configured according to the request type.
 */
private ProgressDialog m_dialogProgress = null;
private PreferenceScreen mPrefVideo;
private PreferenceScreen mPrefPresenceIM;
private Fragment m_Fragment;
public static final int DIALOG_INVALID_CONFIG          = 11;

public SettingsPreferenceScreen(int titleResId, SlidingBaseActivity activity) {
    super(SettingsPreferenceScreen.class, titleResId, activity);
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
     // On failure the method returns before mSharedPreferences is assigned, which is why onResume
     // and onPause check it for null.
     if(!registerService.isSuccessfullyInitialized()) {
        AxUtils.safeLog(0, 1, "SettingsPreferenceScreen.onCreate(): Application initialization failed. Exiting.\n");
        RADialer.showExitDialog(mContext);
        return;
     }
  } else {
     AxUtils.safeLog(2, 1,"SettingsPreferenceScreen.onCreate(): RegisterService is NULL.\n"); 
  }
    
  mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
  // Kept so onResume can hand this fragment to the static request task.
  m_Fragment = this;
}


@Override
public void loadHeader() {
  createHeader(R.layout.screen_header_no_right_icon);
}

@Override
public void setContentMenu() {
  super.setContentMenu();
  mActionBar.setTitle(R.id.tv_primary_title);
  mActionBar.setPrimaryTitle(R.string.title_screen_preferences);
}

@Override
protected int loadContentViewFromXml() {
  return R.layout.settings_preference;
}

/**
 * Each lookup is cast and used without a null check, so the layout must define all six keys.
 */
@Override
protected void onCreateContentView(PreferenceManager preferenceManager) {
  PreferenceScreen prefNetwork = (PreferenceScreen) preferenceManager.findPreference("network_setting_screen");
  prefNetwork.setOnPreferenceClickListener(this);

  PreferenceScreen prefCall = (PreferenceScreen) preferenceManager.findPreference("call_setting_screen");
  prefCall.setOnPreferenceClickListener(this);

  mPrefPresenceIM = (PreferenceScreen) preferenceManager.findPreference("presence_preference_screen");
  mPrefPresenceIM.setOnPreferenceClickListener(this);

  PreferenceScreen prefVM = (PreferenceScreen) preferenceManager.findPreference("voicemail_setting_screen");
  prefVM.setOnPreferenceClickListener(this);

  PreferenceScreen prefAdvanced = (PreferenceScreen) preferenceManager.findPreference("advanced_settings_calendar_key");
  prefAdvanced.setOnPreferenceClickListener(this);

  mPrefVideo = (PreferenceScreen)preferenceManager.findPreference("video_setting_key");
  mPrefVideo.setOnPreferenceClickListener(this);
}

@Override
public void onResume() {
  super.onResume();
  if (mSharedPreferences != null) {
    mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
  }
  if(m_requestTask != null) {  // if m_requestTask not null
    // Points the surviving task at the current fragment so it reports to the screen being shown.
    m_requestTask.setFragment(m_Fragment); 
    RAMRRequest requestObject = m_requestTask.getRequest();
    if(requestObject != null) {  //if RAMRRequest not null 
       // The progress dialog comes back only while the task is still running; a finished task with
       // a request keeps its state but shows no dialog.
       if(m_requestTask.isRunning()) { //if RAMRRequest isRunning show dialog
         DialogFragmentWrapper.showDialog(getFragmentManager(), this, DIALOG_PROGRESS);
       }
    } else {  //if RAMRRequest null destroy Task
      destroyTask();
    }  
  }       
   
  // The provisioning entry is optional in the layout; when present, it is enabled only with zero
  // calls, so one active call disables it.
  PreferenceScreen provisioningScreen = (PreferenceScreen) getPreferenceManager().findPreference("setting_provisioning");
  if (provisioningScreen != null && RegisterService.getService() != null) {
	  // Assumes the UI engine is non-null whenever the service exists.
	  CallControlUIState s = RegisterService.getService().getUIEngine().getUIState();
    boolean isDeleteCredentialsEnabled = (s.getNumCalls() == 0);
    provisioningScreen.setEnabled(isDeleteCredentialsEnabled);
  }

}

@Override
public void onPause() {
  super.onPause();
  if (mSharedPreferences != null) {
    mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
  }
  if(m_requestTask != null) { //if m_requestTask not null detach it from the activity
    // Clears the task's activity reference while this screen is paused.
    m_requestTask.setActivity(null);
    RAMRRequest requestObject = m_requestTask.getRequest();
    if(requestObject != null) { //if RAMRRequest not null remove dialog
      // The dialog is removed here and shown again from onResume if the task is still running.
      DialogFragmentWrapper.removeDialog(getFragmentManager(), DIALOG_PROGRESS);
    } else {  //if RAMRRequest null destroy Task
      destroyTask();
    } 
  }
  
  // Each pause asks call control to perform a SIP registration, when its instance exists.
  if(CcApi.getInstance() != null)
	  CcApi.getInstance().callCtrlSIPRegister();
}

@Override
public void onDestroy() {
  super.onDestroy();
  // Both engines are set only in onPageSelected, so they stay null if the page was never selected.
  if(mUIEngine != null){
     mUIEngine.removeRegisterObserver(this);
  }
  if(mPeUIEngine != null){
     mPeUIEngine.removePeObserver(this);
  }
}

@Override
public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
    String key) {

}

@Override
public boolean onPreferenceChange(Preference preference, Object newValue) {
  return true;
}

private void cleanRequestTask() {
  // Cancels with interruption allowed, then clears the shared field.
  if (m_requestTask != null) {
    m_requestTask.cancel(true);
    m_requestTask = null;
  }
}

/**
 * Linear search that returns the first index whose element equals t, or -1; for example,
 * {"a","b","b"} with "b" gives 1. A null element throws.
 */
public int findIndex(String arr[], String t) {
  // find length of array
  int len = arr.length;
  int i = 0;
  // traverse in the array
  while (i < len) {

    // if the i-th element is t
    // then return the index
    if (arr[i].equals(t)) {
      return i;
    } else {
      i = i + 1;
    }
  }
  return -1;
}

@Override
public Dialog onCreateDialog(int id) {
  Log.d("SettingsPreferenceScreen", "OnCreateDialog");
  switch (id) {
  // The title depends on the task's request type: 6 gives synchronizing, 8 gives check for
  // updates, 9 gives updating, and any other type gives sending.
  case DIALOG_PROGRESS:
    m_dialogProgress = new ProgressDialog(mContext);
    if (m_dialogProgress != null) {
      m_dialogProgress.setTitle(R.string.alert_dialog_sending);
      m_dialogProgress.setMessage(getString(R.string.alert_dialog_please_wait));
      m_dialogProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }
    if (m_requestTask != null) {
      RAMRRequest requestObject = m_requestTask.getRequest();
      if(requestObject != null) {
          int typeRequest = requestObject.getRequestType();
          if(typeRequest == 6){
          m_dialogProgress.setTitle(R.string.alert_dialog_synchronizing);
          } else if(typeRequest == 8){
          m_dialogProgress.setTitle(R.string.alert_dialog_check_for_updates);
          }
          else if(typeRequest == 9){
              m_dialogProgress.setTitle(R.string.alert_dialog_updating);
          }
          else {
          m_dialogProgress.setTitle(R.string.alert_dialog_sending);
          }
          // Type 9 cannot be cancelled; every other type gets a cancel button and back-key
          // handling, and both cancel the task.
          if(typeRequest != 9) {
          m_dialogProgress.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              m_requestTask.cancel(true);
            }
          });
          m_dialogProgress.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode,
              KeyEvent event) {
              // The back key is consumed after cancelling and dismissing; other keys return false
              // so they get default handling.
              if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                m_requestTask.cancel(true);
                dialog.dismiss();
                return true;
              }
              return false;
            }

          });
        }
        else {
            m_dialogProgress.setCancelable(false);
        }
      }
    }
    return m_dialogProgress;

  // Confirming this dialog sets RESULT_FIRST_USER as the hosting activity's result.
  case DIALOG_INVALID_CONFIG:
      AlertDialog m_dialogInvalidConfig = null;
      AlertDialog.Builder builderInvalidConfig = new AlertDialog.Builder(mContext);
      builderInvalidConfig.setIcon(R.drawable.alert_dialog_icon)
      .setMessage(R.string.alert_dialog_config_invalid_relaunch_app)
      .setPositiveButton(R.string.alert_dialog_cancel_ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
              mContext.setResult(Activity.RESULT_FIRST_USER);
          }
      }).create();
      m_dialogInvalidConfig = builderInvalidConfig.create();
      return m_dialogInvalidConfig;
  }

  // Unknown ids produce no dialog.
  return null;
}

/**
 * Static so it can be called without a screen instance; cancel(true) allows the running task to be
 * interrupted.
 */
public static void destroyTask() {
    if (m_requestTask != null) {
      m_requestTask.cancel(true);
      m_requestTask = null;
    }
}

public void showConfigInvalidDialog(){
	DialogFragmentWrapper.showDialog(getFragmentManager(), this, DIALOG_INVALID_CONFIG);
}


@Override
public boolean onPreferenceClick(Preference preference) {

  String key = preference.getKey();

  AxLog.d("SettingPreferenceScreen.onPreferenceClick() key=" + key);
  // Each known key builds a new screen with its title resource and switches to it under a fixed
  // tag; unknown keys do nothing.
  if (key.equals("network_setting_screen")) {
    SettingsNetworkScreen settingsNetwork = new SettingsNetworkScreen(
      R.string.title_screen_network, mContext);
    mContext.switchContentView(settingsNetwork, "SettingsNetwork", true, true);
  } else if (key.equals("voicemail_setting_screen")) {
    SettingsVoiceMailScreen settingsVoicemail = new SettingsVoiceMailScreen(
      R.string.title_screen_voicemail_settings,
      mContext);
    mContext.switchContentView(settingsVoicemail, "SettingsVoiceMail", true, true);
  } else if (key.equals("call_setting_screen")) {
    SettingsCallSettingScreen settingsCall = new SettingsCallSettingScreen(R.string.title_screen_call_settings, mContext);
    mContext.switchContentView(settingsCall, "SettingsCall", true, true);
  } else if (key.equals("presence_preference_screen")) {
      SettingsPresenceScreen settingsPresence = new SettingsPresenceScreen(R.string.title_screen_presence_im, mContext);
      mContext.switchContentView(settingsPresence, "SettingsPresence", true, true);
  }
  else if (key.equals("advanced_settings_calendar_key")) {
    SettingsCalendarScreen settingsCalendar = new SettingsCalendarScreen(R.string.advanced_settings_calendar, mContext);
    mContext.switchContentView(settingsCalendar, "SettingsCalendar", true, true);
  } else if (key.equals("video_setting_key")) {
    SettingsVideoScreen settingsVideo = new SettingsVideoScreen(R.string.title_screen_video, mContext);
    mContext.switchContentView(settingsVideo, "SettingsVideo", true, true);
  }
  // Returns false for every key, so the click is reported as not consumed.
  return false;
}

@Override
public void eventRegisterReceived() {
}

@Override
public void onScreenSlidingCompleted() { }

@Override
public void onPageSelected() {
  super.onPageSelected();
  // Assumes the register service exists here, unlike onCreate, which checks for null.
  mUIEngine = RegisterService.getService().getUIEngine();
  if(mUIEngine != null){
    mUIEngine.addRegisterObserver(this);

    // add observer to peUIEngine
    if( mUIEngine.getPeUIEngine() != null ) {
      mPeUIEngine = mUIEngine.getPeUIEngine();
      mPeUIEngine.addPeObserver(this);
    }
    else {
      AxUtils.safeLog(2, 1,"SettingsPreferenceScreen.onPageSelected(): PeUIEngine is NULL.\n"); 
    }
  } else {
    AxUtils.safeLog(2, 1,"SettingsPreferenceScreen.onPageSelected(): UIEngine is NULL.\n"); 
  }

  if ( mPrefPresenceIM != null ) {
    // add the presence screen back in case it was removed
    getPreferenceScreen().addPreference(mPrefPresenceIM);
    enableDisablePresenceMessagesPage();
  }
  // Video settings are enabled only when the server is available for video.
  mPrefVideo.setEnabled(configMgr.isServerAvailableForVideo());
}

 @Override
public void onPresenceEnableChanged(boolean isEnabled){
	  enableDisablePresenceMessagesPage();
}

private void enableDisablePresenceMessagesPage() {
	  // The presence and IM entry is enabled exactly when the app is provisioned, and disabled
	  // otherwise.
	  if( mPrefPresenceIM != null ) {
	        if( !RADialer.isProvisioned() ) {
	           mPrefPresenceIM.setEnabled(false);
	        }
	        else {
	           mPrefPresenceIM.setEnabled(true);
	        }
	  }
	  else {
	    AxLog.e("SettingPreferenceScreen.enableDisablePresenceMessagesPage(): Failed. mPrefPresenceIM is NULL, cannot add it.");
	  }
}

@Override
public void onIMEnableChanged(boolean isEnabled){
	  // IM changes use the same rule as presence changes, since both share one entry.
	  enableDisablePresenceMessagesPage();

}

}
