/*
 * Displays general settings: the app and server versions, server addresses, Wi-Fi details, the
 * user and line numbers, and SMS status read from configMgr, SmsSettings and WifiManager. It
 * copies edits to address, user and number preferences back into configMgr. onCreate makes sure
 * the register service is up and keeps the default SharedPreferences. onResume then refreshes the
 * SMS summaries and registers two listeners: this class for the default preferences, and
 * SmsSettingsChangeListener for the SMS preferences. onPause unregisters both listeners, and
 * onDestroy removes the register observer that onCreate added.
 */
package com.belneza.RADialer.ui.mainscreen;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.belneza.RADialer.R;
import com.belneza.RADialer.RADialer;
import com.belneza.RADialer.RADialerUIEngine;
import com.belneza.RADialer.RegisterService;
import com.belneza.RADialer.contact.util.PhoneNumberUtils;
import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.jni.ax.AxUtils;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;
import com.belneza.RADialer.sms.SmsSettings;
import com.belneza.RADialer.ui.slidingmenu.framework.RADialerSettingScreenAbstract;
import com.belneza.RADialer.ui.slidingmenu.framework.SlidingBaseActivity;

public class SettingsGeneralScreen 
extends RADialerSettingScreenAbstract 
implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener, RADialerUIEngine.RADialerRegisterListener
{
	
	private SharedPreferences mSharedPreferences;
	private SmsSettingsChangeListener smsSettingsChangeListener = new SmsSettingsChangeListener();

	/**
	 * Static, so it is shared by every instance and overwritten by whichever instance ran onCreate
	 * last.
	 */
	private static Activity m_Activity = null;
	

	
	public SettingsGeneralScreen(int titleId, SlidingBaseActivity mContext) {
		super(SettingsGeneralScreen.class, titleId, mContext);
        // Keeps this fragment instance across configuration changes instead of recreating it.
        setRetainInstance(true);
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


        RegisterService regService = RegisterService.getService();

        if(regService != null)
        {
        	
        	
			if (regService.isInitialized() == false) {
				/*
				 * Init if needed.
				 */
				regService.initialize();
			}
			
			// Ends onCreate early, after setting mSharedPreferences and m_Activity for this path.
			if (regService.isSuccessfullyInitialized() == false) {

				/*
				 * Init of previous attempt failed. Shutdown the app
				 */
				
				AxUtils.safeLog(0, 1,
						"SettingsGeneralScreen.onCreate(): Application initialization failed. Exiting.\n");
				
				// Set before returning because onResume and onPause dereference mSharedPreferences
				// even on this path.
				mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
				m_Activity = this.getActivity();
				RADialer.showExitDialog(m_Activity);
				return;
			}
			
			RADialerUIEngine uiEng = regService.getUIEngine();
				
			if(uiEng != null)
			{
				// Paired with removeRegisterObserver in onDestroy.
				uiEng.addRegisterObserver(this);
			}
			
        }
        else{
        	
        	AxUtils.safeLog(2, 1,
					"SettingsGeneralScreen.onCreate(): RegisterService is NULL.\n");
        
        }
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        m_Activity = this.getActivity();
	}
	
	@Override
	public void loadHeader() {
		this.createHeader(R.layout.screen_header_no_right_icon);
	}

    @Override
	public void setContentMenu() {
		super.setContentMenu();
		
		mActionBar.setTitle(R.id.tv_primary_title);
		mActionBar.setPrimaryTitle(R.string.title_screen_general);
	}

	@Override
	protected int loadContentViewFromXml() {
		return R.layout.settings_general;
	}

	@Override
	protected void onCreateContentView(PreferenceManager pref) {
		// Each lookup below assumes the key exists in settings_general; a missing key makes
		// setSummary throw.
		Preference t = pref.findPreference("client_version");
		
		String value = RegisterService.getService().getAxDevice().getAppVersion();
		
		t.setSummary(value);
		
		t = pref.findPreference("mobility_server_version");
		
		value = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RAMP_CMN_IMGVERSION); 
		t.setSummary(value);
		
		t = pref.findPreference("primary_device");
		
		// Any value above zero shows yes, and zero or a negative value shows no.
		long i = configMgr.getIntValue(configMgr.RAConfigGroupCommon, configParams.RA_I_RAMP_DEV_PRIMARY, 0);
		value = getYesNoString(i>0);
		t.setSummary(value);
		
		
		t = pref.findPreference("rad_address_setting");
		
