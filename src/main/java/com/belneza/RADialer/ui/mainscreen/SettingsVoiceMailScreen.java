/*
 * Builds the voicemail settings page, which shows the enterprise and cellular mailbox numbers from
 * the native configuration store as preference summaries. onCreate first makes sure
 * RegisterService is initialized. If initialization failed, it shows the exit dialog and returns
 * early. Otherwise it joins the UI engine's register observers and, when no mailbox number is
 * configured, copies the device's voicemail number into configMgr. The preference listener is
 * attached in onResume and detached in onPause, the register observer is removed in onDestroy, and
 * the callbacks themselves do nothing.
 */
package com.belneza.RADialer.ui.mainscreen;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.belneza.RADialer.R;
import com.belneza.RADialer.RADialer;
import com.belneza.RADialer.RADialerUIEngine;
import com.belneza.RADialer.RegisterService;
import com.belneza.RADialer.jni.ax.AxUtils;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;
import com.belneza.RADialer.ui.slidingmenu.framework.RADialerSettingScreenAbstract;
import com.belneza.RADialer.ui.slidingmenu.framework.SlidingBaseActivity;

public class SettingsVoiceMailScreen extends RADialerSettingScreenAbstract implements
		SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener,
		RADialerUIEngine.RADialerRegisterListener, Preference.OnPreferenceClickListener {
	private SharedPreferences mSharedPreferences;
	/**
	 * Static, so it is shared by every instance and outlives this fragment; onCreate sets it on
	 * both the failure path and the normal path.
	 */
	private static Activity m_Activity = null;

	public SettingsVoiceMailScreen(int mTitle, SlidingBaseActivity mContext) {
		super(SettingsVoiceMailScreen.class, mTitle, mContext);
		setRetainInstance(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RegisterService service = RegisterService.getService();
		if (service != null) {
			if (!service.isInitialized()) {
				service.initialize();
			}
			if (!service.isSuccessfullyInitialized()) {
				AxUtils.safeLog(0, 1,
						"Settings.onCreate(): Application initialization failed. Exiting.\n");
				// Set before the early return so that onResume and onPause still find a non-null
				// preferences object even when start-up failed.
				mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
				m_Activity = getActivity();
				RADialer.showExitDialog(m_Activity);
				return;
			}

			RADialerUIEngine uiEngine = service.getUIEngine();
			if (uiEngine != null)
				uiEngine.addRegisterObserver(this);
			else
				AxUtils.safeLog(2, 1,
						"Settings.onCreate(): UIEngine is NULL.\n");
		} else {
			// With no service, preferences are still loaded below, but the mailbox fallback is
			// skipped by its service != null check.
			AxUtils.safeLog(2, 1,
					"Settings.onCreate(): RegisterService is NULL.\n");
		}
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String temporaryVoiceMailNumner = configMgr.getStringValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_MAILBOX_NUMBER);
		// Null and the empty string both count as no configured mailbox number; only then is the
		// device value copied over.
		if((temporaryVoiceMailNumner == null || temporaryVoiceMailNumner.equalsIgnoreCase("")) && service != null && service.getAxDevice()!=null){
			String voiceMailNumner = RegisterService.getService().getAxDevice().getVoiceMailNumber();
			configMgr.setStringValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_MAILBOX_NUMBER, voiceMailNumner);
		}
		// Assigned here too for the normal path; the exit path above sets it before the dialog.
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
		mActionBar.setPrimaryTitle(R.string.title_screen_voicemail_settings);
	}

	@Override
	protected int loadContentViewFromXml() {
		return R.layout.settings_voicemail;
	}

	@Override
	protected void onCreateContentView(final PreferenceManager pref) {
		// Summaries are read from configMgr only here; nothing else in this screen updates them.
		Preference temp = pref.findPreference("enterprise_vm");
		String s = configMgr.getStringValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_CC_LINE1_EVM_NUMBER);
		temp.setSummary(s);

		final Preference tReadonly = pref.findPreference("cellular_vm");
		s = configMgr.getStringValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_MAILBOX_NUMBER);
		tReadonly.setSummary(s);
	}

	@Override
	public void onScreenSlidingCompleted() {}

	@Override
	public void onResume() {
		super.onResume();
		mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		RegisterService service = RegisterService.getService();
		if (service != null && service.getUIEngine() != null) {
			// Undoes the addRegisterObserver call made in onCreate; it is skipped silently when
			// the service or its engine is gone.
			service.getUIEngine().removeRegisterObserver(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Returning false leaves the click to the preference's default handling.
		return false;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Returning true accepts every new value, so it is stored unchanged.
		return true;
	}

	@Override
	public void eventRegisterReceived() {}
}
