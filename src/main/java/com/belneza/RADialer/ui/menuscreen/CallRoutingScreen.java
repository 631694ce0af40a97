/*
 * Shows the call routing settings: a Wi-Fi switch plus cellular data and cellular voice entries
 * whose state and summary text come from values read through configMgr. The nested
 * CallRoutingCongifManager turns config integers into allowed and enabled booleans, and the static
 * summary builders join those booleans into text. loadContent fills the preferences only when
 * onScreenSlidingCompleted fires, and it relies on mPreferenceManager having been set in onCreate.
 * Toggling the Wi-Fi switch is written back through onSharedPreferenceChanged while the screen is
 * resumed, the cellular entries open a CellularScreen, and the header icon opens the reorder
 * screen.
 */
package com.belneza.RADialer.ui.menuscreen;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;

import com.belneza.RADialer.R;
import com.belneza.RADialer.RADialer;
import com.belneza.RADialer.jni.ax.AxUtils;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;
import com.belneza.RADialer.ui.mainscreen.CallRoutingReorderScreen;
import android.preference.SwitchPreference;
import com.belneza.RADialer.ui.slidingmenu.framework.ActionBar;
import com.belneza.RADialer.ui.slidingmenu.framework.RADialerSettingScreenAbstract;
import com.belneza.RADialer.ui.slidingmenu.framework.SlidingBaseActivity;