		value = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RASERVER_ADDRESS);
		
		t.setSummary(value);
		
		t = pref.findPreference("rad_address_fqdn_setting");
		String tempVal = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RASERVER_ADDRESS_FQDN);
		// An empty FQDN keeps the previous address value, so the FQDN row then shows the same text
		// as the address row.
		if (!TextUtils.isEmpty(tempVal))
			value = tempVal;
		
		t.setSummary(value);
		
		t = pref.findPreference("rad_address_remote_setting");
		
		value = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RASERVER_REMOTE_ADDRESS);
		
		t.setSummary(value);
			
		t = pref.findPreference("rad_address_remote_fqdn_setting");
		tempVal = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RASERVER_REMOTE_ADDRESS_FQDN);
		if (!TextUtils.isEmpty(tempVal))
			value = tempVal;
		
		t.setSummary(value);
		
		t = pref.findPreference("abc_address_setting");
		
		value = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_ABCSERVER_ADDRESS);
		
		t.setSummary(value);
			
		
		t = pref.findPreference("bootstrap_address_setting");
		
		value = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_BOOTSTRAPSERVER_ADDRESS);
		
		t.setSummary(value);
		
		WifiManager m_wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        // The three Wi-Fi rows are filled only when the manager and its connection info are both
        // present; otherwise they keep their layout summaries.
        if (m_wifiManager != null && m_wifiManager.getConnectionInfo() != null) {
            WifiInfo wifiInfo = m_wifiManager.getConnectionInfo();
		
            t = pref.findPreference("mac_address");	
            value = wifiInfo.getMacAddress();	
            t.setSummary(value);
        
            t = pref.findPreference("connected_bssid");	
            value = wifiInfo.getBSSID();	
            t.setSummary(value);
        
            t = pref.findPreference("connected_ssid");	
            value = wifiInfo.getSSID();	
            t.setSummary(value);
        }
        
		t = pref.findPreference("user_name");
		
		value = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RAMP_USR_ID);
		
		t.setSummary(value);
				
		t = pref.findPreference("enterprise_extension");
		
		value = configMgr.getStringValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_CC_LINE1_NUMBER );
		
		t.setSummary(value);
		
		t = pref.findPreference("enterprise_full_number");
		
		value = configMgr.getStringValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_CC_LINE1_ENTERPRISENUMBER);
		// Only the full enterprise number is formatted for display; the extension is shown as
		// stored.
		t.setSummary(PhoneNumberUtils.formatForDisplay(value));
			
	}
	
	/**
	 * Three-way result: yes when SMS is enabled; when it is not, "disabled in settings" if the
	 * server allows SMS, otherwise no.
	 */
	private CharSequence getSmsEnabledString(Context context) {
		boolean success = SmsSettings.getSmsEnabled(context);
		
		if( success ) {
			return getString(R.string.settings_yes);
		}
		else {
			boolean allowed = SmsSettings.getSmsEnabledOnServer(context);
			if( allowed ) {
				return getString(R.string.disabled_in_settings);
			}
			else {
				return getString(R.string.settings_no);
			}
		}
	}

	private String getYesNoString(boolean value) {
		if( value ) {
			return getString(R.string.settings_yes);
		}
		else {
			return getString(R.string.settings_no);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Refreshes SMS summaries first, since changes made while paused were not seen by the
		// unregistered listener.
		updateSmsSettingsUi();
		smsSettingsChangeListener.register();
		mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		smsSettingsChangeListener.unregister();
		
		mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		RegisterService regService = RegisterService.getService();
		
		if(regService != null)
		{
			RADialerUIEngine uiEng = regService.getUIEngine();
			
			if(uiEng != null)
			{				
				uiEng.removeRegisterObserver(this);
			}
		}
		

	}
	
	/**
	 * Writes edits to the seven mirrored keys into the matching configMgr group, with "" as the
	 * default value; all other keys are ignored.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		
		
		if (key.equals("rad_address_setting"))
		{
			String value = sharedPreferences.getString(key, "");
		
			AxLog.d("SettingsGeneralScreen.onSharedPreferenceChanged(): key=%s value=%s\n", key, value);
			
			configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RASERVER_ADDRESS, value);
			
		}
		else if (key.equals("rad_address_fqdn_setting"))
		{
			String value = sharedPreferences.getString(key, "");
		
			AxLog.d("SettingsGeneralScreen.onSharedPreferenceChanged(): key=%s value=%s\n", key, value);
			
			configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RASERVER_ADDRESS_FQDN, value);
			
		}
		else if (key.equals("rad_address_remote_setting"))
		{
			String value = sharedPreferences.getString(key, "");
		
			AxLog.d("SettingsGeneralScreen.onSharedPreferenceChanged(): key=%s value=%s\n", key, value);
			
			configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RASERVER_REMOTE_ADDRESS, value);
			
		}
		else if (key.equals("rad_address_remote_fqdn_setting"))
		{
			String value = sharedPreferences.getString(key, "");
		
			AxLog.d("SettingsGeneralScreen.onSharedPreferenceChanged(): key=%s value=%s\n", key, value);
			
			configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RASERVER_REMOTE_ADDRESS_FQDN, value);
			
		}
		else if (key.equals("user_name"))
		{
			String value = sharedPreferences.getString(key, "");
		
			AxLog.d("SettingsGeneralScreen.onSharedPreferenceChanged(): key=%s value=%s\n", key, value);
			
			configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RAMP_USR_ID, value);
			
		}
		else if (key.equals("enterprise_extension"))
		{
			String value = sharedPreferences.getString(key, "");
		
			AxLog.d("SettingsGeneralScreen.onSharedPreferenceChanged(): key=%s value=%s\n", key, value);
			
			configMgr.setStringValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_CC_LINE1_NUMBER, value);
			
		}
		else if (key.equals("enterprise_full_number"))
		{
			String value = sharedPreferences.getString(key, "");
		
			AxLog.d("SettingsGeneralScreen.onSharedPreferenceChanged(): key=%s value=%s\n", key, value);
			
			configMgr.setStringValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_CC_LINE1_ENTERPRISENUMBER, value);
			
		}
	}
	
	private void updateSmsSettingsUi() {

		final Context context = getContext();
		final PreferenceManager pref = getPreferenceManager();

		pref.findPreference("sms_enabled").setSummary(getSmsEnabledString(context));
		pref.findPreference("sms_phone_number").setSummary(
				PhoneNumberUtils.formatForDisplay(SmsSettings.getPhoneNumberDid(context)));
		pref.findPreference("sms_send_international").setSummary(
				getYesNoString(SmsSettings.getInternationalAllowed(context)));

		pref.findPreference("sms_server_address").setSummary(SmsSettings.getSmsServerAddress(context));

		long value = SmsSettings.getPhoneNumberId(context);
		// A zero id is shown as an empty summary; for example, 0 gives "" and 42 gives "42".
		pref.findPreference("sms_phone_number_id").setSummary(value != 0 ? Long.toString(value) : "");

		value = SmsSettings.getSmsDeviceId(context);
		pref.findPreference("sms_device_id").setSummary(value != 0 ? Long.toString(value) : "");
	}


	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) 
	{	
		// Accepts every change without checking it.
		return true;
	}

	@Override
	public void eventRegisterReceived() 
	{	
	}


	public void onScreenSlidingCompleted()
	{
		// Read each time the screen slides in, so the summary follows the current configMgr value;
		// a missing preference is skipped.
		Preference pref = mPrefScreen.findPreference("voip_emergency");		
		long i = configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_ENABLE_SIP_EMERGENCY, 0);
		
		String s = i > 0 ? getString(R.string.allowed) : getString(R.string.not_allowed);
		if (pref!=null) pref.setSummary(s);
	}
	
	
	/**
	 * Listens on the separate SharedPreferences returned by SmsSettings, not on
	 * mSharedPreferences, and refreshes the SMS rows only for keys that
	 * SmsSettings.isSmsSharedPreferencesKey accepts.
	 */
	private class SmsSettingsChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener
	{

		public void register()
		{
			// register and unregister must use the same listener instance so that onPause removes
			// what onResume added.
			SmsSettings.getSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
		}
		
		public void unregister()
		{
			SmsSettings.getSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
		}
		
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
		{
			if( SmsSettings.isSmsSharedPreferencesKey( key, false ) ) {
				updateSmsSettingsUi();
			}

		}

	}

}
