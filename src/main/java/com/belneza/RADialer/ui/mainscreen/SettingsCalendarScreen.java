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
import com.belneza.RADialer.ui.SeekBarPreference;
import android.preference.TwoStatePreference;
import com.belneza.RADialer.ui.slidingmenu.framework.RADialerSettingScreenAbstract;
import com.belneza.RADialer.ui.slidingmenu.framework.ScreenManager;
import com.belneza.RADialer.ui.slidingmenu.framework.SlidingBaseActivity;

public class SettingsCalendarScreen extends RADialerSettingScreenAbstract
	implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener, RADialerUIEngine.RADialerRegisterListener
{
	// dialog constants
	public static final int DIALOG_PROGRESS                  = 0;
	public static final int DIALOG_COMPLETE_SYNC_CONFIGURATION  = 2;
	public static final int DIALOG_FAILED_SYNC_CONFIGURATION    = 3;
	public static final int DIALOG_CANCELLED_SYNC_CONFIGURATION = 4;
	public static final int DIALOG_BLUETOOTH_EXPERIMENTAL_WARNING = 12;

	private static Activity m_Activity;

	private SharedPreferences mSharedPreferences;
    /**
     * The reminder value the service last acted on. It is set in onCreateContentView and advanced
     * in onPageDeselected after a change has been handled.
     */
    private int               mPrevReminderValue;

	public SettingsCalendarScreen(int vTitle, SlidingBaseActivity vContext)
	{
		super(SettingsCalendarScreen.class, vTitle, vContext);

		setRetainInstance(true);
	}

	@Override
	public void onCreate(Bundle vSavedInstanceState)
	{
		super.onCreate( vSavedInstanceState );

		RegisterService service = RegisterService.getService();
		if (null != service)
		{
			if (false == service.isInitialized())
				service.initialize();

			if (false == service.isSuccessfullyInitialized())
			{
				AxUtils.safeLog(0, 1, "Settings.onCreate(): Application initialization failed. Exiting.\n");
				mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
				m_Activity = this.getActivity();
				RADialer.showExitDialog(m_Activity);
				return;
			}

			RADialerUIEngine uiEngine = service.getUIEngine();
			if (null != uiEngine)
				uiEngine.addRegisterObserver(this);
			else
				AxUtils.safeLog(2, 1, "Settings.onCreate(): UIEngine is NULL.\n");
		}
		else
		{
			AxUtils.safeLog(2, 1, "Settings.onCreate(): RegisterService is NULL.\n");
		}


		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getActivity());

