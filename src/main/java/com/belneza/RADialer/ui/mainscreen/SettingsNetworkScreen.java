/*
 * Mirrors integer network flags held by configMgr onto a screen of two-state switches, and writes
 * the user's changes back. onCreateContentView reads each client flag and its matching server
 * flag, treating -1 as a per-flag default. A server value of 0 forces the switch off and disabled.
 * While the screen is resumed, onSharedPreferenceChanged stores each toggled flag, cascades
 * checked and enabled changes to dependent switches and, except for the three video keys, calls
 * updateConfigAndSendRequest; onPause calls that method again. Click listeners on four switches
 * open warning dialogs through DialogFragmentWrapper, which calls back into onCreateDialog.
 */
package com.belneza.RADialer.ui.mainscreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.belneza.RADialer.R;
import com.belneza.RADialer.RADialer;
import com.belneza.RADialer.RADialerUIEngine;
import com.belneza.RADialer.RAMPRequestTask;
import com.belneza.RADialer.RegisterService;
import com.belneza.RADialer.jni.ax.AxUtils;
import com.belneza.RADialer.jni.callcontrol.CcApi;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;
import com.belneza.RADialer.ui.DialogFragmentWrapper;
import com.belneza.RADialer.ui.PreferredNetworksDialog;
import android.preference.TwoStatePreference;
import com.belneza.RADialer.ui.slidingmenu.framework.RADialerSettingScreenAbstract;
import com.belneza.RADialer.ui.slidingmenu.framework.SlidingBaseActivity;

/**
 * Of the listener callbacks implemented here, only onSharedPreferenceChanged and onCreateDialog
 * carry logic; the register and sliding callbacks are empty and onPreferenceChange accepts
 * everything.
 */