public class CallRoutingScreen extends RADialerSettingScreenAbstract implements RADialerSettingScreenAbstract.OnPreferenceAttachedListener,
        Preference.OnPreferenceClickListener, SharedPreferences.OnSharedPreferenceChangeListener
{
    private PreferenceManager mPreferenceManager;
    /**
     * Default shared preferences of the hosting activity; the Wi-Fi switch persists its state
     * here, and this screen listens to them only between onResume and onPause.
     */
    private SharedPreferences mSharedPreferences;
    LayoutInflater mInflater;
    Activity mActivity;
    Context mContext;
    String SHARED_PREFS_NAME = "name";

    public CallRoutingScreen(SlidingBaseActivity context, int title)
    {
        super(CallRoutingScreen.class, title, context);
        setRetainInstance(true);
        // The application context is kept for the summary builders, which only call getString on
        // it.
        mContext = context.getApplicationContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mPreferenceManager = getPreferenceManager();
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Paired with the unregister in onPause so the listener is attached only while the screen
        // is in the foreground.
        mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Syncs the three preferences from config; the keys must all exist in
     * call_routing_view_normal, because the findPreference results are used without null checks.
     */
    private void loadContent()
    {

        SwitchPreference wifi_preference = (SwitchPreference) mPreferenceManager
                .findPreference(getString(R.string.wifi_cr_key));

        wifi_preference.setSummaryOn(R.string.nw_setting_on);
        wifi_preference.setSummaryOff(R.string.nw_setting_off);
        // Not allowed means unchecked and greyed out. Allowed but switched off unchecks the
        // switch and keeps it enabled.
        if (CallRoutingCongifManager.isWifiAllowed())
        {
            if (CallRoutingCongifManager.isWifiCallEnabled())
            {
                wifi_preference.setEnabled(true);
                wifi_preference.setChecked(true);
            } else
            {
                wifi_preference.setEnabled(true);
                wifi_preference.setChecked(false);
            }
        } else
        {
            // setChecked may persist false into shared preferences and reach
            // onSharedPreferenceChanged, but that handler does nothing while isWifiAllowed is
            // false, so the stored config value stays unchanged.
            wifi_preference.setChecked(false);
            wifi_preference.setEnabled(false);
        }
        Preference cell_data_preference = mPreferenceManager
                .findPreference(getString(R.string.cellular_data_cr_key));
        // Clicks on this entry go to onPreferenceClick, which opens the data mode of
        // CellularScreen.
        cell_data_preference.setOnPreferenceClickListener(this);
        // The summary is rebuilt from config on every load, so it reflects changes made on the
        // CellularScreen.
        cell_data_preference.setSummary(CallRoutingScreen.getCellDataSummary(mContext));

        Preference cell_voice_preference = mPreferenceManager
                .findPreference(getString(R.string.cellular_voice_cr_key));
        cell_voice_preference.setOnPreferenceClickListener(this);
        cell_voice_preference.setSummary(CallRoutingScreen.getCellVoiceSummary(mContext));
    }

    /**
     * Stateless helpers that call configMgr.getIntValue on every call and narrow the long result
     * to int. The allowed methods read CallControl flags, with a CommManager allow flag added for
     * Wi-Fi and data. The enabled methods mostly read the CommManager flags that the Wi-Fi switch
     * and the CellularScreen checkboxes write.
     */
    public static class CallRoutingCongifManager
    {

        public static boolean isWifiAllowed()
        {

            int allow_wifi_connection = (int) configMgr.getIntValue(configMgr.RAConfigGroupCommManager,
                    configParams.RA_I_COMM_ALLOW_WIFI_CONNECTION);

            int crp_wifi_server = (int) configMgr.getIntValue(configMgr.RAConfigGroupCallControl,
                    configParams.RA_I_CC_SERV_ENABLE_VOIPWIFI);
            // The server flag must equal exactly 1, unlike the != 0 tests used elsewhere: allow=1
            // and server=2 gives false.
            return allow_wifi_connection != 0 && crp_wifi_server == 1;
        }

        public static boolean isWifiCallEnabled()
        {

            int wifi_state = (int) configMgr.getIntValue(configMgr.RAConfigGroupCommManager,
                    configParams.RA_I_COMM_ENABLE_VOICE_OVER_WIFI);
            return wifi_state != 0;
        }

        public static boolean isCellDataAllowed()
        {

            int allow_cell_data_connection = (int) configMgr.getIntValue(configMgr.RAConfigGroupCommManager,
                    configParams.RA_I_COMM_ALLOW_DATA_CONNECTION);
            int crp_cellular_data_server = (int) configMgr.getIntValue(configMgr.RAConfigGroupCallControl,
                    configParams.RA_I_CC_SERV_ENABLE_VOIPOVERCELLDATA);
            return allow_cell_data_connection != 0 && crp_cellular_data_server != 0;
        }

        public static boolean isCellDataCallEnabled()
        {

            int cellular_data_state = (int) configMgr.getIntValue(configMgr.RAConfigGroupCommManager,
                    configParams.RA_I_COMM_ENABLE_GUI_VOIPOVERCELLDATA);
            // Only exactly 1 counts as enabled, so a stored 2 reads as disabled; CellularScreen
            // writes only 1 or 0 here.
            return cellular_data_state == 1;
        }

        public static boolean isCellDataRoamingAllowed()
        {

            // Reads the same two parameters as isCellDataAllowed, so inside getCellDataSummary's
            // allowed branch this is true and the roaming suffix depends only on
            // isCellDataRoamingEnable.
            int adn_cellular_data = (int) configMgr.getIntValue(configMgr.RAConfigGroupCommManager,
                    configParams.RA_I_COMM_ALLOW_DATA_CONNECTION);
            int crp_cellular_data_server = (int) configMgr.getIntValue(configMgr.RAConfigGroupCallControl,
                    configParams.RA_I_CC_SERV_ENABLE_VOIPOVERCELLDATA);
            return adn_cellular_data != 0 && crp_cellular_data_server != 0;
        }

        public static boolean isCellDataRoamingEnable()
        {

            int cellular_data_roaming_mode = (int) configMgr.getIntValue(configMgr.RAConfigGroupCommManager,
                    configParams.RA_I_COMM_ENABLE_GUI_VOIPOVERCELLDATAROAMING);
            return cellular_data_roaming_mode == 1;
        }

        public static boolean isCellVoiceAllowed()
        {

            int crp_cellular_voice_server = (int) configMgr.getIntValue(configMgr.RAConfigGroupCallControl,
                    configParams.RA_I_CC_SERV_ENABLE_CELLULARVOICE);

            return crp_cellular_voice_server != 0;
        }

        public static boolean isCellVoiceCallEnabled()
        {

            int cellular_voice_state = (int) configMgr.getIntValue(configMgr.RAConfigGroupCommManager,
                    configParams.RA_I_COMM_ENABLE_CELLULAR_VOICE);
            return cellular_voice_state != 0;
        }

        public static boolean isCellVoiceRoamingAllowed()
        {

            int crp_cellular_voice_roaming_server = (int) configMgr.getIntValue(configMgr.RAConfigGroupCallControl,
                    configParams.RA_I_CC_SERV_ENABLE_ROAMING_CELLULAR_VOICE);
            return crp_cellular_voice_roaming_server != 0;
        }

        public static boolean isCellVoiceRoamingEnabled()
        {

            int cellular_voice_roaming_mode = (int) configMgr.getIntValue(configMgr.RAConfigGroupCommManager,
                    configParams.RA_I_COMM_ENABLE_CELLULAR_VOICE_ROAMING);

            return cellular_voice_roaming_mode == 1;
        }

        public static boolean isReverselAllowed()
        {

            int enableReverseDialAdmin = (int) configMgr.getIntValue(configMgr.RAConfigGroupCallControl,
                    configParams.RA_I_CC_REVERSEDIAL_ADMIN);

            int reverseDialMode = (int) configMgr.getIntValue(configMgr.RAConfigGroupCallControl,
                    configParams.RA_I_CC_REVERSEDIAL_MODE);
            // Needs a non-zero admin flag and a mode other than 2: admin=1 with mode=0 gives true,
            // and admin=1 with mode=2 gives false.
            return enableReverseDialAdmin != 0 && reverseDialMode != 2;
        }

        public static boolean isReverseEnabled()
        {
            // Any client value other than 2 counts as enabled; CellularScreen writes 0, 1 or 2 to
            // this parameter.
            return ((int) configMgr.getIntValue(configMgr.RAConfigGroupCallControl,
                    configParams.RA_I_CC_REVERSEDIAL_CLIENT) != 2);
        }
    }

    /**
     * Uses the same allowed-and-enabled rule that loadContent uses to check the switch, so the
     * text and the switch agree.
     */
    public static String getWifiSummary(Context context)
    {
        if (CallRoutingCongifManager.isWifiAllowed() && CallRoutingCongifManager.isWifiCallEnabled())
        {
            return context.getString(R.string.nw_setting_on);
        } else
        {
            return context.getString(R.string.nw_setting_off);
        }
    }

    /**
     * Off when data is not allowed. Otherwise it gives the on or off text, and the on text gets "
     * / " and the roaming text added when roaming is both allowed and enabled. Example: allowed,
     * enabled, roaming enabled gives on-text + " / " + roaming-text.
     */
    public static String getCellDataSummary(Context context)
    {
        String result;
        StringBuffer summary = new StringBuffer();

        if (!CallRoutingCongifManager.isCellDataAllowed())
        {
            result = context.getString(R.string.nw_setting_off);
        } else
        {
            if (CallRoutingCongifManager.isCellDataCallEnabled())
            {
                summary.append(context.getString(R.string.nw_setting_on));
                if (CallRoutingCongifManager.isCellDataRoamingAllowed()
                        && CallRoutingCongifManager.isCellDataRoamingEnable())
                {
                    summary.append(" / ");
                    summary.append(context.getString(R.string.roaming_cr));
                }
            } else
            {
                summary.append(context.getString(R.string.nw_setting_off));
            }
            result = summary.toString();
        }
        return result;
    }

    /**
     * Same scheme as the data summary, but with up to three segments in a fixed order: on,
     * roaming, reverse. Example: enabled, roaming disabled, reverse allowed and enabled gives
     * on-text + " / " + reverse-text.
     */
    public static String getCellVoiceSummary(Context context)
    {
        String result;

        StringBuffer summary = new StringBuffer();

        if (!CallRoutingCongifManager.isCellVoiceAllowed())
        {
            result = context.getString(R.string.nw_setting_off);
        } else
        {
            if (CallRoutingCongifManager.isCellVoiceCallEnabled())
            {
                summary.append(context.getString(R.string.nw_setting_on));
                if (CallRoutingCongifManager.isCellVoiceRoamingAllowed()
                        && CallRoutingCongifManager.isCellVoiceRoamingEnabled())
                {
                    summary.append(" / ");
                    summary.append(context.getString(R.string.roaming_cr));
                }
                // The reverse suffix is tested on its own, so it can appear without the roaming
                // suffix.
                if (CallRoutingCongifManager.isReverselAllowed()
                        && CallRoutingCongifManager.isReverseEnabled())
                {
                    summary.append(" / ");
                    summary.append(context.getString(R.string.reverse_cr));
                }

            } else
            {
                summary.append(context.getString(R.string.nw_setting_off));
            }
            result = summary.toString();
        }
        return result;
    }

    @Override
    public void onPreferenceAttached(PreferenceScreen root, int xmlId)
    {
        // not use
    }

    /**
     * Keys are matched case-insensitively against string resources, and the two branches differ
     * only in title, mode constant and tag. Returning false leaves the click unconsumed for the
     * framework's default handling.
     */
    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        if (preference.getKey().equalsIgnoreCase(getString(R.string.cellular_voice_cr_key)))
        {
            RADialer fca = (RADialer) getActivity();
            CellularScreen fragment = new CellularScreen(
                    (SlidingBaseActivity) getActivity(), R.string.cellular_voice_cr, CellularScreen.CELLULAR_VOICE_SCREEN);
            fca.switchContentView(fragment, "CellularVoiceSetting", true, true);
        } else if (preference.getKey().equalsIgnoreCase(getString(R.string.cellular_data_cr_key)))
        {
            CellularScreen fragment = new CellularScreen(
                    (SlidingBaseActivity) getActivity(), R.string.cellular_data_cr, CellularScreen.CELLULAR_DATA_SCREEN);
            ((RADialer) getActivity()).switchContentView(fragment, "CellularDataSetting", true, true);
        }

        return false;
    }

    /**
     * Handle setting update
     */

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Only the Wi-Fi key is acted on, and only while Wi-Fi is allowed. It writes 1 or 0 to the
        // parameter that isWifiCallEnabled reads back, and changes to any other key are ignored.
        if (key.equalsIgnoreCase(getString(R.string.wifi_cr_key)) && CallRoutingCongifManager.isWifiAllowed())
        {
            boolean enable_wifi = sharedPreferences.getBoolean(key, false);

            AxUtils.safeLog(8, 1, "Settings.onSharedPreferenceChanged(): key=wifi value="
                    + enable_wifi + "\n");

            configMgr.setIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_ENABLE_VOICE_OVER_WIFI,
                    enable_wifi ? 1L : 0L);
        }
    }

    @Override
    public void loadHeader()
    {
        // This header layout supplies the right icon that setContentMenu wires to the reorder
        // screen.
        this.createHeader(R.layout.screen_header_one_right_icon);
    }

    @Override
    public void setContentMenu()
    {
        super.setContentMenu();
        mActionBar.setTitle(R.id.tv_primary_title);
        mActionBar.setPrimaryTitle(R.string.call_routing_title);

        // The icon opens CallRoutingReorderScreen with flags false, true, where the cellular
        // entries pass true, true.
        mActionBar.setMenuImageViewCallBack(R.id.img_right_icon, R.drawable.device_access_storage,
                new ActionBar.MenuCallBack()
                {

                    @Override
                    public void doAction()
                    {
                        CallRoutingReorderScreen fragment = new CallRoutingReorderScreen(R.string.call_routing,
                                (SlidingBaseActivity) getActivity());
                        ((RADialer) getActivity()).switchContentView(fragment, "CallRoutingReorder", false, true);
                    }
                });
    }

    @Override
    protected int loadContentViewFromXml()
    {
        // This XML must define the Wi-Fi, cellular data and cellular voice keys that loadContent
        // looks up.
        return R.xml.call_routing_view_normal;
    }

    @Override
    protected void onCreateContentView(PreferenceManager pref)
    {
    }

    @Override
    public void onScreenSlidingCompleted()
    {
        // Content is loaded here rather than in onCreate, so states and summaries are recomputed
        // whenever the sliding framework reports completion, for example after returning from a
        // CellularScreen.
        this.loadContent();
    }

}
