/*
 * Shows either the cellular voice or the cellular data options, chosen by the mode passed to the
 * constructor; one preference XML holds both, and the other mode's entries are removed.
 * loadContent, run from onActivityCreated, sets each checkbox's checked and enabled state from
 * CallRoutingCongifManager. Each checkbox click goes through onPreferenceClick, which writes the
 * checkbox's new state straight into configMgr and then enables or disables the dependent boxes.
 * On the voice screen, roaming and reverse-call clicks also keep RA_I_CC_REVERSEDIAL_CLIENT in
 * step with each other.
 */
package com.belneza.RADialer.ui.menuscreen;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.belneza.RADialer.R;
import com.belneza.RADialer.RADialer;
import com.belneza.RADialer.jni.ax.AxUtils;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;
import com.belneza.RADialer.ui.menuscreen.CallRoutingScreen.CallRoutingCongifManager;
import com.belneza.RADialer.ui.slidingmenu.framework.ActionBar;
import com.belneza.RADialer.ui.slidingmenu.framework.RADialerSettingScreenAbstract;
import com.belneza.RADialer.ui.slidingmenu.framework.SlidingBaseActivity;

public class CellularScreen extends RADialerSettingScreenAbstract implements RADialerSettingScreenAbstract.OnPreferenceAttachedListener,
        Preference.OnPreferenceClickListener
{

    /**
     * Values for mScreenMode, passed in by CallRoutingScreen when it opens this screen.
     */
    public static int CELLULAR_VOICE_SCREEN = 1;
    public static int CELLULAR_DATA_SCREEN = 2;

    private PreferenceManager mPreferenceManager;

    /**
     * Starts as voice and is overwritten by the constructor's mode argument.
     */
    private int mScreenMode = CELLULAR_VOICE_SCREEN;

    public CellularScreen(SlidingBaseActivity context, int resId, int mode)
    {
        super(CellularScreen.class, resId, context);
        // A retained instance keeps mScreenMode across configuration changes, since the mode is
        // only supplied through the constructor.
        setRetainInstance(true);
        mScreenMode = mode;

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mPreferenceManager = getPreferenceManager();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreate has stored mPreferenceManager, which loadContent and the click
        // handler depend on.
        loadContent();
    }

    private void loadContent()
    {
        boolean isCellVoiceScreen = mScreenMode == CellularScreen.CELLULAR_VOICE_SCREEN;
        // Nothing is loaded if the root screen is missing. Listeners are attached to all four
        // checkboxes before any is removed, so all four must exist in cellular_view.
        PreferenceScreen ps = (PreferenceScreen) mPreferenceManager
                .findPreference(getString(R.string.cellular_cr_key));
        if (ps != null)
        {
            CheckBoxPreference cbWhileRoaming = (CheckBoxPreference) mPreferenceManager
                    .findPreference(getString(R.string.while_roaming_cv_key));
            CheckBoxPreference cbCellVoice = (CheckBoxPreference) mPreferenceManager
                    .findPreference(getString(R.string.use_cellular_voice_cv_key));
            CheckBoxPreference cbCellData = (CheckBoxPreference) mPreferenceManager
                    .findPreference(getString(R.string.use_cellular_data_cv_key));
            CheckBoxPreference cbReverseCall = (CheckBoxPreference) mPreferenceManager
                    .findPreference(getString(R.string.reverse_call_cv_key));
            cbCellVoice.setOnPreferenceClickListener(this);
            cbCellData.setOnPreferenceClickListener(this);
            cbWhileRoaming.setOnPreferenceClickListener(this);
            cbReverseCall.setOnPreferenceClickListener(this);
            boolean bCellVoice;
            boolean bCellData;
            if (isCellVoiceScreen)
            {
                cbWhileRoaming.setSummary(R.string.cell_voice_while_roaming_cv_summary);
                // The voice screen drops the data checkbox but keeps roaming, reverse call and the
                // introduction entry.
                if (ps != null && cbCellData != null)
                    ps.removePreference(cbCellData);
                 // Checked needs allowed and enabled, while enabled follows allowed alone, so a
                 // disallowed option shows unchecked and greyed out.
                 bCellVoice = CallRoutingCongifManager.isCellVoiceAllowed() && CallRoutingCongifManager.isCellVoiceCallEnabled();
                 cbCellVoice.setChecked(bCellVoice);
                 cbCellVoice.setEnabled(CallRoutingCongifManager.isCellVoiceAllowed());
                // With voice off, roaming and reverse are forced unchecked and greyed. These
                // setChecked calls touch only the preferences, because config is written only from
                // onPreferenceClick.
                if (!bCellVoice) {
                    cbWhileRoaming.setEnabled(false);
                    cbWhileRoaming.setChecked(false);
                    cbReverseCall.setChecked(false);
                    cbReverseCall.setEnabled(false);
                }
                else {
                    // Each child uses the same rule: checked = allowed && enabled, enabled =
                    // allowed.
                    cbWhileRoaming.setChecked(CallRoutingCongifManager.isCellVoiceRoamingAllowed() && CallRoutingCongifManager.isCellVoiceRoamingEnabled());
                    cbWhileRoaming.setEnabled(CallRoutingCongifManager.isCellVoiceRoamingAllowed());
                    cbReverseCall.setChecked(CallRoutingCongifManager.isReverselAllowed() && CallRoutingCongifManager.isReverseEnabled());
                    cbReverseCall.setEnabled(CallRoutingCongifManager.isReverselAllowed());
                }

            } else
            {
                cbWhileRoaming.setSummary(R.string.cell_data_while_roaming_cv_summary);
                // The introduction entry is removed from the data screen together with the voice
                // and reverse checkboxes.
                Preference prefIntroduction = (Preference) mPreferenceManager
                        .findPreference(getString(R.string.reverse_introduction_cv_key));
                if (ps != null)
                {
                    if (cbCellVoice != null)
                        ps.removePreference(cbCellVoice);
                    if (cbReverseCall != null)
                        ps.removePreference(cbReverseCall);
                    if (prefIntroduction != null)
                        ps.removePreference(prefIntroduction);
                }
                // Same pattern as the voice branch, with only the roaming checkbox depending on
                // the data state.
                bCellData = CallRoutingCongifManager.isCellDataAllowed() && CallRoutingCongifManager.isCellDataCallEnabled();
                cbCellData.setChecked(bCellData);
                cbCellData.setEnabled(CallRoutingCongifManager.isCellDataAllowed());
                if (!bCellData) {
                    cbWhileRoaming.setChecked(false);
                    cbWhileRoaming.setEnabled(false);
                }
                else {
                    cbWhileRoaming.setChecked(CallRoutingCongifManager.isCellDataRoamingAllowed() && CallRoutingCongifManager.isCellDataRoamingEnable());
                    cbWhileRoaming.setEnabled(CallRoutingCongifManager.isCellDataRoamingAllowed());
                }
            }
        }
    }

    @Override
    public void onPreferenceAttached(PreferenceScreen root, int xmlId)
    {
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        // A CheckBoxPreference toggles itself before its click listener runs, so isChecked() below
        // is the new value.
        if (preference.getKey().equalsIgnoreCase(getString(R.string.use_cellular_data_cv_key)))
        {
            CheckBoxPreference cbCellData = (CheckBoxPreference) mPreferenceManager
                    .findPreference(getString(R.string.use_cellular_data_cv_key));
            boolean bGuiCellDataState = cbCellData.isChecked();
            AxUtils.safeLog(8, 1,
                    "Settings.onSharedPreferenceChanged(): key=cellular_data value=" + bGuiCellDataState + "\n");
            configMgr.setIntValue(configMgr.RAConfigGroupCommManager,
                    configParams.RA_I_COMM_ENABLE_GUI_VOIPOVERCELLDATA, bGuiCellDataState ? 1L : 0L);

            CheckBoxPreference cbWhileRoaming = (CheckBoxPreference) mPreferenceManager
                    .findPreference(getString(R.string.while_roaming_cv_key));
            // Only the roaming box's enabled state follows the new data state; its checked state
            // and stored roaming flag are left as they were.
            cbWhileRoaming.setEnabled(bGuiCellDataState && CallRoutingCongifManager.isCellDataRoamingAllowed());
        }
        else if (preference.getKey().equalsIgnoreCase(getString(R.string.use_cellular_voice_cv_key)))
        {
            CheckBoxPreference cbCellVoice = (CheckBoxPreference) mPreferenceManager
                    .findPreference(getString(R.string.use_cellular_voice_cv_key));
            boolean bGuiCellVoiceState = cbCellVoice.isChecked();
            AxUtils.safeLog(8, 1,
                    "Settings.onSharedPreferenceChanged(): key=cellular_voice value=" + bGuiCellVoiceState + "\n");
            configMgr.setIntValue(configMgr.RAConfigGroupCommManager,
                    configParams.RA_I_COMM_ENABLE_CELLULAR_VOICE, bGuiCellVoiceState ? 1L : 0L);

            CheckBoxPreference cbWhileRoaming = (CheckBoxPreference) mPreferenceManager
                    .findPreference(getString(R.string.while_roaming_cv_key));
            CheckBoxPreference cbReverseCall = (CheckBoxPreference) mPreferenceManager
                    .findPreference(getString(R.string.reverse_call_cv_key));
            // Turning voice off greys roaming and reverse without unchecking them or changing
            // their config values.
            cbWhileRoaming.setEnabled(bGuiCellVoiceState && CallRoutingCongifManager.isCellVoiceRoamingAllowed());
            if (cbReverseCall != null)
                cbReverseCall.setEnabled(bGuiCellVoiceState && CallRoutingCongifManager.isReverselAllowed());
        }
        else if (preference.getKey().equalsIgnoreCase(getString(R.string.while_roaming_cv_key))) {
            CheckBoxPreference cbWhileRoaming = (CheckBoxPreference) mPreferenceManager
                    .findPreference(getString(R.string.while_roaming_cv_key));
            boolean bGuiDataRoamingState = cbWhileRoaming.isChecked();
            AxUtils.safeLog(8, 1,
                    "Settings.onSharedPreferenceChanged(): key=while_roaming value=" + bGuiDataRoamingState + "\n");

            // The screen mode decides which roaming flag this shared checkbox writes.
            if (mScreenMode == CELLULAR_DATA_SCREEN) {
                configMgr.setIntValue(configMgr.RAConfigGroupCommManager,
                        configParams.RA_I_COMM_ENABLE_GUI_VOIPOVERCELLDATAROAMING,
                        bGuiDataRoamingState ? 1L : 0L);
            } else {
                configMgr.setIntValue(configMgr.RAConfigGroupCommManager,
                        configParams.RA_I_COMM_ENABLE_CELLULAR_VOICE_ROAMING,
                        bGuiDataRoamingState ? 1L : 0L);
                int crp_reversedial_mode = (int) configMgr.getIntValue(configMgr.RAConfigGroupCallControl,
                        configParams.RA_I_CC_REVERSEDIAL_CLIENT);
                // 2 means reverse dial is off; otherwise keep the mode in line with the roaming choice
                if (crp_reversedial_mode != 2) {
                    // Example: with client mode 1, checking roaming writes 0 and unchecking it
                    // writes 1.
                    configMgr.setIntValue(configMgr.RAConfigGroupCallControl,
                            configParams.RA_I_CC_REVERSEDIAL_CLIENT, bGuiDataRoamingState ? 0L : 1L);
                }
            }
        } else if (preference.getKey().equalsIgnoreCase(getString(R.string.reverse_call_cv_key)))
        {
            CheckBoxPreference cbReverseCall = (CheckBoxPreference) mPreferenceManager
                    .findPreference(getString(R.string.reverse_call_cv_key));
            boolean bReverseCall = cbReverseCall.isChecked();
            AxUtils.safeLog(8, 1,
                    "Settings.onSharedPreferenceChanged(): key=reverse_call value=" + bReverseCall + "\n");

            // Roaming is read from config, not from the checkbox; the roaming branch writes config
            // on every click, so the two agree.
            boolean bWhileRoaming = configMgr.getIntValue(configMgr.RAConfigGroupCommManager,
                    configParams.RA_I_COMM_ENABLE_CELLULAR_VOICE_ROAMING) == 1L;
            // Trace: reverse checked with roaming 1 gives 0, reverse checked with roaming 0 gives
            // 1, and reverse unchecked gives 2, which isReverseEnabled reads as disabled.
            int clientMode = bReverseCall ? (bWhileRoaming ? 0 : 1) : 2;
            configMgr.setIntValue(configMgr.RAConfigGroupCallControl,
                    configParams.RA_I_CC_REVERSEDIAL_CLIENT, clientMode);

        }
        // Returns false so the click is not consumed and the framework continues its default
        // handling.
        return false;
    }

    @Override
    public void onScreenSlidingCompleted()
    {
        // not use
    }

    @Override
    public void loadHeader()
    {
        this.createHeader(R.layout.screen_header_no_right_icon);
    }

    @Override
    public void setContentMenu()
    {
        // The home action returns to the previous content view, and the null check skips this when
        // the fragment is no longer attached.
        super.setHomeAction(new ActionBar.MenuCallBack()
        {

            @Override
            public void doAction()
            {
                RADialer activity = (RADialer) getActivity();
                if (activity != null)
                {
                    activity.switchToPreviousContentView();
                }
            }
        });
        mActionBar.setTitle(R.id.tv_primary_title);
        // The primary title uses the inherited mTitleId instead of a fixed string, unlike
        // CallRoutingScreen.
        mActionBar.setPrimaryTitle(mTitleId);
    }

    @Override
    protected int loadContentViewFromXml()
    {
        // This XML holds the entries for both modes, and loadContent removes the ones that do not
        // belong to mScreenMode.
        return R.xml.cellular_view;
    }

    @Override
    protected void onCreateContentView(PreferenceManager pref)
    {
    }

}
