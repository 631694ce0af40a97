/*
 * A settings page that lists the advanced sub-pages and, when one is tapped, replaces the sliding
 * activity's content with the matching settings fragment. onCreate makes sure the register service
 * is initialized and shows an exit dialog if that fails; otherwise it registers this page as a
 * register observer, which onDestroy removes again. onCreateContentView attaches click listeners
 * to the preference screens from the settings_advanced layout. It hides the Belneza entry unless
 * its config flag is 1. The provisioning entry starts ProvisionActivity for a result, and a
 * returned result code of 1 makes the application exit.
 */
package com.belneza.RADialer.ui.mainscreen;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.belneza.RADialer.ProvisionActivity;
import com.belneza.RADialer.R;
import com.belneza.RADialer.RADialer;
import com.belneza.RADialer.RADialerUIEngine;
import com.belneza.RADialer.RegisterService;
import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.jni.ax.AxUtils;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;
import com.belneza.RADialer.ui.slidingmenu.framework.RADialerSettingScreenAbstract;
import com.belneza.RADialer.ui.slidingmenu.framework.SlidingBaseActivity;

public class SettingsAdvancedScreen extends RADialerSettingScreenAbstract
		implements
		SharedPreferences.OnSharedPreferenceChangeListener,
		Preference.OnPreferenceChangeListener,
		RADialerUIEngine.RADialerRegisterListener,
		Preference.OnPreferenceClickListener
{
	public static final int PROVISION_REQUEST = 1;
	public static final int TROUBLE_SHOOTING_REQUEST = 1;
	/**
	 * Static, so it is shared by every instance and holds the activity from whichever instance ran
	 * onCreate last; startProvisionActivity and onActivityResult read it.
	 */
	private static Activity m_Activity;
	private SharedPreferences mSharedPreferences;

	public SettingsAdvancedScreen(int vTitle, SlidingBaseActivity vContext) {
		super(SettingsAdvancedScreen.class, vTitle, vContext);

		// Keeps this fragment instance, and so its fields, when the hosting activity is
		// re-created.
		setRetainInstance(true);
	}

	@Override
	public void onCreate(Bundle vSavedInstanceState)
	{
		super.onCreate(vSavedInstanceState);

		RegisterService service = RegisterService.getService();
		if (null != service)
		{
			if (false == service.isInitialized())
				service.initialize();

			// On this path the preferences and activity are still stored before returning, so
			// onResume and onPause find mSharedPreferences set, but no register observer is added.
			if (false == service.isSuccessfullyInitialized())
			{
				AxUtils
						.safeLog(
								0,
								1,
								"Settings.onCreate(): Application initialization failed. Exiting.\n");
				mSharedPreferences = PreferenceManager
						.getDefaultSharedPreferences(this.getActivity());
				m_Activity = this.getActivity();
				RADialer.showExitDialog(m_Activity);
				return;
			}

			RADialerUIEngine uiEngine = service.getUIEngine();
			if (null != uiEngine)
				uiEngine.addRegisterObserver(this);
			else
				AxUtils
						.safeLog(2, 1,
								"Settings.onCreate(): UIEngine is NULL.\n");
		}
		else
		{
			AxUtils.safeLog(2, 1,
					"Settings.onCreate(): RegisterService is NULL.\n");
		}

		// Also reached when the service is null, so the page still gets its preferences in that
		// case.
		mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this.getActivity());
		m_Activity = this.getActivity();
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
		mActionBar.setPrimaryTitle(R.string.title_screen_advanced);
	}

	@Override
	protected int loadContentViewFromXml()
	{
		return R.layout.settings_advanced;
	}

	@Override
	protected void onCreateContentView(PreferenceManager pref)
	{
		// Each key must exist in the settings_advanced layout; if findPreference returns null,
		// setting the listener throws a NullPointerException.
		PreferenceScreen generalSettingScreen = (PreferenceScreen) pref
				.findPreference("general_setting_screen");
		generalSettingScreen.setOnPreferenceClickListener(this);

        createBelnezaCommunicatorSettings(pref);

		PreferenceScreen setupSettingScreen = (PreferenceScreen) pref
				.findPreference("setup_setting_screen");
		setupSettingScreen.setOnPreferenceClickListener(this);
		// The provisioning entry gets its own anonymous listener rather than this class, so
		// onPreferenceClick below never sees its key.
		createProvisionSettings(pref);

		PreferenceScreen troubleShootingScreen = (PreferenceScreen) pref
				.findPreference("setting_trouble_shooting");
		troubleShootingScreen.setOnPreferenceClickListener(this);

		PreferenceScreen customizeTabBarScreen = (PreferenceScreen) pref
				.findPreference("setting_customize_tab_bar");
		customizeTabBarScreen.setOnPreferenceClickListener(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Registered only while the page is resumed and unregistered in onPause, so change
		// callbacks arrive only while the page is in the foreground.
		mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		RegisterService service = RegisterService.getService();
		if (null != service && null != service.getUIEngine())
			service.getUIEngine().removeRegisterObserver(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Both request constants equal 1, so the exit happens whenever a request with code 1
		// returns the result code 1.
		if ((requestCode == PROVISION_REQUEST || requestCode == TROUBLE_SHOOTING_REQUEST)
				&& resultCode == PROVISION_REQUEST)
		{
			RADialer activity = (RADialer) this.getActivity();
			RADialer.doExit(m_Activity);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key)
	{

	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		return true;
	}

	private void startProvisionActivity()
	{
		try
		{
			Intent intentProvisioning = new Intent();
			intentProvisioning.setClass(m_Activity, ProvisionActivity.class);
			intentProvisioning.putExtra("provision_from_another_activity", true);
			// Started from the fragment, so the result is delivered to this fragment's
			// onActivityResult.
			this.startActivityForResult(intentProvisioning, PROVISION_REQUEST);
		}
		catch (ActivityNotFoundException e)
		{

		}
	}

	private void createProvisionSettings(PreferenceManager pref)
	{
		PreferenceScreen provisioningScreen = (PreferenceScreen) pref
				.findPreference("setting_provisioning");
		provisioningScreen
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
				{
					@Override
					public boolean onPreferenceClick(Preference pref)
					{
						startProvisionActivity();
						// Returning false leaves the click unconsumed, so the framework's default
						// handling of the preference still runs.
						return false;
					}
				});
	}

    private void createBelnezaCommunicatorSettings(PreferenceManager pref)
    {
        // Only a config value of exactly 1 enables the entry: a value of 0 or 2, for example,
        // leaves it disabled and then removes it.
        boolean enabled = ((int)configMgr.getIntValue(configMgr.RAConfigGroupCAS, configParams.RA_S_BELNEZA_ENABLED) == 1);
        PreferenceScreen belnezaScreen = (PreferenceScreen) pref.findPreference("belneza_preference_screen");
        belnezaScreen.setOnPreferenceClickListener(this);
        belnezaScreen.setEnabled(enabled);

        if( !enabled)
        {
        	PreferenceScreen psSettingScreen = (PreferenceScreen)pref.findPreference("advanced_screen");
        	// Removing the entry from its parent screen hides it completely, rather than only
        	// greying it out.
        	psSettingScreen.removePreference(belnezaScreen);
        }
    }

	@Override
	public void eventRegisterReceived()
	{
	}

	@Override
	public boolean onPreferenceClick(Preference pref)
	{
		// The click is dispatched on the preference key; a key that matches no branch is only
		// logged, and every path returns false.
		AxLog.d("SettingAdvancedScreen.onPreferenceClick() key=" + pref.getKey());
		if (pref.getKey().equals("general_setting_screen"))
		{
			SettingsGeneralScreen fragment = new SettingsGeneralScreen(
					R.string.title_screen_general,
					(SlidingBaseActivity) this.getActivity());
			((RADialer) this.getActivity()).switchContentView(fragment,
					"SettingsGeneral", true, true);
		}
        else if (pref.getKey().equals("belneza_preference_screen"))
        {
        	// Each branch builds a new fragment with its title resource and hands it to the host
        	// RADialer activity under a fixed tag string.
        	SettingsBelnezaCommunicatorScreen fragment = new SettingsBelnezaCommunicatorScreen( R.string.title_screen_belneza, (SlidingBaseActivity) this.getActivity() );
        	((RADialer) this.getActivity()).switchContentView( fragment, "SettingsBelnezaCommunicator", true, true );
        }
		else if (pref.getKey().equals("setup_setting_screen"))
		{
			SettingsSetupScreen fragment = new SettingsSetupScreen(
					R.string.title_screen_setup,
					(SlidingBaseActivity) this.getActivity());
			((RADialer) this.getActivity()).switchContentView(fragment,
					"SettingsSetup", true, true);
		}
		else if (pref.getKey().equals("setting_trouble_shooting"))
		{
			SettingsTroubleshootingScreen fragment = new SettingsTroubleshootingScreen(
					R.string.title_trouble_shooting,
					(SlidingBaseActivity) this.getActivity());
			((RADialer) this.getActivity()).switchContentView(fragment,
					"Troubleshooting", true, true);
		}
		else if (pref.getKey().equals("setting_customize_tab_bar"))
		{
			SettingsCustomizeTabScreen fragment = new SettingsCustomizeTabScreen(
					R.string.title_network_selection,
					(SlidingBaseActivity) this.getActivity());
			((RADialer) this.getActivity()).switchContentView(fragment,
					"CustomizeTabBar", true, true);
		}
		return false;
	}

	@Override
	public void onScreenSlidingCompleted()
	{

	}
}
