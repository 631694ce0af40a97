/*
 * Mirrors the audio debug settings between the native configuration store (configMgr, group
 * RAConfigGroupDebug) and an Android preference screen. When the content is created,
 * createAudioSettings reads each value, substitutes a default when the stored int is -1 or the
 * string is null, and loads it into the matching preference. Edits land in the default
 * SharedPreferences, and onSharedPreferenceChanged forwards them to audioSettingChanged, which
 * writes them back to configMgr. Most writes happen only when the value differs from the stored
 * one. onCreate also initializes the RegisterService if needed and registers this screen as a
 * register observer; the change listener lives from onResume until onDestroy.
 */
package com.belneza.RADialer.ui.mainscreen;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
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

import org.webrtc.voiceengine.AudioDeviceAndroid;

public class SettingsWebrtcDeviceTestingScreen extends
        RADialerSettingScreenAbstract implements
        SharedPreferences.OnSharedPreferenceChangeListener, RADialerUIEngine.RADialerRegisterListener {
    /**
     * Default SharedPreferences of the host activity, set in onCreate; onResume and onDestroy
     * dereference it, so onCreate must run first.
     */
    private SharedPreferences mSharedPreferences;
    /**
     * Host activity kept from onCreate so the exit dialog can be shown on it when initialization
     * fails.
     */
    private Activity m_ActivityDeviceTesting;

    protected SettingsWebrtcDeviceTestingScreen(int title, SlidingBaseActivity context) {
        super(SettingsWebrtcDeviceTestingScreen.class, context);
    }

    @Override
    protected int loadContentViewFromXml() {
        // Every key looked up by createAudioSettings and audioSettingChanged must be declared in
        // this XML, because findPreference returns null for an unknown key and the setter calls
        // that follow would then throw.
        return R.xml.webrtc_device_testing;
    }

    @Override
    protected void onCreateContentView(PreferenceManager pref) {
        // Loads the preferences from configMgr once the XML content exists, so the screen shows
        // stored values rather than XML defaults.
        createAudioSettings(pref);
    }

    @Override
    public void loadHeader() {
        createHeader(R.layout.screen_header_no_right_icon);
    }

    @Override
    public void setContentMenu() {
        super.setContentMenu();
        mActionBar.setTitle(R.id.tv_primary_title);
        mActionBar.setPrimaryTitle(R.string.title_audio_settings);

    }

    @Override
    public void onScreenSlidingCompleted() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        m_ActivityDeviceTesting = getActivity();
        // The service may be null; that case is only logged and no observer is registered.
        RegisterService service = RegisterService.getService();

        if
        (service != null) {

            // Initialization runs on demand before its success is checked, so the first screen
            // that needs the service may trigger it.
            if
            (!service.isInitialized())

                service.initialize();

            // A failed initialization is logged and leads to the exit dialog, and the UI engine
            // observer is not registered.
            if
            (!service.isSuccessfullyInitialized()) {

                AxUtils.safeLog(0,
                        1,
                        "SettingsNetworkScreen.onCreate(): "
                                +
                                "Application initialization failed. Exiting.\n");

                RADialer.showExitDialog(m_ActivityDeviceTesting);

            }

            else
            {
                RADialerUIEngine uiEngine = service.getUIEngine();

                if
                (uiEngine != null)

                    uiEngine.addRegisterObserver(this);

            }

        }

        else

            AxUtils.safeLog(2,
                    1,
                    "SettingsNetworkScreen.onCreate(): "
                            +
                            "RegisterService is NULL.\n");


    }

    /**
     * Register events are received but ignored here.
     */
    @Override
    public void eventRegisterReceived() { }
    @Override
    public void onResume() {
        super.onResume();
        // The listener is attached on every resume and removed only in onDestroy, so it also fires
        // while the screen is paused.
        mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }





    @Override
    public void onDestroy() {
        super.onDestroy();
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);


    }
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // Every changed key is forwarded; keys that audioSettingChanged does not test fall through
        // all branches and are ignored.
        audioSettingChanged(sharedPreferences, key);
    }

    private void createAudioSettings(PreferenceManager pref)
    {
        int val;
        CheckBoxPreference c;
        ListPreference l;
        EditTextPreference t;

        // The int read from configMgr is cast down; -1 means unset and becomes 0, so an unset
        // native audio flag shows as unchecked with the summary for enabled.
        val = (int)configMgr.getIntValue(configMgr.RAConfigGroupDebug,configParams.RA_I_AUDIO_NATIVE_AUDIO_DISABLED);
        if (val == -1)
            val = 0;

        // A checked box means the feature is disabled, so the on summary says disabled and the off
        // summary says enabled.
        c = (CheckBoxPreference)pref.findPreference("native_audio_disabled");
        c.setSummaryOn(R.string.settings_disabled);
        c.setSummaryOff(R.string.settings_enabled);
        c.setChecked(val != 0 ? true : false);

        String sval = configMgr.getStringValue(configMgr.RAConfigGroupDebug,configParams.RA_I_AUDIO_SAMPLING_FREQ);
        // The default is the first entry of AudioDeviceAndroid.defaultSamplingRates(), used when
        // configMgr holds no string; the list shows the same text as its summary.
        String d = String.valueOf(AudioDeviceAndroid.defaultSamplingRates()[0]);
        if (sval == null)
            sval = d;

        l = (ListPreference)pref.findPreference("sampling_freq");
        l.setValue(sval);
        l.setSummary(sval);

        val = (int)configMgr.getIntValue(configMgr.RAConfigGroupDebug,configParams.RA_I_AUDIO_SOFT_AEC_DISABLED);
        if (val == -1)
            val = 0;

        c = (CheckBoxPreference)pref.findPreference("soft_aec_disabled");
        c.setSummaryOn(R.string.settings_disabled);
        c.setSummaryOff(R.string.settings_enabled);
        c.setChecked(val != 0 ? true : false);

        // A missing streaming sync value is shown as "PlayerFirst", the same default that
        // audioSettingChanged uses.
        l = (ListPreference)pref.findPreference("audio_streaming_sync");
        sval = configMgr.getStringValue(configMgr.RAConfigGroupDebug,configParams.RA_S_AUDIO_STREAMING_SYNC);
        if (sval == null)
            sval = "PlayerFirst";

        l.setValue(sval);
        l.setSummary(sval);

        t = (EditTextPreference)pref.findPreference("audio_voip_resume");
        // An unset resume value (-1) is replaced by AudioDeviceAndroid.deviceResumeTime(), and the
        // number is shown as text in both the field and the summary.
        val = (int)configMgr.getIntValue(configMgr.RAConfigGroupDebug,configParams.RA_I_AUDIO_VOIP_RESUME);
        if (val == -1)
            val = AudioDeviceAndroid.deviceResumeTime();
        sval = String.valueOf(val);
        t.setText(sval);
        t.setSummary(sval);

        // Unset restart-on-route takes its default from AudioDeviceAndroid.restartOnRouteChange():
        // true gives 1, false gives 0.
        val = (int)configMgr.getIntValue(configMgr.RAConfigGroupDebug,configParams.RA_I_AUDIO_RESTART_ON_ROUTE);
        if (val == -1) {
            if (AudioDeviceAndroid.restartOnRouteChange())
                val = 1;
            else
                val = 0;
        }
        c = (CheckBoxPreference)pref.findPreference("audio_restart_on_route");
        // Unlike the other checkboxes, checked here means enabled, so the on and off summaries are
        // the other way round.
        c.setSummaryOn(R.string.settings_enabled);
        c.setSummaryOff(R.string.settings_disabled);
        c.setChecked(val != 0 ? true : false);

        val = (int)configMgr.getIntValue(configMgr.RAConfigGroupDebug,configParams.RA_I_AUDIO_TX_AGC_DISABLED);
        if (val == -1)
            val = 0;

        c = (CheckBoxPreference)pref.findPreference("tx_agc_disabled");
        c.setSummaryOn(R.string.settings_disabled);
        c.setSummaryOff(R.string.settings_enabled);
        c.setChecked(val != 0 ? true : false);

        val = (int)configMgr.getIntValue(configMgr.RAConfigGroupDebug,configParams.RA_I_AUDIO_TX_NS_DISABLED);
        if (val == -1)
            val = 0;

        c = (CheckBoxPreference)pref.findPreference("tx_ns_disabled");
        c.setSummaryOn(R.string.settings_disabled);
        c.setSummaryOff(R.string.settings_enabled);
        c.setChecked(val != 0 ? true : false);

        val = (int)configMgr.getIntValue(configMgr.RAConfigGroupDebug,configParams.RA_I_AUDIO_VAD_DISABLED);
        if (val == -1)
            val = 0;

        c = (CheckBoxPreference)pref.findPreference("vad_disabled");
        c.setSummaryOn(R.string.settings_disabled);
        c.setSummaryOff(R.string.settings_enabled);
        c.setChecked(val != 0 ? true : false);

        val = (int)configMgr.getIntValue(configMgr.RAConfigGroupDebug,configParams.RA_I_AUDIO_STEREO_DISABLED);

        // Stereo's default depends on the device: if stereo is available by default, an unset
        // value becomes 0 (unchecked, enabled); otherwise it becomes 1 (checked, disabled).
        boolean ds = AudioDeviceAndroid.defaultStereoAvailable();
        if (val == -1)
            if (ds)
                val = 0;
            else
                val = 1;

        c = (CheckBoxPreference)pref.findPreference("stereo_disabled");
        c.setSummaryOn(R.string.settings_disabled);
        c.setSummaryOff(R.string.settings_enabled);
        c.setChecked(val != 0 ? true : false);

        // The remaining receive-side flags follow the same pattern: -1 becomes 0, and checked
        // means disabled.
        val = (int)configMgr.getIntValue(configMgr.RAConfigGroupDebug,configParams.RA_I_AUDIO_RX_AGC_DISABLED);
        if (val == -1)
            val = 0;

        c = (CheckBoxPreference)pref.findPreference("rx_agc_disabled");
        c.setSummaryOn(R.string.settings_disabled);
        c.setSummaryOff(R.string.settings_enabled);
        c.setChecked(val != 0 ? true : false);

        val = (int)configMgr.getIntValue(configMgr.RAConfigGroupDebug,configParams.RA_I_AUDIO_RX_NS_DISABLED);
        if (val == -1)
            val = 0;

        c = (CheckBoxPreference)pref.findPreference("rx_ns_disabled");
        c.setSummaryOn(R.string.settings_disabled);
        c.setSummaryOff(R.string.settings_enabled);
        c.setChecked(val != 0 ? true : false);
    }
    /**
     * Writes one changed preference back to configMgr. Checkbox keys map true to 1 and false to 0
     * and are written only when they differ from the stored int. List keys also update the
     * preference's value and summary, and the resume time is always written after parsing.
     */
    public void audioSettingChanged(SharedPreferences sharedPreferences, String key)
    {
        int pval;
        PreferenceManager pref = getPreferenceManager();

        if (key.equals("native_audio_disabled"))
        {
            boolean b = sharedPreferences.getBoolean(key, false);
            pval = (b ? 1 : 0);
            int val = (int)configMgr.getIntValue(configMgr.RAConfigGroupDebug,configParams.RA_I_AUDIO_NATIVE_AUDIO_DISABLED);
            // an unset value (-1) always differs from 0/1
            if (val != pval)
            {
                configMgr.setIntValue(configMgr.RAConfigGroupDebug,configParams.RA_I_AUDIO_NATIVE_AUDIO_DISABLED,pval);
            }

        }
        else if (key.equals("sampling_freq"))
        {
            // "44100" is used if the key is absent; the preference is reset only when its value
            // differs, which avoids persisting the same string again, and the summary is always
            // refreshed.
            String s = sharedPreferences.getString(key, "44100");
            String sval = configMgr.getStringValue(configMgr.RAConfigGroupDebug,configParams.RA_I_AUDIO_SAMPLING_FREQ);

            ListPreference l = (ListPreference)pref.findPreference("sampling_freq");
            if (!l.getValue().equals(s))
                l.setValue(s);
            l.setSummary(s);

            // Written when configMgr has no value yet or holds a different string, e.g. stored
            // "16000" and chosen "48000".
            if ((sval == null) || (!s.equals(sval)))
            {
                configMgr.setStringValue(configMgr.RAConfigGroupDebug,configParams.RA_I_AUDIO_SAMPLING_FREQ,s);
            }
        }
        else if (key.equals("soft_aec_disabled"))
        {
            boolean b = sharedPreferences.getBoolean(key, false);
            pval = (b ? 1 : 0);
            int val = (int)configMgr.getIntValue(configMgr.RAConfigGroupDebug,configParams.RA_I_AUDIO_SOFT_AEC_DISABLED);
            if (val != pval)
            {
                configMgr.setIntValue(configMgr.RAConfigGroupDebug,configParams.RA_I_AUDIO_SOFT_AEC_DISABLED,pval);
            }
        }
        else if (key.equals("audio_streaming_sync"))
        {
            // The stored value is read before the new one so the two can be compared below.
            String sval = configMgr.getStringValue(configMgr.RAConfigGroupDebug,configParams.RA_S_AUDIO_STREAMING_SYNC);
            String s = sharedPreferences.getString(key, "PlayerFirst");

            ListPreference l = (ListPreference)pref.findPreference("audio_streaming_sync");
            if (!l.getValue().equals(s))
                l.setValue(s);
            l.setSummary(s);

            // The test uses contains, so the write is skipped whenever the stored string occurs
            // inside the new one, not only when the two are equal.
            if ((sval == null) || (!s.contains(sval)))
            {
                configMgr.setStringValue(configMgr.RAConfigGroupDebug,configParams.RA_S_AUDIO_STREAMING_SYNC,s);
            }
        }
        else if (key.equals("audio_voip_resume"))
        {
            int val;
            // An empty default and a parse failure both give 0, e.g. "abc" becomes 0 and the field
            // is rewritten to "0" so it matches what is stored.
            String sval = sharedPreferences.getString(key, "");
            try
            {
                val = Integer.parseInt(sval);
            }
            catch (Exception ex)
            {
                val = 0;
            }
            sval = String.valueOf(val);
            EditTextPreference t = (EditTextPreference)pref.findPreference("audio_voip_resume");

            // The text is reset only when it differs from the normalized number, e.g. "007"
            // becomes "7", so an already normalized value is not persisted again.
            if (!t.getText().equals(sval))
                t.setText(sval);
            t.setSummary(sval);

            // Unlike the other branches, this value is written on every change without comparing
            // it to the stored value.
            configMgr.setIntValue(configMgr.RAConfigGroupDebug,configParams.RA_I_AUDIO_VOIP_RESUME,val);
        }
        else if (key.equals("audio_restart_on_route"))
        {
            // Here 1 means restart on route change is enabled, matching the inverted summaries set
            // in createAudioSettings.
            boolean b = sharedPreferences.getBoolean(key, false);
            pval = (b ? 1 : 0);
            int val = (int)configMgr.getIntValue(configMgr.RAConfigGroupDebug,configParams.RA_I_AUDIO_RESTART_ON_ROUTE);
            if (val != pval)
            {
                configMgr.setIntValue(configMgr.RAConfigGroupDebug,configParams.RA_I_AUDIO_RESTART_ON_ROUTE,pval);
            }
        }
        else if (key.equals("tx_agc_disabled"))
        {
            boolean b = sharedPreferences.getBoolean(key, false);
            pval = (b ? 1 : 0);
            int val = (int)configMgr.getIntValue(configMgr.RAConfigGroupDebug,configParams.RA_I_AUDIO_TX_AGC_DISABLED);
            if (val != pval)
            {
                configMgr.setIntValue(configMgr.RAConfigGroupDebug,configParams.RA_I_AUDIO_TX_AGC_DISABLED,pval);
            }
        }
        else if (key.equals("tx_ns_disabled"))
        {
            boolean b = sharedPreferences.getBoolean(key, false);
            pval = (b ? 1 : 0);
            int val = (int)configMgr.getIntValue(configMgr.RAConfigGroupDebug,configParams.RA_I_AUDIO_TX_NS_DISABLED);
            if (val != pval)
            {
                configMgr.setIntValue(configMgr.RAConfigGroupDebug,configParams.RA_I_AUDIO_TX_NS_DISABLED,pval);
            }
        }
        else if (key.equals("vad_disabled"))
        {
            boolean b = sharedPreferences.getBoolean(key, false);
            pval = (b ? 1 : 0);
            int val = (int)configMgr.getIntValue(configMgr.RAConfigGroupDebug,configParams.RA_I_AUDIO_VAD_DISABLED);
            if (val != pval)
            {
                configMgr.setIntValue(configMgr.RAConfigGroupDebug,configParams.RA_I_AUDIO_VAD_DISABLED,pval);
            }
        }
        else if (key.equals("stereo_disabled"))
        {
            // A checked box stores 1 (stereo disabled); a stored -1 always differs, so the first
            // change is always written.
            boolean b = sharedPreferences.getBoolean(key, false);
            pval = (b ? 1 : 0);
            int val = (int)configMgr.getIntValue(configMgr.RAConfigGroupDebug,configParams.RA_I_AUDIO_STEREO_DISABLED);
            if (val != pval)
            {
                configMgr.setIntValue(configMgr.RAConfigGroupDebug,configParams.RA_I_AUDIO_STEREO_DISABLED,pval);
            }
        }
        else if (key.equals("rx_agc_disabled"))
        {
            // Receive-side gain control uses the same 1-means-disabled mapping and is written only
            // on a difference.
            boolean b = sharedPreferences.getBoolean(key, false);
            pval = (b ? 1 : 0);
            int val = (int)configMgr.getIntValue(configMgr.RAConfigGroupDebug,configParams.RA_I_AUDIO_RX_AGC_DISABLED);
            if (val != pval)
            {
                configMgr.setIntValue(configMgr.RAConfigGroupDebug,configParams.RA_I_AUDIO_RX_AGC_DISABLED,pval);
            }
        }

        else if (key.equals("rx_ns_disabled"))
        {
            // Last handled key; any key not matched by the branches above leaves configMgr
            // untouched.
            boolean b = sharedPreferences.getBoolean(key, false);
            pval = (b ? 1 : 0);
            int val = (int)configMgr.getIntValue(configMgr.RAConfigGroupDebug,configParams.RA_I_AUDIO_RX_NS_DISABLED);
            if (val != pval)
            {
                configMgr.setIntValue(configMgr.RAConfigGroupDebug,configParams.RA_I_AUDIO_RX_NS_DISABLED,pval);
            }
        }
    }
}