public class SettingsNetworkScreen extends RADialerSettingScreenAbstract implements SharedPreferences.OnSharedPreferenceChangeListener,
															  Preference.OnPreferenceChangeListener, RADialerUIEngine.RADialerRegisterListener, DialogFragmentWrapper.OnCreateDialogFragmentListener {
	/**
	 * Default shared preferences of the hosting activity, obtained in onCreate and used only to
	 * register and unregister this screen as a change listener.
	 */
	private SharedPreferences mSharedPreferences; 
	/**
	 * Captured in onCreate and refreshed in onCreateDialog; every warning-dialog builder inflates
	 * its layout and builds its AlertDialog against this activity.
	 */
	private Activity m_Activity;
	
	/**
	 * Ids passed to DialogFragmentWrapper.showDialog and switched on in onCreateDialog;
	 * DIALOG_PROGRESS has no case there, so asking for it yields a null dialog.
	 */
	public static final int DIALOG_PROGRESS = 0;
	public static final int DIALOG_WIFI_PREFERRED_CONNECTIONS = 1;
	public static final int DIALOG_VOICE_QUALITY = 17;
	public static final int DIALOG_VOICE_QUALITY_ROAMING = 18;
	public static final int DAILOG_CELLULAR_VOICE_DISABLED = 19;
	public static final int DAILOG_CELLULAR_VOICE_ROAMING_DISABLED = 20;
	
	/**
	 * Static, so one value is shared by every instance of this screen.
	 */
	public static RAMPRequestTask m_requestTask;
		
	/**
	 * Passes this class, the title resource and the host activity to the base screen;
	 * setRetainInstance(true) asks the framework to keep this fragment instance, and its fields,
	 * across activity re-creation.
	 */
	public SettingsNetworkScreen(int title, SlidingBaseActivity mContext) {
		super(SettingsNetworkScreen.class, title, mContext);
		this.setRetainInstance(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Initializes RegisterService on first use. If initialization did not succeed, it shows
		// the exit dialog and returns before the observer is added, so no register callbacks reach
		// this screen in that case.
		super.onCreate(savedInstanceState);
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		m_Activity = getActivity();
		RegisterService service = RegisterService.getService();

        // A null service is only logged; the screen still builds, but no register observer is
        // added.
        if (service != null)
        {
		    if (service.isInitialized() != true)
		    {
			    service.initialize();
		    }
		    // Close the app if initialization was unsuccessful.
		    if (service.isSuccessfullyInitialized() != true)
		    {
			    AxUtils.safeLog(0, 1, "SettingsNetworkScreen.onCreate(): Application initialization failed. Exiting.\n");
			    RADialer.showExitDialog(m_Activity);
			    return;
		    }
            // The observer added here is removed in onDestroy, so the UI engine does not keep a
            // reference to this screen after it is destroyed.
            RADialerUIEngine uiEngine = service.getUIEngine();
            if (uiEngine != null)
            {
		        uiEngine.addRegisterObserver(this);
            }
        }
		else
		{
			AxUtils.safeLog(2, 1, "SettingsNetworkScreen.onCreate(): RegisterService is NULL.\n");		
		}
	}
	
	@Override
	public void loadHeader() {
		// Uses the header layout that has no right-hand icon.
		this.createHeader(R.layout.screen_header_no_right_icon);
	}
	
	@Override
	public void setContentMenu(){
		// The base class prepares the action bar first, then the primary title is replaced with
		// the network screen's string.
		super.setContentMenu();
		// Setup static menu
		mActionBar.setTitle(R.id.tv_primary_title);
		mActionBar.setPrimaryTitle(R.string.title_screen_network);		
	}

	@Override
	protected int loadContentViewFromXml() {
		// Layout resource from which the base class builds this screen's preferences.
		return R.layout.settings_network;
	}

	/**
	 * Performs the one-time sync from configMgr to the switches. Every switch is looked up by key,
	 * cast and used without a null check, so each of these keys must exist in the settings_network
	 * layout. The blocks must run in the order shown, because later blocks read the checked or
	 * enabled state set by earlier ones.
	 */
	@Override
	protected void onCreateContentView(PreferenceManager pref) {

		TwoStatePreference c_adn_wifi = (TwoStatePreference)pref.findPreference("adn_wifi");
		TwoStatePreference c_adn_cellular_data = (TwoStatePreference)pref.findPreference("adn_cellular_data");
		TwoStatePreference c_adn_cellular_data_roaming = (TwoStatePreference)pref.findPreference("adn_cellular_data_roaming");

		TwoStatePreference video_crp_wifi = (TwoStatePreference)pref.findPreference("video_crp_wifi");
		TwoStatePreference video_crp_cellular_data = (TwoStatePreference)pref.findPreference("video_crp_cellular_data");
		TwoStatePreference video_crp_cellular_data_roaming = (TwoStatePreference)pref.findPreference("video_crp_cellular_data_roaming");

		TwoStatePreference c_crp_wifi = (TwoStatePreference)pref.findPreference("crp_wifi");
		TwoStatePreference c_crp_cellular_data = (TwoStatePreference)pref.findPreference("crp_cellular_data");
		TwoStatePreference c_crp_cellular_voice = (TwoStatePreference)pref.findPreference("crp_cellular_voice");
		TwoStatePreference c_crp_cellular_data_roaming = (TwoStatePreference)pref.findPreference("crp_cellular_data_roaming");
		TwoStatePreference c_crp_cellular_voice_roaming = (TwoStatePreference)pref.findPreference("crp_cellular_voice_roaming");

		// Preference.performClick toggles the switch before calling this listener, so isChecked
		// already reports the new state. The warning appears only when the switch has just been
		// turned on and RA_I_DONT_SHOW_VOIP_CELLDATA_WARNING is not 1. Returning true marks the
		// click as handled.
		c_crp_cellular_data.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				TwoStatePreference c_crp_cellular_data = (TwoStatePreference)getPreferenceManager()
						.findPreference("crp_cellular_data");
                int isDismiss = (int)configMgr.getIntValue(configMgr.RAConfigGroupCommon,
                		configParams.RA_I_DONT_SHOW_VOIP_CELLDATA_WARNING);
				if (c_crp_cellular_data.isChecked() && isDismiss != 1) {
					DialogFragmentWrapper.showDialog(getFragmentManager(), SettingsNetworkScreen.this, DIALOG_VOICE_QUALITY);
				}
				return true;
			}
		});

		// Same pattern for data roaming, gated by RA_I_DONT_SHOW_VOIP_CELLDATAROAMING_WARNING.
		c_crp_cellular_data_roaming.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				TwoStatePreference c_crp_cellular_data_roaming = (TwoStatePreference)getPreferenceManager()
						.findPreference("crp_cellular_data_roaming");
                int isDismiss = (int)configMgr.getIntValue(configMgr.RAConfigGroupCommon,
                	configParams.RA_I_DONT_SHOW_VOIP_CELLDATAROAMING_WARNING);
				if (c_crp_cellular_data_roaming.isChecked() && isDismiss != 1) {
					DialogFragmentWrapper.showDialog(getFragmentManager(), SettingsNetworkScreen.this, DIALOG_VOICE_QUALITY_ROAMING);
				}			
				return true;
			}
		});

		// For cellular voice the warning fires on the opposite transition: when the click leaves
		// the switch unchecked and RA_I_DONT_SHOW_CELLULAR_VOICE_WARNING is not 1.
		c_crp_cellular_voice.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				TwoStatePreference c_crp_cellular_voice = (TwoStatePreference)getPreferenceManager()
						.findPreference("crp_cellular_voice");
	            int isDismiss = (int)configMgr.getIntValue(configMgr.RAConfigGroupCommon,
	            		configParams.RA_I_DONT_SHOW_CELLULAR_VOICE_WARNING);
				if ((!c_crp_cellular_voice.isChecked()) && (isDismiss != 1)) {
					DialogFragmentWrapper.showDialog(getFragmentManager(), SettingsNetworkScreen.this, DAILOG_CELLULAR_VOICE_DISABLED);
				}
				return true;
			}
		});

		// Same inverted test for voice roaming, gated by
		// RA_I_DONT_SHOW_CELLULAR_VOICE_ROAMING_WARNING.
		c_crp_cellular_voice_roaming.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				TwoStatePreference c_crp_cellular_voice_roaming = (TwoStatePreference)getPreferenceManager()
						.findPreference("crp_cellular_voice_roaming");
	            int isDismiss = (int)configMgr.getIntValue(configMgr.RAConfigGroupCommon,
	            		configParams.RA_I_DONT_SHOW_CELLULAR_VOICE_ROAMING_WARNING);
				if ((!c_crp_cellular_voice_roaming.isChecked()) && (isDismiss != 1)) {					
					DialogFragmentWrapper.showDialog(getFragmentManager(), SettingsNetworkScreen.this, DAILOG_CELLULAR_VOICE_ROAMING_DISABLED);
				}
				return true;
			}
		});

		// Reads three access flags and two server-side flags from the comm-manager group. Each -1
		// is treated as unset and becomes 1, so a missing value shows access as allowed.
		int adn_wifi = (int)configMgr.getIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_ALLOW_WIFI_CONNECTION);
		if (adn_wifi == -1) {
			adn_wifi = 1;
		}

		int adn_cellular_data = (int)configMgr.getIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_ALLOW_DATA_CONNECTION);
		if (adn_cellular_data == -1) {
			adn_cellular_data = 1;
		}

		int adn_cellular_data_server = (int)configMgr.getIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_ENABLE_CELLULAR_PACKET_DATA);
		if (adn_cellular_data_server == -1) {
			adn_cellular_data_server = 1;
		}

		int adn_cellular_data_roaming = (int)configMgr.getIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_ALLOW_ROAMING_CELLDATA_CONNECTION);
		if (adn_cellular_data_roaming == -1) {
			adn_cellular_data_roaming = 1;
		}

		int adn_cellular_data_roaming_server = (int)configMgr.getIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_ENABLE_CELLULAR_DATA_ROAMING);
		if (adn_cellular_data_roaming_server == -1) {
			adn_cellular_data_roaming_server = 1;
		}

		// If the Wi-Fi access flag is 0, the switch is only unchecked and its enabled state is
		// left as the layout set it. Any other value enables and checks it.
		c_adn_wifi.setSummaryOn(R.string.nw_setting_on);
		c_adn_wifi.setSummaryOff(R.string.nw_setting_off);
		if (adn_wifi == 0) {
			c_adn_wifi.setChecked(false);
		}
		else {
			c_adn_wifi.setEnabled(true);
			c_adn_wifi.setChecked(true);
		}

		c_adn_cellular_data.setSummaryOn(R.string.nw_setting_on);
		c_adn_cellular_data.setSummaryOff(R.string.nw_setting_off);
		// Two passes: the first applies the user flag, then the server flag overrides it. Example:
		// user 1 with server 0 ends unchecked and disabled; user 1 with server -1 (read as 1) ends
		// checked and enabled.
		if (adn_cellular_data == 0) {
			c_adn_cellular_data.setChecked(false);
		}
		else {
			c_adn_cellular_data.setEnabled(true);
			c_adn_cellular_data.setChecked(true);
		}
		if (adn_cellular_data_server == 0) {
			c_adn_cellular_data.setChecked(false);
			c_adn_cellular_data.setEnabled(false);
		}
		else {
			c_adn_cellular_data.setEnabled(true);			
		}

		c_adn_cellular_data_roaming.setSummaryOn(R.string.nw_setting_on);
		c_adn_cellular_data_roaming.setSummaryOff(R.string.nw_setting_off);
		// Same two-pass rule for roaming data access, with RA_I_COMM_ENABLE_CELLULAR_DATA_ROAMING
		// as the overriding server flag.
		if (adn_cellular_data_roaming == 0) {
			c_adn_cellular_data_roaming.setChecked(false);
		}
		else {
			c_adn_cellular_data_roaming.setEnabled(true);
			c_adn_cellular_data_roaming.setChecked(true);
		}
		if (adn_cellular_data_roaming_server == 0) {
			c_adn_cellular_data_roaming.setChecked(false);
			c_adn_cellular_data_roaming.setEnabled(false);
		}
		else {
			c_adn_cellular_data_roaming.setEnabled(true);			
		}

		int temp_val;
 
		// When a client routing flag reads -1, Wi-Fi, cellular voice and data roaming default to
		// 1. Cellular data and voice roaming default to 0, so those two start unchecked when
		// unset.
		temp_val = (int)configMgr.getIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_ENABLE_VOICE_OVER_WIFI);
		int crp_wifi = temp_val;
		if (crp_wifi == -1) {
			crp_wifi = 1;
		}
		temp_val = (int)configMgr.getIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_ENABLE_GUI_VOIPOVERCELLDATA);
		int crp_cellular_data = temp_val;		
		if (crp_cellular_data == -1) {
			crp_cellular_data = 0;
		}
		temp_val = (int)configMgr.getIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_ENABLE_CELLULAR_VOICE);
		int crp_cellular_voice = temp_val;
		if (crp_cellular_voice == -1) {
			crp_cellular_voice = 1;
		}
		temp_val = (int)configMgr.getIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_ENABLE_GUI_VOIPOVERCELLDATAROAMING);
		int crp_cellular_data_roaming = temp_val;
		if (crp_cellular_data_roaming == -1) {
			crp_cellular_data_roaming = 1;
		}
		temp_val = (int)configMgr.getIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_ENABLE_CELLULAR_VOICE_ROAMING);
		int crp_cellular_voice_roaming = temp_val;
		if (crp_cellular_voice_roaming == -1) {
			crp_cellular_voice_roaming = 0;
		}

		// Server routing flags come from the call-control group, and each defaults to 1 when it
		// reads -1.
		int crp_wifi_server = (int)configMgr.getIntValue(configMgr.RAConfigGroupCallControl,configParams.RA_I_CC_SERV_ENABLE_VOIPWIFI);
		if (crp_wifi_server == -1) {
			crp_wifi_server = 1;
		}
		int crp_cellular_data_server = (int)configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_SERV_ENABLE_VOIPOVERCELLDATA);
		if (crp_cellular_data_server == -1) {
			crp_cellular_data_server = 1;
		}
		int crp_cellular_voice_server = (int)configMgr.getIntValue(configMgr.RAConfigGroupCallControl,configParams.RA_I_CC_SERV_ENABLE_CELLULARVOICE);
		if (crp_cellular_voice_server == -1) {
			crp_cellular_voice_server = 1;
		}
		int crp_cellular_data_roaming_server = (int)configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_SERV_ENABLE_VOIPOVERCELLDATAROAMING);
		if (crp_cellular_data_roaming_server == -1) {
			crp_cellular_data_roaming_server = 1;
		}
		int crp_cellular_voice_roaming_server = (int)configMgr.getIntValue(configMgr.RAConfigGroupCallControl,configParams.RA_I_CC_SERV_ENABLE_ROAMING_CELLULAR_VOICE);
		if (crp_cellular_voice_roaming_server == -1) {
			crp_cellular_voice_roaming_server = 1;
		}

		c_crp_wifi.setSummaryOn(R.string.nw_setting_on);
		c_crp_wifi.setSummaryOff(R.string.nw_setting_off);
		// If the server flag is 0, Wi-Fi routing is forced off and disabled. Otherwise it is
		// enabled only while Wi-Fi access is allowed, and checked only when both the client flag
		// and the access flag are nonzero. Example: crp_wifi 1 with adn_wifi 0 gives a switch that
		// is disabled and unchecked.
		if (crp_wifi_server == 0) {
			c_crp_wifi.setChecked(false);
			c_crp_wifi.setEnabled(false);
		}
		else {
			c_crp_wifi.setEnabled((adn_wifi != 0));
			if (crp_wifi == 0 || adn_wifi == 0) {
				c_crp_wifi.setChecked(false);
			}
			else
				c_crp_wifi.setChecked(true);
		}

		c_crp_cellular_data.setSummaryOn(R.string.nw_setting_on);
		c_crp_cellular_data.setSummaryOff(R.string.nw_setting_off);
		// Cellular data routing copies the enabled state already set on the access switch, so it
		// must follow the access block. A disabled access switch also forces this switch
		// unchecked, even when both flags are 1.
		if (crp_cellular_data_server == 0) {
			c_crp_cellular_data.setChecked(false);
			c_crp_cellular_data.setEnabled(false);
		}
		else {
			c_crp_cellular_data.setEnabled(c_adn_cellular_data.isEnabled());
			if (crp_cellular_data == 0 || adn_cellular_data == 0 || !c_adn_cellular_data.isEnabled()) {
				c_crp_cellular_data.setChecked(false);
			}
			else
				c_crp_cellular_data.setChecked(true);
		}

		c_crp_cellular_voice.setSummaryOn(R.string.nw_setting_on);
		c_crp_cellular_voice.setSummaryOff(R.string.nw_setting_off);
		// Cellular voice has no access switch to follow. With its server flag on, it is always
		// enabled and simply mirrors its client flag.
		if (crp_cellular_voice_server == 0) {
			c_crp_cellular_voice.setChecked(false);
			c_crp_cellular_voice.setEnabled(false);			
		}
		else {
			c_crp_cellular_voice.setEnabled(true);
			if (crp_cellular_voice == 0) {
				c_crp_cellular_voice.setChecked(false);
			}
			else
				c_crp_cellular_voice.setChecked(true);
		}

		c_crp_cellular_data_roaming.setSummaryOn(R.string.nw_setting_on);
		c_crp_cellular_data_roaming.setSummaryOff(R.string.nw_setting_off);
		// Data roaming routing is enabled whenever its server flag is on. It is checked only when
		// both its client flag and the roaming access flag are nonzero; the access switch's
		// enabled state is not consulted.
		if (crp_cellular_data_roaming_server == 0) {
			c_crp_cellular_data_roaming.setChecked(false);
			c_crp_cellular_data_roaming.setEnabled(false);			
		}
		else {
			c_crp_cellular_data_roaming.setEnabled(true);		
			if (crp_cellular_data_roaming == 0 || adn_cellular_data_roaming == 0 ) {
				c_crp_cellular_data_roaming.setChecked(false);			
			}
			else 
				c_crp_cellular_data_roaming.setChecked(true);		
		}

		c_crp_cellular_voice_roaming.setSummaryOn(R.string.nw_setting_on);
		c_crp_cellular_voice_roaming.setSummaryOff(R.string.nw_setting_off);
		// Voice roaming follows the cellular voice rule: server 0 disables it, otherwise it
		// mirrors its client flag.
		if (crp_cellular_voice_roaming_server == 0) {
			c_crp_cellular_voice_roaming.setChecked(false);
			c_crp_cellular_voice_roaming.setEnabled(false);			
		}
		else {
			c_crp_cellular_voice_roaming.setEnabled(true);			
			if (crp_cellular_voice_roaming == 0) {
				c_crp_cellular_voice_roaming.setChecked(false);
			}
			else
				c_crp_cellular_voice_roaming.setChecked(true);
		}

		// Video over Wi-Fi is disabled when either the Wi-Fi routing server flag or the video
		// server flag is 0. Otherwise the client video flag, read only in that branch with -1 as
		// 1, combines with Wi-Fi access exactly as for Wi-Fi routing.
		temp_val = (int)configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_SERV_ENABLE_VIDEO_WIFI);
		int video_wifi = temp_val;
		if (video_wifi == -1) {
			video_wifi = 1;
		}

		video_crp_wifi.setSummaryOn(R.string.nw_setting_on);
		video_crp_wifi.setSummaryOff(R.string.nw_setting_off);	
		if (crp_wifi_server == 0 || video_wifi == 0) {
			video_crp_wifi.setChecked(false);
			video_crp_wifi.setEnabled(false);
		}
		else {
			temp_val = (int)configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_CLIENT_ENABLE_VIDEO_WIFI);
			int video_wifi1 = temp_val;
			if (video_wifi1 == -1) {
				video_wifi1 = 1;
			}	
			video_crp_wifi.setEnabled((adn_wifi != 0));
			if (video_wifi1 == 0 || adn_wifi == 0) {
				video_crp_wifi.setChecked(false);
			}
			else
				video_crp_wifi.setChecked(true);
		}
		
		// Video over cellular data depends on the checked state of c_crp_cellular_data computed
		// above. Both of its flags default to 0 when -1, so it stays off unless both are set
		// explicitly.
		temp_val = (int)configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_SERV_ENABLE_VIDEO_CELLDATA);
		int video_cellular_data = temp_val;
		if (video_cellular_data == -1) {
			video_cellular_data = 0;
		}

		video_crp_cellular_data.setSummaryOn(R.string.nw_setting_on);
		video_crp_cellular_data.setSummaryOff(R.string.nw_setting_off);
		// Example: cellular data routing checked and server video flag 1, but client flag -1 (read
		// as 0). The result is enabled (if data access is enabled) but unchecked.
		if (!c_crp_cellular_data.isChecked() || video_cellular_data == 0) {
			video_crp_cellular_data.setChecked(false);
			video_crp_cellular_data.setEnabled(false);
		}
		else {
			temp_val = (int)configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_CLIENT_ENABLE_VIDEO_CELLDATA);
			int video_cellular_data1 = temp_val;
			if (video_cellular_data1 == -1) {
				video_cellular_data1 = 0;
			}	
			video_crp_cellular_data.setEnabled(c_adn_cellular_data.isEnabled());
			if (video_cellular_data1 == 0 || adn_cellular_data == 0 || !c_adn_cellular_data.isEnabled()) {
				video_crp_cellular_data.setChecked(false);
			}
			else
				video_crp_cellular_data.setChecked(true);
		}

		// Video data roaming likewise needs c_crp_cellular_data_roaming checked and its server
		// flag nonzero. When allowed, it is always enabled and checked only if its client flag and
		// the roaming access flag are both nonzero.
		temp_val = (int)configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_SERV_ENABLE_VIDEO_CELLDATAROAMING);
		int video_cellular_data_roaming = temp_val;
		if (video_cellular_data_roaming == -1) {
			video_cellular_data_roaming = 0;
		}

		video_crp_cellular_data_roaming.setSummaryOn(R.string.nw_setting_on);
		video_crp_cellular_data_roaming.setSummaryOff(R.string.nw_setting_off);
		if (!c_crp_cellular_data_roaming.isChecked() || video_cellular_data_roaming == 0) {
			video_crp_cellular_data_roaming.setChecked(false);
			video_crp_cellular_data_roaming.setEnabled(false);
		}
		else {
			temp_val = (int)configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_CLIENT_ENABLE_VIDEO_CELLDATAROAMING);
			int video_cellular_data_roaming1 = temp_val;
			if (video_cellular_data_roaming1 == -1) {
				video_cellular_data_roaming1 = 0;
			}	
			video_crp_cellular_data_roaming.setEnabled(true);
			if (video_cellular_data_roaming1 == 0 || adn_cellular_data_roaming == 0 ) {
				video_crp_cellular_data_roaming.setChecked(false);
			}
			else
				video_crp_cellular_data_roaming.setChecked(true);
		}

		//preferred connections custom preference
		Preference pref_connection_custom_pref = (Preference)findPreference("network_preferred_wifi_connections");
		// Opens the preferred-connections dialog, built by PreferredNetworksDialog through
		// onCreateDialog.
		pref_connection_custom_pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				DialogFragmentWrapper.showDialog(getFragmentManager(), SettingsNetworkScreen.this, DIALOG_WIFI_PREFERRED_CONNECTIONS);
				return true;
			}
		});	
	}
	
	@Override
	public void onResume() {
		// The change listener is registered only while the screen is resumed, so preference
		// changes made while paused never reach onSharedPreferenceChanged.
		super.onResume();
		// Set up a listener whenever a key changes
		mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		// The listener is unregistered first, then the selection mode is recomputed and a SIP
		// registration requested. This happens on every pause, even when nothing was toggled.
		super.onPause();
		// Unregister the preference change listener
		mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);

		updateConfigAndSendRequest();	
	}
	
	/**
	 * Derives netSelMode from the routing switches, with later tests overriding earlier ones. It
	 * is 0 by default, 1 if cellular voice is enabled and checked, and 2 if voice is checked and
	 * Wi-Fi routing is enabled or checked. It is 3 if voice is checked and cellular data routing
	 * is enabled. Example: voice checked, Wi-Fi enabled, data disabled gives 2; voice unchecked
	 * always gives 0.
	 */
	private void updateConfigAndSendRequest() {
		PreferenceManager pref = getPreferenceManager();

		TwoStatePreference c_crp_wifi = (TwoStatePreference)pref.findPreference("crp_wifi");
		TwoStatePreference c_crp_cellular_data = (TwoStatePreference)pref.findPreference("crp_cellular_data");
		TwoStatePreference c_crp_cell_voice = (TwoStatePreference)pref.findPreference("crp_cellular_voice");
		TwoStatePreference preference = (TwoStatePreference)pref.findPreference("crp_cellular_data_roaming");
		TwoStatePreference preference1 = (TwoStatePreference)pref.findPreference("crp_cellular_voice_roaming");
		int netSelMode = 0;

		if (c_crp_cell_voice.isEnabled() && c_crp_cell_voice.isChecked()) {
			netSelMode = 1;
		}
		// The left operand reduces to Wi-Fi routing being either enabled or checked.
		if ( (c_crp_wifi.isEnabled() || (!c_crp_wifi.isEnabled() && c_crp_wifi.isChecked())) && c_crp_cell_voice.isChecked()) {
			netSelMode = 2;
		}
		if (c_crp_cellular_data.isEnabled() && c_crp_cell_voice.isChecked()) {
			netSelMode = 3;
		}
		// The mode is stored before the register call. When CcApi.getInstance() returns null, only
		// the stored value changes.
		configMgr.setIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_NETWORK_SELECTION_MODE, netSelMode);		

		if (CcApi.getInstance() != null) {
			CcApi.getInstance().callCtrlSIPRegister();
		}
	}

	@Override
	public void onDestroy() {
		// Fetches the service afresh and removes the observer added in onCreate; if the service or
		// its UI engine is null, nothing is removed.
		super.onDestroy();
        RegisterService service = RegisterService.getService();

        if (service != null)
        {
            RADialerUIEngine uiEngine = service.getUIEngine();
            if (uiEngine != null)
            {
		        uiEngine.removeRegisterObserver(this);
            }
        }
	}

	/**
	 * Dispatches on the changed key; each branch writes the new boolean to configMgr as 1 or 0 and
	 * adjusts dependent switches. TwoStatePreference.setChecked persists a changed value, so while
	 * this listener is registered one user toggle can re-enter this method for other keys. Keys
	 * matching no branch still reach updateConfigAndSendRequest.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		boolean enabled;
		boolean isNeedSendRequest = true;

		// Only this key is compared case-insensitively; every other branch uses exact equals.
		if (key.equalsIgnoreCase("adn_wifi")) {
			enabled = sharedPreferences.getBoolean(key, false);
			
			PreferenceManager pref = getPreferenceManager();
			TwoStatePreference c_adn_wifi = (TwoStatePreference)pref.findPreference("adn_wifi");
			TwoStatePreference video_crp_wifi = (TwoStatePreference)pref.findPreference("video_crp_wifi");
			TwoStatePreference c_crp_wifi = (TwoStatePreference)pref.findPreference("crp_wifi");
			TwoStatePreference c_crp_cell_data = (TwoStatePreference)pref.findPreference("crp_cellular_data");
			TwoStatePreference c_crp_cell_data_roaming = (TwoStatePreference)pref.findPreference("crp_cellular_data_roaming");

			AxUtils.safeLog(8, 1, "Settings.onSharedPreferenceChanged(): key="+key+" value="+enabled+"\n");	
			// The access flag is stored first. The Wi-Fi switches are then restored only when the
			// Wi-Fi server flag reads exactly 1. Unlike onCreateContentView, -1 is not mapped to 1
			// here, so an unset server flag leaves them as they are.
			configMgr.setIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_ALLOW_WIFI_CONNECTION, enabled?1:0);
			if (enabled)
			{
				int crp_wifi_server = (int)configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_SERV_ENABLE_VOIPWIFI);
				if (crp_wifi_server == 1)
				{
					int tmp = (int)configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_SERV_ENABLE_VIDEO_WIFI);
					if ((tmp != 0) )
					{
						// If the access switch reads unchecked or video Wi-Fi is already checked,
						// video Wi-Fi takes the stored client flag. Otherwise it is enabled and
						// checked, which re-enters this method for video_crp_wifi and stores 1.
						if (!c_adn_wifi.isChecked() || (video_crp_wifi.isChecked() == true))
						{
							tmp = (int)configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_CLIENT_ENABLE_VIDEO_WIFI);
							video_crp_wifi.setChecked((tmp != 0)?true:false);							
						}
						else
						{
							video_crp_wifi.setEnabled(true);
							video_crp_wifi.setChecked(true);
						}
					}
					tmp = (int)configMgr.getIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_ENABLE_VOICE_OVER_WIFI);
					// Voice over Wi-Fi follows the same pattern. It is additionally forced checked
					// whenever either cellular data routing switch is checked.
					if (!c_adn_wifi.isChecked() || (c_crp_wifi.isChecked() == true))
					{
						c_crp_wifi.setChecked((tmp != 0)?true:false);
						
						if (c_crp_cell_data.isChecked() || c_crp_cell_data_roaming.isChecked()) {
							c_crp_wifi.setChecked(true);
						}
					}
					else
					{
						c_crp_wifi.setEnabled(true);
						c_crp_wifi.setChecked(true);
					}
				}
			}
			else
			{
				// Turning Wi-Fi access off unchecks and disables both Wi-Fi switches. The
				// re-entrant crp_wifi and video_crp_wifi branches then see adn_wifi unchecked and
				// leave their stored client flags unchanged. Re-enabling access later checks both
				// switches again through the else branches above.
				video_crp_wifi.setChecked(false);
				video_crp_wifi.setEnabled(false);
				c_crp_wifi.setChecked(false);
				c_crp_wifi.setEnabled(false);
			}
		}
		else if (key.equals("adn_cellular_data")) {
			enabled = sharedPreferences.getBoolean(key, false);	

			PreferenceManager pref = getPreferenceManager();
			TwoStatePreference c_adn_wifi = (TwoStatePreference)pref.findPreference("adn_wifi");
			TwoStatePreference video_crp_cell_data = (TwoStatePreference)pref.findPreference("video_crp_cellular_data");
			TwoStatePreference c_crp_wifi = (TwoStatePreference)pref.findPreference("crp_wifi");
			TwoStatePreference c_crp_cell_data = (TwoStatePreference)pref.findPreference("crp_cellular_data");
			TwoStatePreference c_crp_cell_data_roaming = (TwoStatePreference)pref.findPreference("crp_cellular_data_roaming");			
			// Stores the data-access flag before any dependent switch changes.
			configMgr.setIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_ALLOW_DATA_CONNECTION, enabled?1:0);
			if (enabled)
			{
				int crp_cellular_data_server = (int)configMgr.getIntValue(configMgr.RAConfigGroupCallControl,configParams.RA_I_CC_SERV_ENABLE_VOIPOVERCELLDATA);
				if (crp_cellular_data_server == -1) {
					crp_cellular_data_server = 1;
				}
				// With the data server flag (-1 as 1) at 1, video over data is restored from its
				// client flag only when its server flag is exactly 1. Data routing takes its
				// client flag with -1 as 1, unlike the 0 default used at screen setup. Wi-Fi
				// routing is checked if enabled, and RA_I_COMM_ENABLE_VOICE_OVER_WIFI is forced to
				// 1.
				if (crp_cellular_data_server == 1) {
					int tmp;
					tmp = (int)configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_SERV_ENABLE_VIDEO_CELLDATA);
					if (tmp == 1){
						tmp = (int)configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_CLIENT_ENABLE_VIDEO_CELLDATA);
						video_crp_cell_data.setChecked((tmp == 1)?true:false);
						video_crp_cell_data.setEnabled(true);	
					}
					tmp = (int)configMgr.getIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_ENABLE_GUI_VOIPOVERCELLDATA);
					if (tmp == -1) {
						tmp = 1;
					}
					c_crp_cell_data.setChecked((tmp == 1)?true:false);
					c_crp_cell_data.setEnabled(true);
					if (c_crp_wifi.isEnabled() == true) {
						c_crp_wifi.setChecked(true);
					}
					configMgr.setIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_ENABLE_VOICE_OVER_WIFI, 1);
				}									
				else {
					c_crp_cell_data.setChecked(false);
					c_crp_cell_data.setEnabled(false);
				}
			}
			else
			{
				// Turning data access off disables data routing and its video switch. Wi-Fi
				// routing is re-enabled only if it is disabled, Wi-Fi access is checked, the Wi-Fi
				// server flag (-1 as 1) is 1 and data roaming routing is not checked.
				video_crp_cell_data.setChecked(false);
				video_crp_cell_data.setEnabled(false);
				c_crp_cell_data.setChecked(false);
				c_crp_cell_data.setEnabled(false);

				int crp_wifi_server = (int)configMgr.getIntValue(configMgr.RAConfigGroupCallControl,configParams.RA_I_CC_SERV_ENABLE_VOIPWIFI);
				if (crp_wifi_server == -1) {
					crp_wifi_server = 1;
				}
				if (!c_crp_wifi.isEnabled() && c_adn_wifi.isChecked() && (crp_wifi_server == 1 )&& (!c_crp_cell_data_roaming.isChecked()) ) { 
					c_crp_wifi.setEnabled(true);
				}
			}
		}
		else if (key.equals("adn_cellular_data_roaming")) {
			enabled = sharedPreferences.getBoolean(key, false);			
			
			PreferenceManager pref = getPreferenceManager();
			
			TwoStatePreference c_adn_wifi = (TwoStatePreference)pref.findPreference("adn_wifi");
			TwoStatePreference video_crp_cellular_data_roaming = (TwoStatePreference)pref.findPreference("video_crp_cellular_data_roaming");
			TwoStatePreference c_crp_wifi = (TwoStatePreference)pref.findPreference("crp_wifi");
			TwoStatePreference c_crp_cell_data_roaming = (TwoStatePreference)pref.findPreference("crp_cellular_data_roaming");
			TwoStatePreference c_crp_cell_data = (TwoStatePreference)pref.findPreference("crp_cellular_data");
			
			// Mirrors the adn_cellular_data branch for roaming. The client routing flag read into
			// tmp has no -1 default, so only an exact 1 checks the routing switch.
			configMgr.setIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_ALLOW_ROAMING_CELLDATA_CONNECTION, enabled?1:0);

			if (enabled)
			{
				int tmp = (int)configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_SERV_ENABLE_VIDEO_CELLDATAROAMING);
				if (tmp == 1){
					tmp = (int)configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_CLIENT_ENABLE_VIDEO_CELLDATAROAMING);
					video_crp_cellular_data_roaming.setChecked((tmp == 1)?true:false);
					video_crp_cellular_data_roaming.setEnabled(true);	
				}
				tmp = (int)configMgr.getIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_ENABLE_GUI_VOIPOVERCELLDATAROAMING);
				int crp_cellular_data_roaming_server = (int)configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_SERV_ENABLE_VOIPOVERCELLDATAROAMING);
				if (crp_cellular_data_roaming_server == -1) {
					crp_cellular_data_roaming_server = 1;
				}
				if (crp_cellular_data_roaming_server == 1) {
					c_crp_cell_data_roaming.setChecked((tmp == 1)?true:false);
					c_crp_cell_data_roaming.setEnabled(true);
					
					if (c_crp_wifi.isEnabled() == true) {
						c_crp_wifi.setChecked(true);
					}
					configMgr.setIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_ENABLE_VOICE_OVER_WIFI, 1);
				}
				else {
					c_crp_cell_data_roaming.setChecked(false);
					c_crp_cell_data_roaming.setEnabled(false);
				}
			}
			else
			{
				// Turning roaming access off clears both roaming switches. Wi-Fi routing is
				// re-enabled under the same conditions as in the data branch, but this time
				// testing that cellular data routing is unchecked.
				video_crp_cellular_data_roaming.setChecked(false);
				video_crp_cellular_data_roaming.setEnabled(false);
				c_crp_cell_data_roaming.setChecked(false);
				c_crp_cell_data_roaming.setEnabled(false);

				int crp_wifi_server = (int)configMgr.getIntValue(configMgr.RAConfigGroupCallControl,configParams.RA_I_CC_SERV_ENABLE_VOIPWIFI);
				if (crp_wifi_server == -1) {
					crp_wifi_server = 1;
				}
				if (!c_crp_wifi.isEnabled() && c_adn_wifi.isChecked() && (crp_wifi_server == 1) && (!c_crp_cell_data.isChecked())) {
					c_crp_wifi.setEnabled(true);
				}
			}

		}
		else if (key.equals("crp_cellular_voice_roaming")) {
			PreferenceManager pref = getPreferenceManager();
			TwoStatePreference c_crp_cell_voice_roaming = (TwoStatePreference)pref.findPreference("crp_cellular_voice_roaming");
			enabled = sharedPreferences.getBoolean(key, false);
			AxUtils.safeLog(8, 1, "Settings.onSharedPreferenceChanged(): key="+key+" value="+enabled+"\n");				
			// Voice branches store their flag unconditionally, unlike the data, Wi-Fi and video
			// branches, which store only while their access switch is checked.
			configMgr.setIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_ENABLE_CELLULAR_VOICE_ROAMING, enabled?1:0);						
			
			if (enabled)
			{
				c_crp_cell_voice_roaming.setChecked(true);
			}
			else
			{
				c_crp_cell_voice_roaming.setChecked(false);
			}
		}
		else if (key.equals("crp_cellular_data_roaming")) {
			
			enabled = sharedPreferences.getBoolean(key, false);			
			
			PreferenceManager pref = getPreferenceManager();
			TwoStatePreference c_adn_wifi = (TwoStatePreference)pref.findPreference("adn_wifi");
			TwoStatePreference c_crp_wifi = (TwoStatePreference)pref.findPreference("crp_wifi");
			TwoStatePreference c_adn_cell_data_roaming = (TwoStatePreference)pref.findPreference("adn_cellular_data_roaming");
			TwoStatePreference c_crp_cell_data_roaming = (TwoStatePreference)pref.findPreference("crp_cellular_data_roaming");
			TwoStatePreference c_crp_cell_data = (TwoStatePreference)pref.findPreference("crp_cellular_data");
			TwoStatePreference video_crp_cellular_data_roaming = (TwoStatePreference)pref.findPreference("video_crp_cellular_data_roaming");

			// Writing only while roaming access is checked means a toggle caused by the access
			// branch turning roaming off leaves the stored client flag intact. The switch itself
			// is still set to the new state.
			if (c_adn_cell_data_roaming.isChecked()) {
				configMgr.setIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_ENABLE_GUI_VOIPOVERCELLDATAROAMING, enabled?1:0);		
				AxUtils.safeLog(8, 1, "Settings.onSharedPreferenceChanged(): key="+key+" value="+enabled+"\n");	
			}					
			c_crp_cell_data_roaming.setChecked(enabled);
			
			// Enabling re-enables the video roaming switch (without checking it) when its server
			// flag, -1 as 1, is 1. It also checks Wi-Fi routing if enabled and forces
			// RA_I_COMM_ENABLE_VOICE_OVER_WIFI to 1. Disabling clears the video switch and may
			// re-enable Wi-Fi routing under the usual four conditions.
			if (enabled)
			{
				int crp_video_cellular_data_roaming_server = (int)configMgr.getIntValue(configMgr.RAConfigGroupCallControl,configParams.RA_I_CC_SERV_ENABLE_VIDEO_CELLDATAROAMING);
				if (crp_video_cellular_data_roaming_server == -1) {
					crp_video_cellular_data_roaming_server = 1;
				}
				if (crp_video_cellular_data_roaming_server == 1) {				
					video_crp_cellular_data_roaming.setEnabled(true);
				}
				if (c_crp_wifi.isEnabled() == true) {
					c_crp_wifi.setChecked(true);
				}					
				
				configMgr.setIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_ENABLE_VOICE_OVER_WIFI, 1);
			}
			else {
				video_crp_cellular_data_roaming.setEnabled(false);
				video_crp_cellular_data_roaming.setChecked(false);	
				
				int crp_wifi_server = (int)configMgr.getIntValue(configMgr.RAConfigGroupCallControl,configParams.RA_I_CC_SERV_ENABLE_VOIPWIFI);
				if (crp_wifi_server == -1) {
					crp_wifi_server = 1;
				}
				if (!c_crp_wifi.isEnabled() && c_adn_wifi.isChecked() && (crp_wifi_server == 1) && (!c_crp_cell_data.isChecked())) {
					c_crp_wifi.setEnabled(true);
				}
			}
		}
		else if (key.equals("crp_cellular_voice")) {
			
			PreferenceManager pref = getPreferenceManager();
			TwoStatePreference c_crp_cell_voice = (TwoStatePreference)pref.findPreference("crp_cellular_voice");
			enabled = sharedPreferences.getBoolean(key, false);
			AxUtils.safeLog(8, 1, "Settings.onSharedPreferenceChanged(): key="+key+" value="+enabled+"\n");				
			configMgr.setIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_ENABLE_CELLULAR_VOICE, enabled?1:0);						
			
			if (enabled)
			{
				c_crp_cell_voice.setChecked(true);
			}
			else
			{
				c_crp_cell_voice.setChecked(false);
			}
		}
		else if (key.equals("crp_cellular_data")) {
			enabled = sharedPreferences.getBoolean(key, false);			
			
			PreferenceManager pref = getPreferenceManager();
			TwoStatePreference c_adn_wifi = (TwoStatePreference)pref.findPreference("adn_wifi");
			TwoStatePreference c_adn_cell_data = (TwoStatePreference)pref.findPreference("adn_cellular_data");
			TwoStatePreference c_crp_wifi = (TwoStatePreference)pref.findPreference("crp_wifi");
			TwoStatePreference c_crp_cell_data = (TwoStatePreference)pref.findPreference("crp_cellular_data");
			TwoStatePreference c_crp_cell_data_roaming = (TwoStatePreference)pref.findPreference("crp_cellular_data_roaming");
			TwoStatePreference video_crp_cellular_data = (TwoStatePreference)pref.findPreference("video_crp_cellular_data");

			// Same handling as the data roaming branch, keyed on cellular data access and its
			// video switch. The Wi-Fi re-enable test checks data roaming routing instead.
			if (c_adn_cell_data.isChecked()) {
				configMgr.setIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_ENABLE_GUI_VOIPOVERCELLDATA, enabled?1:0);		
				AxUtils.safeLog(8, 1, "Settings.onSharedPreferenceChanged(): key="+key+" value="+enabled+"\n");	
			}					
			c_crp_cell_data.setChecked(enabled);
			
			if (enabled)
			{
				int crp_video_cellular_data_server = (int)configMgr.getIntValue(configMgr.RAConfigGroupCallControl,configParams.RA_I_CC_SERV_ENABLE_VIDEO_CELLDATA);
				if (crp_video_cellular_data_server == -1) {
					crp_video_cellular_data_server = 1;
				}
				if (crp_video_cellular_data_server == 1) {				
					video_crp_cellular_data.setEnabled(true);
				}
				if (c_crp_wifi.isEnabled() == true) {
					c_crp_wifi.setChecked(true);
				}					
				
				configMgr.setIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_ENABLE_VOICE_OVER_WIFI, 1);
			}
			else {
				video_crp_cellular_data.setEnabled(false);
				video_crp_cellular_data.setChecked(false);	
				
				int crp_wifi_server = (int)configMgr.getIntValue(configMgr.RAConfigGroupCallControl,configParams.RA_I_CC_SERV_ENABLE_VOIPWIFI);
				if (crp_wifi_server == -1) {
					crp_wifi_server = 1;
				}
				if (!c_crp_wifi.isEnabled() && c_adn_wifi.isChecked() && (crp_wifi_server == 1) && (!c_crp_cell_data_roaming.isChecked())) {
					c_crp_wifi.setEnabled(true);
				}
			}
		}
		else if (key.equals("crp_wifi")) {
			PreferenceManager pref = getPreferenceManager();
			TwoStatePreference c_crp_wifi = (TwoStatePreference)pref.findPreference("crp_wifi");
			TwoStatePreference c_adn_wifi = (TwoStatePreference)pref.findPreference("adn_wifi");
			enabled = sharedPreferences.getBoolean(key, false);
			
			// The Wi-Fi routing flag is stored only while Wi-Fi access is checked. Turning it on
			// also re-enables the switch.
			if (c_adn_wifi.isChecked())
			{
				configMgr.setIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_ENABLE_VOICE_OVER_WIFI, enabled?1:0);		
				AxUtils.safeLog(8, 1, "Settings.onSharedPreferenceChanged(): key="+key+" value="+enabled+"\n");				
			}
			if (enabled)
			{
				c_crp_wifi.setChecked(true);
				c_crp_wifi.setEnabled(true);
			}
			else
			{
				c_crp_wifi.setChecked(false);
			}
			TwoStatePreference c_crp_cell_data = (TwoStatePreference)pref.findPreference("crp_cellular_data");
			TwoStatePreference c_crp_cell_data_roaming = (TwoStatePreference)pref.findPreference("crp_cellular_data_roaming");

			// When either cellular data routing switch is checked, Wi-Fi access is forced to match
			// Wi-Fi routing. If that changes adn_wifi, the adn_wifi branch runs again
			// re-entrantly.
			if ((c_crp_cell_data_roaming.isChecked() || c_crp_cell_data.isChecked())) {
				c_adn_wifi.setChecked(c_crp_wifi.isChecked());			
			}
		}
		else if (key.equals("video_crp_wifi")) {
			PreferenceManager pref = getPreferenceManager();
			TwoStatePreference video_crp_wifi = (TwoStatePreference)pref.findPreference("video_crp_wifi");
			TwoStatePreference c_adn_wifi = (TwoStatePreference)pref.findPreference("adn_wifi");
			enabled = sharedPreferences.getBoolean(key, false);		
			
			// Video client flags live in the call-control group and are stored only while the
			// matching access switch is checked.
			if (c_adn_wifi.isChecked()) {
				configMgr.setIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_CLIENT_ENABLE_VIDEO_WIFI, enabled?1:0);		
				AxUtils.safeLog(8, 1, "Settings.onSharedPreferenceChanged(): key="+key+" value="+enabled+"\n");				
			}
			
			if (enabled) {
				video_crp_wifi.setChecked(true);
				video_crp_wifi.setEnabled(true);
			}
			else {
				video_crp_wifi.setChecked(false);
			}
			// Video changes skip the trailing updateConfigAndSendRequest, since netSelMode does
			// not depend on any video switch.
			isNeedSendRequest = false;
		}
		else if (key.equals("video_crp_cellular_data")) {
			PreferenceManager pref = getPreferenceManager();
			TwoStatePreference video_crp_cellular_data = (TwoStatePreference)pref.findPreference("video_crp_cellular_data");
			TwoStatePreference c_adn_cellular_data = (TwoStatePreference)pref.findPreference("adn_cellular_data");
			enabled = sharedPreferences.getBoolean(key, false);			

			// Same rule for video over cellular data, gated by the cellular data access switch.
			if (c_adn_cellular_data.isChecked()) {
				configMgr.setIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_CLIENT_ENABLE_VIDEO_CELLDATA, enabled?1:0);		
				AxUtils.safeLog(8, 1, "Settings.onSharedPreferenceChanged(): key="+key+" value="+enabled+"\n");				
			}

			if (enabled) {
				video_crp_cellular_data.setChecked(true);
				video_crp_cellular_data.setEnabled(true);
			}
			else {
				video_crp_cellular_data.setChecked(false);
			}
			isNeedSendRequest = false;
		}
		else if (key.equals("video_crp_cellular_data_roaming")) {
			PreferenceManager pref = getPreferenceManager();
			TwoStatePreference video_crp_cellular_data_roaming = (TwoStatePreference)pref.findPreference("video_crp_cellular_data_roaming");
			TwoStatePreference c_adn_cellular_data_roaming = (TwoStatePreference)pref.findPreference("adn_cellular_data_roaming");
			enabled = sharedPreferences.getBoolean(key, false);	
			
			// Same rule for video data roaming, gated by the roaming access switch.
			if (c_adn_cellular_data_roaming.isChecked()) {
				configMgr.setIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_CLIENT_ENABLE_VIDEO_CELLDATAROAMING, enabled?1:0);		
				AxUtils.safeLog(8, 1, "Settings.onSharedPreferenceChanged(): key="+key+" value="+enabled+"\n");				
			}
				
			if (enabled)
			{
				video_crp_cellular_data_roaming.setChecked(true);
				video_crp_cellular_data_roaming.setEnabled(true);
			}
			else
			{
				video_crp_cellular_data_roaming.setChecked(false);
			}
			isNeedSendRequest = false;
		}

		// Reached for every non-video key, including keys no branch above handles.
		if (isNeedSendRequest) {
			updateConfigAndSendRequest();			
		}
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {				
		// Accepts every proposed value unchanged.
		return true;
	}
	
	@Override
	public Dialog onCreateDialog(int id){
		Dialog dialog;
		// m_Activity is refreshed before building, because a retained fragment can outlive the
		// activity captured in onCreate. Ids with no case, including DIALOG_PROGRESS, return null.
		m_Activity = getActivity();
		
		switch(id){
			case DIALOG_WIFI_PREFERRED_CONNECTIONS:
				dialog = PreferredNetworksDialog.createDialog(m_Activity, DIALOG_WIFI_PREFERRED_CONNECTIONS);
			break;
			case DIALOG_VOICE_QUALITY:
				dialog = createVoiceQualityWarning();
				break;
			case DIALOG_VOICE_QUALITY_ROAMING:
				dialog = createVoiceQualityRoamingWarning();
				break;
			case DAILOG_CELLULAR_VOICE_DISABLED:
				dialog = createCellularVoiceDisabledWarning();
				break;
			case DAILOG_CELLULAR_VOICE_ROAMING_DISABLED:
				dialog = createCellularVoiceRoamingDisabledWarning();
				break;
			default:
				dialog = null;
		}			
		return dialog;
	}
	
	/**
	 * Builds the cellular data voice-quality warning from the shared warning layout. On OK, the
	 * checkbox state is stored as RA_I_DONT_SHOW_VOIP_CELLDATA_WARNING (1 when checked), which the
	 * click listener reads to suppress later warnings. Closing without OK stores nothing.
	 */
	private Dialog createVoiceQualityWarning() {
		LayoutInflater factory = LayoutInflater.from(m_Activity);
		View view = factory.inflate(R.layout.voice_quality_warning, null);
		
		final CheckBox cbIsShow = (CheckBox)view.findViewById(R.id.cbShowWarning);		
		TextView viewMsg = (TextView)view.findViewById(R.id.tv_warning);
		
		String message = getString(R.string.alert_dialog_warning_voice_quality);
		viewMsg.setText(message);
		
		int cellular = R.string.warning_voice_quality_dialog_title;		
		return new AlertDialog.Builder(m_Activity)
		.setTitle(cellular)
		.setView(view)
		.setPositiveButton(R.string.alert_dialog_cancel_ok, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	configMgr.setIntValue(configMgr.RAConfigGroupCommon,
		    		configParams.RA_I_DONT_SHOW_VOIP_CELLDATA_WARNING, cbIsShow.isChecked() ? 1 : 0);
		    }
		})
		.create();
	}

	/**
	 * Same dialog with the roaming message. OK stores the checkbox under
	 * RA_I_DONT_SHOW_VOIP_CELLDATAROAMING_WARNING.
	 */
	private Dialog createVoiceQualityRoamingWarning() {
		LayoutInflater factory = LayoutInflater.from(m_Activity);
		View view = factory.inflate(R.layout.voice_quality_warning, null);

		final CheckBox cbIsShow = (CheckBox)view.findViewById(R.id.cbShowWarning);		
		TextView viewMsg = (TextView)view.findViewById(R.id.tv_warning);

		String message = getString(R.string.alert_dialog_warning_voice_roaming_quality);
		viewMsg.setText(message);

		int cellular = R.string.warning_voice_quality_dialog_title;		
		return new AlertDialog.Builder(m_Activity)
		.setTitle(cellular)
		.setView(view)
		.setPositiveButton(R.string.alert_dialog_cancel_ok, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	configMgr.setIntValue(configMgr.RAConfigGroupCommon,
        				configParams.RA_I_DONT_SHOW_VOIP_CELLDATAROAMING_WARNING, cbIsShow.isChecked() ? 1 : 0);
		    }
		})
		.create();
	}

	/**
	 * Warning shown when cellular voice is turned off. OK stores the checkbox under
	 * RA_I_DONT_SHOW_CELLULAR_VOICE_WARNING.
	 */
	private Dialog createCellularVoiceDisabledWarning() {
		LayoutInflater factory = LayoutInflater.from(m_Activity);
		View view = factory.inflate(R.layout.voice_quality_warning, null);

		final CheckBox cbIsShow = (CheckBox)view.findViewById(R.id.cbShowWarning);		
		TextView viewMsg = (TextView)view.findViewById(R.id.tv_warning);

		String message = getString(R.string.alert_dialog_warning_cellular_voice_disabled);
		viewMsg.setText(message);

		int cellular = R.string.warning_cellular_voice_disabled_dialog_title;		
		return new AlertDialog.Builder(m_Activity)
		.setTitle(cellular)
		.setView(view)
		.setPositiveButton(R.string.alert_dialog_cancel_ok, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	configMgr.setIntValue(configMgr.RAConfigGroupCommon,
        				configParams.RA_I_DONT_SHOW_CELLULAR_VOICE_WARNING, cbIsShow.isChecked() ? 1 : 0);
		    }
		})
		.create();
	}

	/**
	 * Warning shown when voice roaming is turned off. OK stores the checkbox under
	 * RA_I_DONT_SHOW_CELLULAR_VOICE_ROAMING_WARNING.
	 */
	private Dialog createCellularVoiceRoamingDisabledWarning() {
		LayoutInflater factory = LayoutInflater.from(m_Activity);
		View view = factory.inflate(R.layout.voice_quality_warning, null);

		final CheckBox cbIsShow = (CheckBox)view.findViewById(R.id.cbShowWarning);		
		TextView viewMsg = (TextView)view.findViewById(R.id.tv_warning);

		String message = getString(R.string.alert_dialog_warning_cellular_voice_romaing_disabled);
		viewMsg.setText(message);

		int cellular = R.string.warning_cellular_voice_roaming_disabled_dialog_title;		
		return new AlertDialog.Builder(m_Activity)
		.setTitle(cellular)
		.setView(view)
		.setPositiveButton(R.string.alert_dialog_cancel_ok, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	configMgr.setIntValue(configMgr.RAConfigGroupCommon,
            				configParams.RA_I_DONT_SHOW_CELLULAR_VOICE_ROAMING_WARNING, cbIsShow.isChecked() ? 1 : 0);
		    }
		})
		.create();
	}

	@Override
	public void eventRegisterReceived() {

	}

	@Override
	public void onScreenSlidingCompleted() {

	}
}
