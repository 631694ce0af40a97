/*
 * Builds and runs the call settings screen, using the configMgr call control values as the source
 * of truth for do not disturb, personal mode, call forwarding, transfer to desk and client reverse
 * dial. onCreateContentView reads those values into the preference widgets. onPreferenceChange and
 * onSharedPreferenceChanged write user edits back to configMgr and mirror them on the IconBar.
 * onPause pushes the stored DND and forwarding states to the icons again. onCreate must run first:
 * it sets mSharedPreferences and m_Activity, which the later callbacks use, and it adds the
 * register observer that onDestroy removes.
 */
package com.belneza.RADialer.ui.mainscreen;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.belneza.RADialer.DnDManager;
import com.belneza.RADialer.IconBar;
import com.belneza.RADialer.R;
import com.belneza.RADialer.RADialer;
import com.belneza.RADialer.RADialerUIEngine;
import com.belneza.RADialer.RegisterService;
import com.belneza.RADialer.jni.ax.AxDevice;
import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.jni.ax.AxUtils;
import com.belneza.RADialer.jni.callcontrol.CcApi;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;
import com.belneza.RADialer.ui.RADEditTextPreference;
import com.belneza.RADialer.ui.RADListPreference;
import com.belneza.RADialer.ui.menuscreen.CallRoutingScreen;
import android.preference.SwitchPreference;
import com.belneza.RADialer.ui.slidingmenu.framework.RADialerSettingScreenAbstract;
import com.belneza.RADialer.ui.slidingmenu.framework.SlidingBaseActivity;

/*
 * Description: Call settings screen (do not disturb, personal mode, call forwarding,
 * transfer to desk and client reverse dial mode).
 */