		m_Activity = this.getActivity();
	}

	@Override
	public void loadHeader()
	{
		createHeader( R.layout.screen_header_no_right_icon );
	}

	@Override
	public void setContentMenu()
	{
		super.setContentMenu();
		mActionBar.setTitle(R.id.tv_primary_title);
		mActionBar.setPrimaryTitle( R.string.advanced_settings_calendar );
	}

	@Override
	protected int loadContentViewFromXml()
	{
		return  R.layout.settings_calendar;
	}

	@Override
	protected void onCreateContentView(PreferenceManager pref)
	{
		boolean calendarEnabled;

		TwoStatePreference calendarEnabledPref = (TwoStatePreference) pref.findPreference("advanced_settings_calendar_conference_enabled");

		// The default of 1 turns conference dialing on when the setting is absent, and any nonzero
		// value counts as enabled.
		long value = configMgr.getIntValue(configMgr.RAConfigGroupCommon, configParams.RA_I_CALENDAR_CONF_DIALER, 1L);
		if (value != 0) {
			calendarEnabled = true;
		} else {
			calendarEnabled = false;
		}

        calendarEnabledPref.setChecked( calendarEnabled );

		TwoStatePreference reminderEnabledPref = (TwoStatePreference) pref.findPreference("advanced_settings_calendar_reminder_enabled");

        value = configMgr.getIntValue(configMgr.RAConfigGroupCommon, configParams.RA_I_CALENDAR_CONF_REMINDER_SUPPORT, 0L);
        // Only a positive value checks the box, so the default of 0 or any negative value leaves
        // reminders off.
        reminderEnabledPref.setChecked(value > 0);
        reminderEnabledPref.setShouldDisableView( true );
        // Together with setShouldDisableView, this disables the reminder switch whenever the
        // conference switch is unchecked. The seek bar chains in the same way to the reminder
        // switch.
        reminderEnabledPref.setDependency( "advanced_settings_calendar_conference_enabled" );

        value = configMgr.getIntValue(configMgr.RAConfigGroupCommon, configParams.RA_I_CALENDAR_CONF_REMINDER, 5L);
        // Clamps the value to the range 0 to 30, so a stored 45 shows as 30 and a stored -3 shows
        // as 0.
        value = Math.max( (int)value, 0 );
        value = Math.min( (int)value, 30 );

        SeekBarPreference reminderPref = (SeekBarPreference) pref.findPreference("advanced_settings_calendar_reminder");
        reminderPref.setValue((int)value);
        reminderPref.setShouldDisableView( true );
        reminderPref.setDependency( "advanced_settings_calendar_reminder_enabled" );

        // The baseline is the clamped value. A stored 45 therefore gives a baseline of 30, while
        // onPageDeselected reads the raw 45, so the two differ and a notification is sent.
        mPrevReminderValue = (int)value;
	}

    @Override
    public void onResume()
    {
        super.onResume();
        mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPageDeselected()
    {
        super.onPageDeselected();

        // Reads the raw config value, not clamped and with a default of 5, for comparison with the
        // baseline.
        int currentReminderValue = (int)configMgr.getIntValue(configMgr.RAConfigGroupCommon,
                                                              configParams.RA_I_CALENDAR_CONF_REMINDER, 5L);

        if( mPrevReminderValue != currentReminderValue )
        {
            RegisterService service = RegisterService.getService();

            if( null != service )
            {
                // First switches calendar handling off, then back on only if conference dialing is
                // still enabled, so the new reminder value is applied on the restart.
                service.onCalendarSettingsChanged( false );

                boolean enabled = (configMgr.getIntValue( configMgr.RAConfigGroupCommon, configParams.RA_I_CALENDAR_CONF_DIALER) != 0);

                if( enabled )
                {
                    service.onCalendarSettingsChanged(true);
                }

            }

            // Advanced even when there is no service, so a missed notification is not retried on
            // the next deselection.
            mPrevReminderValue = currentReminderValue;

        }

    }

	@Override
	public void onDestroy()
	{
        RegisterService service = RegisterService.getService();
        if (null != service && null != service.getUIEngine())
            service.getUIEngine().removeRegisterObserver(this);

        super.onDestroy();
    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{

		// Keys are matched case-insensitively, and any unmatched key is ignored.
		if (key.equalsIgnoreCase("advanced_settings_calendar_conference_enabled"))
		{
			boolean enabled = sharedPreferences.getBoolean(key, false);
			AxUtils.safeLog( 8, 1, "Settings.onSharedPreferenceChanged(): key= " + key + " enabled= " + enabled + "\n" );

			// Stores the switch as 1 or 0, refreshes the notification counter, then passes the new
			// state to the service.
			configMgr.setIntValue(configMgr.RAConfigGroupCommon, configParams.RA_I_CALENDAR_CONF_DIALER, (enabled) ? 1L : 0L);
			ScreenManager.getInstance().updateNotificationCounter();

			RegisterService service = RegisterService.getService();
			if( null != service )
				service.onCalendarSettingsChanged( enabled );

		}
        else if (key.equalsIgnoreCase("advanced_settings_calendar_reminder_enabled"))
        {
            boolean enabled = sharedPreferences.getBoolean(key, false);
            AxUtils.safeLog( 8, 1, "Settings.onSharedPreferenceChanged(): key= " + key + " enabled= " + enabled + "\n" );

            configMgr.setIntValue(configMgr.RAConfigGroupCommon, configParams.RA_I_CALENDAR_CONF_REMINDER_SUPPORT, (enabled) ? 1L : 0L);

            RegisterService service = RegisterService.getService();
            if( null != service )
            {
                // Calendar handling is always restarted here, off and then on, whatever the new
                // reminder-support state or the conference switch is.
                service.onCalendarSettingsChanged( false );
                service.onCalendarSettingsChanged( true );
            }
        }
		else if( key.equalsIgnoreCase( "advanced_settings_calendar_reminder" ))
        {
            // The default is 5, and the value is written to config without clamping. The service
            // learns of it only in onPageDeselected.
            int   value = sharedPreferences.getInt( key, 5 );
            AxUtils.safeLog( 8, 1, "Settings.onSharedPreferenceChanged(): key= " + key + " value= " + value + "\n" );

            configMgr.setIntValue(configMgr.RAConfigGroupCommon, configParams.RA_I_CALENDAR_CONF_REMINDER, value);
        }
	}

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        // Accepts every proposed preference change.
        return true;
    }

    @Override
	public void onScreenSlidingCompleted()
	{

	}

	@Override
	public void eventRegisterReceived()
	{

	}

}