public class SettingsCallSettingScreen extends RADialerSettingScreenAbstract
		implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener,
		RADialerUIEngine.RADialerRegisterListener {
	String TAG = "SettingsCallScreen";

	private SharedPreferences mSharedPreferences;

	/**
	 * Static Activity set in onCreate on both its success and failure paths; it supplies the
	 * application context for the toasts shown by onCreateContentView and by the forward number
	 * check.
	 */
	private static Activity m_Activity = null;

	/**
	 * setRetainInstance(true) keeps this fragment instance when its activity is recreated, so the
	 * register observer added in onCreate is not added a second time.
	 */
	public SettingsCallSettingScreen(int screenId, SlidingBaseActivity context) {
		super(SettingsCallSettingScreen.class, screenId, context);
		setRetainInstance(true);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);
		// Initializes the service on demand if it has not been initialized yet.
		RegisterService service = RegisterService.getService();
		if (service != null) {
			if (service.isInitialized() == false) {
				service.initialize();
			}

			// On a failed initialization the preferences and activity are still assigned before
			// returning, so the listener registration in onResume has an object to work on while
			// the exit dialog is shown.
			if (service.isSuccessfullyInitialized() == false) {
				AxUtils.safeLog(0, 1, 
					"Settings.onCreate(): Application initialization failed. Exiting.\n");
				m_Activity = getActivity();
				mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
				RADialer.showExitDialog(m_Activity);
				return;
			}

			RADialerUIEngine uiEngine = service.getUIEngine();
			if (uiEngine != null) {
				// Paired with removeRegisterObserver in onDestroy.
				uiEngine.addRegisterObserver(this);
			} else {
				AxUtils.safeLog(2, 1, 
					"Settings.onCreate(): UIEngine is NULL.\n");
			}
		} else {
			AxUtils.safeLog(2, 1, 
				"Settings.onCreate(): RegisterService is NULL.\n");
		}
		// The default shared preferences back the preference XML; this listener is registered only
		// between onResume and onPause.
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// Seeds the mailbox number from the device's voice mail number only when the stored value
		// is null or empty and the service and its device exist.
		String temporaryVoiceMailNumner = configMgr.getStringValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_MAILBOX_NUMBER);
		if ((temporaryVoiceMailNumner == null ||temporaryVoiceMailNumner.equalsIgnoreCase("")) && service != null && service.getAxDevice()!= null) {
			String voiceMailNumner = RegisterService.getService().getAxDevice().getVoiceMailNumber();
			configMgr.setStringValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_MAILBOX_NUMBER, voiceMailNumner);
		}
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
		mActionBar.setPrimaryTitle(R.string.title_screen_call_settings);
	}
	
	@Override
	protected int loadContentViewFromXml() {
        return R.layout.settings_call;
	}

	@Override
	protected void onCreateContentView(PreferenceManager pref) {
		// Each section reads configMgr and sets its widget's value, summary and enabled state;
		// most entries are enabled only while registered.
		String str;

		// Check SMR Connection
		CcApi ccApi = CcApi.getInstance();
		// Stays false when no CcApi instance exists; an unregistered state also shows a centered
		// toast each time the content is built.
		boolean smrConnectionAvailable = false;
		if (ccApi != null) {
			smrConnectionAvailable  = ccApi.isRegistered();
		}

		if (smrConnectionAvailable == false) { 
			Context context = m_Activity.getApplicationContext();
			CharSequence text = getString(R.string.toast_call_setting);
			int duration = Toast.LENGTH_SHORT;
			Toast t = Toast.makeText(context, text, duration); 
			
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
		}

		// Do Not Disturb value
		ListPreference list = (ListPreference) pref.findPreference(getString(R.string.do_not_disturb_key));
		// The DND title depends on the server type; the values are unchanged.
		int DndTitle = (configMgr.isServerCosmo()?R.string.title_do_not_ring_mobility:R.string.title_dnd);
		list.setTitle(DndTitle);
		// Enables the DND list only when DND is supported and registered.
		loadDnDStatus(mContext, list);
		int mode = (int)configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_SIP_DND_ENABLED_MODE);
		// Modes outside 0..6 fall back to index 0, e.g. a stored -1 or 7 both show the first
		// entry, so setValueIndex and getEntry get a valid index.
		if(mode < 0 || mode > 6){
			mode = 0;
		}
		list.setValueIndex(mode);
		str = list.getEntry().toString();
		list.setSummary(str);

		// Personal value
		SwitchPreference cbPersonal;
		{
			// Only a stored value of exactly 1 shows the switch checked; 0, 2 or -1 all show it
			// unchecked.
			boolean isPrivateMode = (configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_PRIVATE_MODE) == 1) ? true : false;
			cbPersonal = (SwitchPreference) pref.findPreference(getString(R.string.personal_mode_key));
			if (cbPersonal != null) {
				cbPersonal.setOnPreferenceChangeListener(this);
				cbPersonal.setChecked(isPrivateMode);
				
				//Disable Personal Mode when SIM not available
				AxDevice axDevice = new AxDevice(mContext);
				
				// The personal mode switch is enabled only when the device reports a SIM card.
				boolean isSim = axDevice.hasSimCard();
				
				//Enable if SIM card is available
				if (isSim)
				{
					cbPersonal.setEnabled(true);
				}
				//Disable if SIM card not available
				else
				{
					cbPersonal.setEnabled(false);					
				}
				
			} else {
				AxLog.e("SettingsCallSettingScreen.onCreateContentView(): Failed to set personal mode preference. cbPersonal=null isPrivateMode=%s\n",
					isPrivateMode);
			}
		}

		// Call forwarding settings.
		boolean isFwdToVM = ((int)configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_SIP_CALLFW_VM) > 0) ? true : false;
		// Any positive value counts as on; zero and negative values count as off.
		boolean isFwdToNum = ((int)configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_SIP_FWD2NUMSTATUS) > 0) ? true : false;

		boolean isFwdToNumSupported = ((int)configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_CALL_FWD_SUPPORTED) > 0) ? true : false;
		RADEditTextPreference etFwdNum = (RADEditTextPreference) pref.findPreference(getString(R.string.forward_to_num_val_key));
	
		String fwdNum = configMgr.getStringValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_CC_SIP_CALLFW_NUMBER);

		SwitchPreference cbFwdToVM;
		SwitchPreference cbFwdToNum;

		cbFwdToVM = (SwitchPreference) pref.findPreference(getString(R.string.forward_to_vm_key));
		cbFwdToNum = (SwitchPreference) pref.findPreference(getString(R.string.forward_to_num_key));

		// All three forwarding widgets must exist; otherwise none of them is set up and only an
		// error is logged.
		if (cbFwdToVM != null && cbFwdToNum != null  &&  etFwdNum != null) {
			// Forward to voice mail toggle
			cbFwdToVM.setOnPreferenceChangeListener(this);
			cbFwdToVM.setChecked(isFwdToVM);

			cbFwdToVM.setSummaryOn(R.string.settings_enabled);
			cbFwdToVM.setSummaryOff(R.string.settings_disabled);
			cbFwdToVM.setEnabled(smrConnectionAvailable);

			// Forward to number toggle
			cbFwdToNum.setOnPreferenceChangeListener(this);
			cbFwdToNum.setChecked(isFwdToNum);

			cbFwdToNum.setSummaryOn(R.string.settings_enabled);
			cbFwdToNum.setSummaryOff(R.string.settings_disabled);

			// Forward to number needs both registration and the supported flag; the number field
			// also needs forwarding to number to be on.
			cbFwdToNum.setEnabled(smrConnectionAvailable && isFwdToNumSupported);

			// Forward number value
			etFwdNum.setOnPreferenceChangeListener(this);
			etFwdNum.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
			// The stored forward number is shown only while forwarding to number is on, because
			// saveCallForwardSettings may have stored the voice mail number in the same key.
			etFwdNum.setText(isFwdToNum? fwdNum : "");
			etFwdNum.setSummary(isFwdToNum? fwdNum : "");

			etFwdNum.setEnabled(smrConnectionAvailable && isFwdToNumSupported && isFwdToNum);
		} else {
			AxLog.e("SettingsCallSettingScreen.onCreateContentView(): Failed to set Forward preference.\n");
		}

		// Transfer to desk number.
		EditTextPreference t;

		t = (EditTextPreference) pref.findPreference(getString(R.string.transfer_to_desk_val_key));
		if (t != null) {
			t.setOnPreferenceChangeListener(this);
			t.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);

			String s = configMgr.getStringValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_SIP_TRANSFER_TO_DESK);
			t.setText(s);
			t.setSummary(s);

			int val = (int)configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_XFER_DESK_SUPPORTED);
			// Editable only when transfer to desk is supported (positive) and the client is
			// registered.
			t.setEnabled((val > 0) && smrConnectionAvailable);
		} else {
			AxLog.e("SettingsCallSettingScreen.onCreateContentView(): Failed to set Forward Transfer to Desk Number preference. t=null\n");
		}
		
		// Client Reverse Mode
		
		RADListPreference reverseDialPreference = (RADListPreference) pref.findPreference(getString(R.string.client_reverse_mode_key));
		if (reverseDialPreference != null) {
			// The option to set Reverse Dial Mode is not shown when the
			// SMR card image version is too old for Reverse API.
			if (!isSMRAvailableForReverse()) {
				// When the image version is not newer than 6.0 the reverse dial entry is removed
				// from the "call_setting" screen, so the refreshReverseSetting call below finds no
				// entry and changes nothing.
				PreferenceScreen call = (PreferenceScreen) pref.findPreference("call_setting");
				call.removePreference(reverseDialPreference);
			} else {
				// We have 3 Reverse dialing option for SMR image > 6.0
				CharSequence[] rvItems = new CharSequence[3];
				rvItems[0] = Integer.toString(0);
				rvItems[1] = Integer.toString(1);
				rvItems[2] = Integer.toString(2);
				reverseDialPreference.setEntryValues(rvItems);
				reverseDialPreference.setListPreferenceListeber(new RADListPreference.RAListPreferenceListener() {
					@Override
					public void onValueChanged(String value) {
						// Parses the chosen entry value and stores it as the client reverse dial
						// mode.
						int mode = new Integer(value);
						configMgr.setIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_REVERSEDIAL_CLIENT, mode);
					}
					@Override
					public boolean isDisabledItem(Context mContex,String value) {
						AxDevice axDevice = new AxDevice(mContex);
						// Only value 0 can be greyed out, when there is no SIM card or the SIM
						// country code is "US"; values 1 and 2 are always selectable.
						return ((new Integer(value).intValue() == 0) && (axDevice.hasSimCard() == false || axDevice.getSimCountryCode().equals("US"))) ? true : false;
					}
				});
			}
			refreshReverseSetting();
		}
	
	}

	/**
	 * Splits the image version on dots and needs at least two parts: "6.1.2" gives true, "6.0.9"
	 * false, "7" false (one part), and "x.1" logs and gives false; a null version gives false.
	 */
	public boolean isSMRAvailableForReverse() {
		boolean result = false;
		String image = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RAMP_CMN_IMGVERSION);
		if (image != null) {
			String[] version = image.split("\\.");
			if (version.length > 1) {
				try {
					int major = Integer.valueOf(version[0]);
					int minor = Integer.valueOf(version[1]);
					if (major > 6 || (major == 6 && minor > 0)) {
						result = true;
					}
				} catch (NumberFormatException e) {
					AxUtils.safeLog(2, 1, "Settings.isSMRAvailableForReverse(): Invalid image version= " + image + "\n");
				}
			}
		}
		return result;
	}

	/**
	 * Re-reads the reverse dial state. When call routing disallows reverse dialing the entry is
	 * disabled with summary "Off". A stored -1 is shown as mode 1, 0..2 select that index, and any
	 * other value disables the entry. For example, a stored 2 selects and shows the third entry.
	 */
	public void refreshReverseSetting() {
		PreferenceScreen callSettingScreen = (PreferenceScreen) getPreferenceManager().findPreference("call_setting");
		if (callSettingScreen != null) {
			RADListPreference reverseDialPreference = (RADListPreference) callSettingScreen.findPreference(getString(R.string.client_reverse_mode_key));
			if (reverseDialPreference != null) {
				boolean isReverseDialAllowed = CallRoutingScreen.CallRoutingCongifManager.isReverselAllowed();
				if (isReverseDialAllowed == false) {
					reverseDialPreference.setEnabled(false);
					reverseDialPreference.setSummary("Off");
				} else {
					// If everything good, then get client mode and set to GUI.
					int reverseDialMode = (int) configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_REVERSEDIAL_CLIENT);
					AxUtils.safeLog(8, 1, "Settings: Reverse Dial Client=" + reverseDialMode + ".\n");
					if (reverseDialMode == -1) {
						reverseDialMode = 1;
					}
					if (reverseDialMode < 0 || reverseDialMode > 2) {
						AxUtils.safeLog(8, 1, "Settings: Client ReverseDial got invalid mode, disable reverse option and set to Off.\n");
						reverseDialPreference.setEnabled(false);
						reverseDialPreference.setSummary("Off");
					} else {
						reverseDialPreference.setEnabled(true);
						reverseDialPreference.setValueIndex(reverseDialMode);
						reverseDialPreference.setSummary(reverseDialPreference.getEntry());
					}
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Listening stops before the icons are refreshed from configMgr; a negative stored value
		// leaves that icon as it is.
		mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);

		int val;
		val = (int)configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_SIP_DND);
		if (val >= 0) {
			IconBar.setDND((val == 0) ? false : true);
		}

		val = (int)configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_SIP_FWD2NUMSTATUS);
		if (val >= 0) {
			IconBar.setCallForward((val == 0) ? false : true);
		}
		// The voice mail flag decides the forward icon only when forward-to-number is exactly 0,
		// so forwarding to a number takes precedence; a stored -1 skips both updates.
		if (val == 0) {
			val = (int)configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_SIP_CALLFW_VM);
			if (val >= 0) {
				IconBar.setCallForward((val == 0) ? false : true);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		RegisterService service = RegisterService.getService();
		if (service != null) {
			if (service.getUIEngine() != null) {
				// Removes the observer added in onCreate.
				service.getUIEngine().removeRegisterObserver(this);

			}
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		String str;

		// Only the DND key is handled. The stored string (default "0") is clamped to 0..6 like in
		// onCreateContentView, shown as the summary and handed to DnDManager to start its alarm
		// for that mode.
		if (key.equals(getString(R.string.do_not_disturb_key))) {
			str = sharedPreferences.getString(key, "0");
			int mode = new Integer(str);
			PreferenceManager pref = getPreferenceManager();
			ListPreference l = (ListPreference) pref.findPreference(getString(R.string.do_not_disturb_key));
			if(mode < 0 || mode > 6){
				mode = 0;
			}
			l.setValueIndex(mode);
			str = l.getEntry().toString();
			l.setSummary(str);
			DnDManager dndManager = DnDManager.getInstance(mContext);
			dndManager.startAlarm(mode);
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		String s;
		boolean isFwdToNum = false;
		boolean isFwdToVM = false;

		if (key.equals(mContext.getString(R.string.personal_mode_key))) {
			// newValue is not read; the dial mode is toggled and the icon shows personal mode when
			// changeDialMode returns 1.
			IconBar.setPersonalMode(RADialer.changeDialMode(mContext) == 1);
		}
		else if (key.equals(getString(R.string.forward_to_vm_key))) {

			isFwdToVM = false;
			// A non-Boolean value is treated as off.
			if (newValue instanceof Boolean) {
				isFwdToVM = ((Boolean) newValue).booleanValue();
			}

			configMgr.setIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_SIP_CALLFW_VM, isFwdToVM ? 1 : 0);

			// Voice mail and number forwarding are kept mutually exclusive: enabling voice mail
			// clears the number status, unchecks its switch and empties its field.
			if (isFwdToVM) {
				// Turn off FwdToNum forwarding if VM checkbox is enabled.
				configMgr.setIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_SIP_FWD2NUMSTATUS, 0) ;
				SwitchPreference cbFwdToNum = (SwitchPreference) getPreferenceManager().findPreference(getString(R.string.forward_to_num_key));
				cbFwdToNum.setChecked(false);

				RADEditTextPreference etFwdNum = (RADEditTextPreference) getPreferenceManager().findPreference(getString(R.string.forward_to_num_val_key));
				etFwdNum.setEnabled(false);
				etFwdNum.setText("");
				etFwdNum.setSummary("");
			}

			IconBar.setCallForward(isFwdToVM);
			// Runs after the flags are written so the stored forward number becomes the voice mail
			// number, or empty when both are off.
			saveCallForwardSettings();
		}
		else if (key.equals(getString(R.string.forward_to_num_key))) {
			isFwdToNum = false;
			if (newValue instanceof Boolean) {
				isFwdToNum = ((Boolean) newValue).booleanValue();
			}

			PreferenceManager pref = getPreferenceManager();
			RADEditTextPreference etFwdNum = (RADEditTextPreference) pref.findPreference(getString(R.string.forward_to_num_val_key));
			SwitchPreference cbFwdToNum = (SwitchPreference) pref.findPreference(getString(R.string.forward_to_num_key));
			
			//When the toggle button is toggled to ON, open the forward number dialog
			if(isFwdToNum)
			{
				// Turning on only opens the number dialog for the switch; configMgr is unchanged
				// and returning false keeps the switch off until a number comes back through the
				// forward number key branch.
				etFwdNum.show(cbFwdToNum);
				
				//The checkbox status is not changed here; it follows the entered number.
				return false;
			}

			// Forward to Number is turned off.
			configMgr.setIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_SIP_FWD2NUMSTATUS, 0);

			etFwdNum.setEnabled(false);
			etFwdNum.setText("");
			etFwdNum.setSummary("");

			IconBar.setCallForward(false);

			// Save the Call forwarding Phone number (can reset to Voice mail number).
			saveCallForwardSettings();
		}
		else if (key.equals(getString(R.string.forward_to_num_val_key))) {
			String fwdNum = "";
			if (newValue instanceof String) {
				// The trimmed entry decides the state: an empty entry turns forwarding to number
				// off, any other text turns it on.
				fwdNum = ((String) newValue).trim();
			}
			
			isFwdToNum = (TextUtils.isEmpty(fwdNum)) ? false : true ;

			if (isFwdToNum) {
				String extNumber = configMgr.getStringValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_CC_LINE1_NUMBER);
				if (extNumber.equals(fwdNum)) {
					Toast.makeText(m_Activity.getApplicationContext(), R.string.msg_forward_number_is_ext, Toast.LENGTH_SHORT).show();
					return false;
				}

				// If forward to number is not empty - turn off forward to VM.
				configMgr.setIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_SIP_CALLFW_VM, 0);
			}

			configMgr.setIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_SIP_FWD2NUMSTATUS, (isFwdToNum ? 1 : 0));

			// Must run before saveCallForwardSettings, which reads the number back from this
			// field's text.
			updateForwardNumber(isFwdToNum, fwdNum);

			// Save the Call forwarding Phone number (can reset to Voice mail number).
			saveCallForwardSettings();
		}
		else if (key.equals(getString(R.string.transfer_to_desk_val_key))) {
			s = "";
			if (newValue instanceof String) {
				s = ((String) newValue).toString();
			}

			PreferenceManager pref = getPreferenceManager();
			EditTextPreference t = (EditTextPreference) pref.findPreference(getString(R.string.transfer_to_desk_val_key));
			// Null or empty input is stored as an empty string; no other check is made on the
			// transfer number.
			if ((s == null) || (s != null && s.length() == 0)) {
				s = "";
			}

			configMgr.setStringValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_SIP_TRANSFER_TO_DESK, s);

			t.setText(s);
			t.setSummary(s);
		}

		// Returning true lets the preference keep the new value; only the two early returns above
		// block it.
		return true;
	}

	/**
	 * Enables the list only when the DND supported value is positive and CcApi reports
	 * registration; a null list is just logged.
	 */
	private void loadDnDStatus(Context context, ListPreference list) {
		boolean smrConnectionAvailable = false;
		CcApi ccApi = CcApi.getInstance();
		if (ccApi != null) {
			smrConnectionAvailable  = ccApi.isRegistered();
		}

			int val = (int) configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_DND_SUPPORTED);       
			final boolean bDNDSupported = (val > 0) ? true : false;
		
		if (list != null) {
			list.setEnabled(!bDNDSupported ? false : (smrConnectionAvailable ? true : false));
		} else {
			AxLog.e("SettingsCallSettingScreen.loadDndStatus(): Failed to enable/disable DND setting. list=null bDNDSupported=%s smrConnectionAvailable=%s\n",
				bDNDSupported, smrConnectionAvailable);
		}
	}

	/**
	 * Derives the stored forward number from the flags. Voice mail wins over number forwarding,
	 * and any nonzero value, including negative ones, counts as on. For example, VM=0, FWD2NUM=1
	 * and field text "5551234" store "5551234"; VM=1 stores the EVM number; both 0 store "".
	 */
	private void saveCallForwardSettings() {
		PreferenceManager pref = getPreferenceManager();
		EditTextPreference p = (EditTextPreference) pref.findPreference(getString(R.string.forward_to_num_val_key));

		boolean bFwdToNum = (configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_SIP_FWD2NUMSTATUS) == 0) ? false : true;
		boolean bFwdToVM = (configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_SIP_CALLFW_VM) == 0) ? false : true;

		String sPhoneNumber = "";
		
		if (bFwdToVM) {
			// Forwarding the VM number.
			sPhoneNumber = configMgr.getStringValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_CC_LINE1_EVM_NUMBER);
		}else if (bFwdToNum) {
			sPhoneNumber = p.getText();
		}

		// Save the Call forwarding Phone number (can reset to Voice mail number).
		configMgr.setStringValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_CC_SIP_CALLFW_NUMBER, sPhoneNumber);
	}

	/**
	 * Linear search that returns the index of the first equal element, or -1 when there is none;
	 * e.g. {"a","b"} with "b" gives 1.
	 */
	public int findIndex(String arr[], String t) {
		int len = arr.length;
		int i = 0;
		while (i < len) {
			if (arr[i].equals(t)) {
				return i;
			} else {
				i = i + 1;
			}
		}
		return -1;
	}

	@Override
	public void eventRegisterReceived() {
	}

	@Override
	public void onScreenSlidingCompleted() {
		
	}
		/**
		 * Syncs only the widgets and the icon with the given state and never writes configMgr. The
		 * number switch, the field's enabled state and the forward icon follow enable, and the
		 * field text and summary take the number. When enabled, the voice mail switch is unchecked
		 * to match the cleared flag.
		 */
		public void updateForwardNumber(boolean enable, String summary) {
			PreferenceManager pref = getPreferenceManager();

			SwitchPreference cbFwdToVM = (SwitchPreference) pref.findPreference(getString(R.string.forward_to_vm_key));
			SwitchPreference cbFwdToNum = (SwitchPreference) pref.findPreference(getString(R.string.forward_to_num_key));
			RADEditTextPreference etFwdNum = (RADEditTextPreference) pref.findPreference(getString(R.string.forward_to_num_val_key));

			cbFwdToNum.setChecked(enable);
			etFwdNum.setEnabled(enable);

			IconBar.setCallForward(enable);

			etFwdNum.setSummary(summary);
			etFwdNum.setText(summary);

			if (enable) {
				cbFwdToVM.setChecked(false);
			}
		}

}
