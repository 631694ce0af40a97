/*
 * Builds and drives the quick-settings preference page: call routing, do-not-disturb, personal
 * mode, presence availability, location and note, the communicator-device switch, call handling
 * mode, extension assignment and video. onPageSelected is the main entry point. It takes the
 * latest CHM status from CasManager, has loadView bind preferences from the XML picked by server
 * type, then has reloadContent fill in the summaries and icons. Shared-preference, presence-engine
 * and CAS observer callbacks later refresh single entries, posting the work to the UI thread where
 * the code does so. Clicks either open sub-screens or show single-choice dialogs built by
 * createChooserDialog over InfoObject lists. The dialogs read mSelfPresence, which only
 * reloadPresenceView sets.
 */
package com.belneza.RADialer.ui.menuscreen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belneza.RADialer.DnDManager;
import com.belneza.RADialer.IconBar;
import com.belneza.RADialer.PresenceUIEngine;
import com.belneza.RADialer.R;
import com.belneza.RADialer.RADialer;
import com.belneza.RADialer.RegisterService;
import com.belneza.RADialer.cas.CasChmStatus;
import com.belneza.RADialer.cas.CasEaStatus;
import com.belneza.RADialer.cas.CasManager;
import com.belneza.RADialer.cas.CasObserverImpl;
import com.belneza.RADialer.dialog.DialogManager;
import com.belneza.RADialer.jni.ax.AxDevice;
import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.jni.ax.AxUtils;
import com.belneza.RADialer.jni.callcontrol.CcApi;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;
import com.belneza.RADialer.jni.peEngine.PeApi;
import com.belneza.RADialer.ui.PeUIBuddy;
import com.belneza.RADialer.ui.PresenceImage;
import com.belneza.RADialer.ui.mainscreen.AvailabilityStateScreen;
import com.belneza.RADialer.ui.mainscreen.CHMScreen;
import com.belneza.RADialer.ui.mainscreen.EAScreen;
import com.belneza.RADialer.ui.mainscreen.SettingsNetworkScreen;
import com.belneza.RADialer.ui.mainscreen.SettingsVideoScreen;
import com.belneza.RADialer.ui.menuscreen.CallRoutingScreen.CallRoutingCongifManager;
import com.belneza.RADialer.ui.preference.IconPreference;
import android.preference.SwitchPreference;
import com.belneza.RADialer.ui.slidingmenu.framework.ActionBar;
import com.belneza.RADialer.ui.slidingmenu.framework.RADialerSettingScreenAbstract;
import com.belneza.RADialer.ui.slidingmenu.framework.SlidingBaseActivity;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * One instance plays five listener roles: shared-preference listener, presence-engine observer,
 * attach callback, and click and change listener for its own preferences. loadView registers it on
 * each entry it binds.
 */
public class QuickSettingScreen extends RADialerSettingScreenAbstract implements SharedPreferences.OnSharedPreferenceChangeListener,
		PresenceUIEngine.PeUIEngineListener, RADialerSettingScreenAbstract.OnPreferenceAttachedListener,
		Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
	/**
	 * Upper bound, in bytes of the platform default encoding, on the custom location text.
	 * getLimitStringForCustomLocation trims typed input down to this size.
	 */
	private static final int MAX_LOCATION_BYTE = 127;
    public static final int PROMPT_FOR_CUSTOM_LOCATION_DIALOG = 1;
	public static QuickSettingScreen quick = null;
	private static String TAG = "QuickSettingScreen";
	private PreferenceCategory mCommunicatorCategory, mPeCategory,
			mVideoCategory, defaultCategory;
	/**
	 * ced is looked up by a key that depends on server type. cbPersonal is the personal-mode
	 * switch, and its changes go through onPreferenceChange.
	 */
	private SwitchPreference ced, cbPersonal;

	private PreferenceScreen mMainScreen;
	private IconPreference prefLocation;
	private IconPreference prefCallHandling;
	private IconPreference prefAvailability;
    private IconPreference prefExtension;

	private Preference prefStatus, prefConnection, prefCallRouting;
	private IconPreference prefDoNotDisturb;
	private Dialog mLocationDialog, mAvailabilityDialog, mStatusDialog;
	private ListView mMenuLV;
	private SharedPreferences mSharedPreferences;
	private PreferenceManager mPreferenceManager;
	private View mRightIcon;
	private IconPreference prefVideo;
	/**
	 * Each chooser list is rebuilt every time its dialog is created. Click listeners index into
	 * these lists by the clicked position, so list order must match what the adapter shows.
	 */
	private List<InfoObject> mStatusList = null;
	/**
	 * Set only in reloadPresenceView. The availability, location and note dialogs dereference it,
	 * so they depend on reloadPresenceView having run far enough to assign it.
	 */
	private PeUIBuddy mSelfPresence = null;
	/**
	 * Stays null when the service or its engines were missing at onCreate. The presence dialogs in
	 * onPreferenceClick are skipped in that case.
	 */
	private PresenceUIEngine mUIEngine = null;
	private List<InfoObject> mLocationList = null;
	private List<InfoObject> mDnDList = null;
	private boolean mIsBelnezaCommunicatorEnabled = false;
	/**
	 * Registered with CasManager in onResume and unregistered in onPause, so CAS callbacks arrive
	 * only while the page is resumed.
	 */
	private CasUpdateHandler casObserver = new CasUpdateHandler();
	/**
	 * Replaced on every page selection, either by CasManager's last status or by a fresh enabled
	 * default. CasUpdateHandler then mutates it in place before each refresh.
	 */
	private CasChmStatus chmStatus;

	public QuickSettingScreen(SlidingBaseActivity context) {
		super(QuickSettingScreen.class, context);
		// A retained fragment keeps this instance and its fields when the activity is recreated
		// for a configuration change.
		this.setRetainInstance(true);
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Each link in the chain may be null. Without the engine, presence dialogs and the
		// presence refresh stay inactive.
		if (RegisterService.getService() != null
				&& RegisterService.getService().getUIEngine() != null
				&& RegisterService.getService().getUIEngine().getPeUIEngine() != null) {
			mUIEngine = RegisterService.getService().getUIEngine()
					.getPeUIEngine();
			// Removed again in onDestroy, so the engine holds no reference to a destroyed screen.
			mUIEngine.addUIEngineObserver(this);
		}
		this.mPreferenceManager = this.getPreferenceManager();
		mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this.mContext);
        chmStatus = new CasChmStatus();
        chmStatus.setChmEnabled(true); // assume until we hear otherwise
	}

    /**
     * Looks up the call handling entry again on every call rather than trusting the cached field,
     * because the communicator category can be removed and re-added. If the context, preference
     * manager or entry is missing, it logs and returns without changing anything.
     */
    public void updateChmEnabled() {
        if (this.mContext == null) {
            AxLog.w("QuickSettingScreen.updateChmEnabled(): Failed. mContext=%s mPreferenceManager=%s\n", mContext,
                    mPreferenceManager);
            return;
        }

        if (this.mPreferenceManager == null) {
            AxLog.w("QuickSettingScreen.updateChmEnabled(): Failed. mContext=%s mPreferenceManager=%s\n", mContext,
                    mPreferenceManager);
            return;
        }

        prefCallHandling = (IconPreference) mPreferenceManager.findPreference(mContext.getString(R.string.call_handing_mode_key));
        if (prefCallHandling == null) {
            AxLog.w("QuickSettingScreen.updateChmEnabled(): Failed. CHM view not found.\n");
            return;
        }

        //  Update needs to be done on the Android UI thread.
        this.mContext.runOnUiThread(new Runnable() {
            public void run() {
                // chmStatus is read when the runnable executes, not when it is posted, so the last
                // status set before execution is what gets shown.
                prefCallHandling.setEnabled(chmStatus.isChmEnabled());
            }
        });
    }

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the unregister in onPause, so preference changes made while paused are not
		// processed here.
		mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
        // Listen for CAS updates (CHM and EA).
        CasManager c = CasManager.getInstance();
        c.registerObserver(casObserver);
	}

	@Override
	public void onPause() {
		super.onPause();
		mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        CasManager.getInstance().unregisterObserver(casObserver);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// After this, loadView's re-add condition fails until loadCommunicatorBelneza assigns the
		// category again.
		if (!configMgr.isServerCosmo()) {
            mCommunicatorCategory = null;
        }
		if (this.mUIEngine != null) {
			this.mUIEngine.removeUIEngineObserver(this);
		}
	}

	/**
	 * Called on every page selection. Re-adds the communicator category that
	 * loadCommunicatorBelneza removed, but only when the feature is enabled and "third_category"
	 * is not already on screen, so it is never added twice. The call routing, do-not-disturb,
	 * personal mode, connection and video entries are used without null checks. They must exist in
	 * the XML chosen by loadContentViewFromXml.
	 */
	private void loadView(boolean enabled) {
		// Re-adding requires a non-Cosmo server, the feature enabled, a previously found category,
		// and that category not already being on screen.
		if ((!configMgr.isServerCosmo()) && enabled && mCommunicatorCategory != null
				&& mPreferenceManager.findPreference("third_category") == null) {
			mPrefScreen.addPreference(mCommunicatorCategory);
		}
		// Fixed keys must exist in the loaded XML. mVideoCategory in particular is dereferenced
		// without a null check.
		mMainScreen = (PreferenceScreen) this.mPreferenceManager
				.findPreference("main_screen");
		this.mPeCategory = (PreferenceCategory) this.mPreferenceManager
				.findPreference("second_category");
		this.mVideoCategory = (PreferenceCategory) this.mPreferenceManager
				.findPreference("fourth_category");

		prefVideo = (IconPreference) this.mPreferenceManager
				.findPreference("video_setting_key");
        if (prefVideo != null) {
            prefVideo.setOnPreferenceClickListener(this);
            prefVideo.setIconId(R.drawable.ic_stat_icon_video);
        }

		// The whole video category is greyed out unless the server reports video support.
		mVideoCategory.setEnabled(configMgr.isServerAvailableForVideo());

        // On Cosmo, the extension and call handling entries are wired here, because
        // loadCommunicatorBelneza runs only for non-Cosmo servers.
        if (configMgr.isServerCosmo()) {
            prefExtension = (IconPreference) mPreferenceManager.findPreference(mContext.getString(R.string.extension_assignment_key));
            prefExtension.setOnPreferenceClickListener(this);
            prefCallHandling = (IconPreference) mPreferenceManager.findPreference(mContext.getString(R.string.call_handing_mode_key));
            if (prefCallHandling != null) {
                prefCallHandling.setOnPreferenceClickListener(this);
            }
        }
		prefCallRouting = (Preference) this.mPreferenceManager
				.findPreference(mContext.getString(R.string.call_routing_key));
		// The summary is recomputed on each page selection, so changes made on the network screen
		// show up after returning here.
		prefCallRouting.setSummary(getCallRoutingSummary());
		prefCallRouting.setOnPreferenceClickListener(this);

		prefDoNotDisturb = (IconPreference) this.mPreferenceManager
				.findPreference(mContext.getString(R.string.do_not_disturb_key));
		prefDoNotDisturb.setOnPreferenceClickListener(this);

		cbPersonal = (SwitchPreference) this.mPreferenceManager
				.findPreference(mContext
						.getString(R.string.personal_mode_key));
		cbPersonal.setOnPreferenceChangeListener(this);
		// A stored value of 1 checks the switch; any other value leaves it unchecked.
		boolean isCheck = (configMgr.getIntValue(
				configMgr.RAConfigGroupCallControl,
				configParams.RA_S_PRIVATE_MODE) == 1) ? true : false;
		cbPersonal.setChecked(isCheck);
		AxDevice axDevice = new AxDevice(mContext);
		// Personal mode cannot be toggled on a device without a SIM card.
		cbPersonal.setEnabled(axDevice.hasSimCard());

		prefConnection = (Preference) this.mPreferenceManager
				.findPreference(mContext
						.getString(R.string.connection_status_key));
		prefConnection.setOnPreferenceClickListener(this);

		// The same server-type choice of key is made in onSharedPreferenceChanged, so both places
		// must stay in step.
		String cedString = "";
		if (configMgr.isServerCosmo()) {
			cedString = mContext.getString(R.string.connect_controlled_device);
		} else {
			cedString = mContext
					.getString(R.string.communicator_enabled_device);
		}
		// The switch shows the stored flag, and it is enabled only while registered and still off.
		// For example, registered with flag 0 gives unchecked and enabled; flag 1 gives checked
		// and disabled. Once switched on, it cannot be switched off from this page.
		if (RADialer.isCEDSupported()) {
			ced = (SwitchPreference) this.mPreferenceManager
					.findPreference(cedString);
			boolean commEnabledDevice = (configMgr.getIntValue(
					configMgr.RAConfigGroupCommon,
					configParams.RA_I_RAMP_DEV_COMM_ENABLED_DEVICE) > 0L);
			ced.setChecked(commEnabledDevice);
			CcApi ccApi = CcApi.getInstance();
			boolean registered = (ccApi != null) && ccApi.isRegistered();
			ced.setEnabled(registered && !commEnabledDevice);
		}
		else {
			// Without CED support, the switch is removed from the first category so it does not
			// appear at all.
			defaultCategory = (PreferenceCategory) this.mPreferenceManager
					.findPreference("first_category");
			if (defaultCategory != null) {
				ced = (SwitchPreference) this.mPreferenceManager.findPreference(cedString);
				if(ced !=null)
					defaultCategory.removePreference(ced);
			}
		}
		// Note and availability entries are wired only for non-Cosmo servers. On Cosmo,
		// reloadPresenceView uses the call handling entry to show availability instead.
		if(!configMgr.isServerCosmo()) {

            prefStatus = (Preference) this.mPreferenceManager.findPreference(mContext.getString(R.string.presence_note_key));
            if (prefStatus != null) {
                prefStatus.setOnPreferenceClickListener(this);
            }

            prefAvailability = (IconPreference) this.mPreferenceManager.findPreference(mContext.getString(R.string.presence_availability_key));
            if (prefAvailability != null) {
                prefAvailability.setOnPreferenceClickListener(this);
            }
        }

		prefLocation = (IconPreference) this.mPreferenceManager
				.findPreference(mContext.getString(R.string.presence_location_key));
		if (prefLocation != null) {
            prefLocation.setOnPreferenceClickListener(this);
        }

        // Summaries are filled last, by reloadContent, so they see every preference reference
        // found above.
        if ((!configMgr.isServerCosmo())) {
            loadCommunicatorBelneza(enabled);
        }
		reloadContent();
	}

    /**
     * When enabled, the communicator category is enabled and its extension and call handling
     * clicks are wired. When disabled, the category is removed from the screen, but the reference
     * stays in mCommunicatorCategory so loadView can add it back later. onMobileAccessNotAllowed
     * also calls this with false.
     */
    private void loadCommunicatorBelneza(boolean enabled) {
        mCommunicatorCategory = (PreferenceCategory) mPreferenceManager
                .findPreference("third_category");

        if (mCommunicatorCategory != null) {
            if(enabled) {
                mCommunicatorCategory.setEnabled(true);

                prefExtension = (IconPreference) this.mPreferenceManager.findPreference(mContext.getString(R.string.extension_assignment_key));
                // The extension entry is used without a null check, so it must exist whenever
                // third_category does.
                prefExtension.setOnPreferenceClickListener(this);

                prefCallHandling = (IconPreference) this.mPreferenceManager.findPreference(mContext.getString(R.string.call_handing_mode_key));
                if(prefCallHandling != null) {
                    prefCallHandling.setOnPreferenceClickListener(this);
                }
            }
            else {
                mPrefScreen.removePreference(mCommunicatorCategory);
            }
        }
    }

	/**
	 * Builds a " / "-joined list of routes that are both allowed and enabled, in the order wifi,
	 * cellular data, then cell voice. The cell voice slot shows the reverse label instead when
	 * reverse is also allowed and enabled. For example, wifi on, data off, voice on and reverse
	 * off yields the wifi string, then " / ", then the cellular voice string. With no routes it
	 * returns an empty string.
	 */
	private String getCallRoutingSummary() {
		StringBuffer statusString = new StringBuffer();
		if (CallRoutingCongifManager.isWifiAllowed()
				&& CallRoutingCongifManager.isWifiCallEnabled()) {
			statusString.append(mContext.getString(R.string.wifi_cr));
		}

		if (CallRoutingCongifManager.isCellDataAllowed()
				&& CallRoutingCongifManager.isCellDataCallEnabled()) {
			if (statusString.length() > 0) {
				statusString.append(" / ");
			}
			statusString.append(mContext.getString(R.string.cellular_data_cr));
		}

		if (CallRoutingCongifManager.isCellVoiceAllowed()
				&& CallRoutingCongifManager.isCellVoiceCallEnabled()) {
			if (CallRoutingCongifManager.isReverselAllowed()
					&& CallRoutingCongifManager.isReverseEnabled()) {
				if (statusString.length() > 0) {
					statusString.append(" / ");
				}
				statusString.append(mContext.getString(R.string.reverse_cr));
			} else {
				if (statusString.length() > 0) {
					statusString.append(" / ");
				}
				statusString
						.append(mContext.getString(R.string.cellular_voice_cr));
			}
		}
		return statusString.toString();
	}

	private String getConnectionStatusSummary() {
		String summary = "";
		return summary;
	}

    /**
     * The do-not-disturb entry is enabled or disabled according to DnDManager's current status.
     */
    private void loadDnDStatus() {
        prefDoNotDisturb.setEnabled(DnDManager.getInstance(mContext).dnDStatus());
    }

	/**
	 * Only the CED key is handled; changes to any other key are ignored. The new value is written
	 * to config as 1 or 0 and then mirrored on the switch.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		boolean commEnabledDevice = false;
		String cedString = "";

		if (configMgr.isServerCosmo()) {
			cedString = mContext.getString(R.string.connect_controlled_device);
		} else {
			cedString = mContext
					.getString(R.string.communicator_enabled_device);
		}

        // The key is compared case-insensitively against the server-specific CED key.
        if (key.equalsIgnoreCase(cedString)) {
			commEnabledDevice = sharedPreferences.getBoolean(key, false);
			AxUtils.safeLog(
					8,
					1,
					"Settings.onPreferenceChange(): key= " + key
							+ " commEnabledDevice = " + commEnabledDevice
							+ "\n");
			configMgr.setIntValue(configMgr.RAConfigGroupCommon,
					configParams.RA_I_RAMP_DEV_COMM_ENABLED_DEVICE,
					commEnabledDevice ? 1L : 0L);
			if (RADialer.isCEDSupported()) {
				ced = (SwitchPreference) mPreferenceManager
						.findPreference(cedString);
				// The switch is looked up again here rather than using the field, so this works
				// even if loadView has not run. Because enabling requires the flag to be off,
				// turning it on immediately disables the switch.
				ced.setChecked(commEnabledDevice);
				CcApi ccApi = CcApi.getInstance();
				boolean registered = (ccApi != null) && ccApi.isRegistered();
				ced.setEnabled(registered && !commEnabledDevice);
			}
		}
	}

	/**
	 * Nothing happens on attach; all binding is done in loadView on page selection.
	 */
	public void onPreferenceAttached(PreferenceScreen root, int xmlId) {

	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		if (key.equals(mContext.getString(R.string.call_routing_key))) {
			SettingsNetworkScreen fragment = new SettingsNetworkScreen(
					R.string.title_screen_network, mContext);
			mContext.switchContentView(fragment, "SettingsNetwork", true, true);

		} else if (key.equals(mContext.getString(R.string.call_handing_mode_key))) {
            // The variable is typed as CHMScreen, so the Cosmo branch can assign
            // AvailabilityStateScreen only because it is a CHMScreen subtype. Both cases use the
            // same "chm" tag.
            CHMScreen fragment;
            if(configMgr.isServerCosmo()){
                fragment = new AvailabilityStateScreen(mContext, R.string.availability_state_title);
            } else  {
                fragment = new CHMScreen(mContext, R.string.call_handing_mode_title);
            }
            mContext.switchContentView(fragment, "chm", false, true,
                    false);
		} else if (key.equals(mContext.getString(R.string.extension_assignment_key))) {
            EAScreen fragment;
            fragment = new EAScreen(mContext, R.string.extension_assignment_title);
            mContext.switchContentView(fragment, "ea", false, true,
                    false);
        } else if (key.equals(mContext
				.getString(R.string.connection_status_key))) {
			NetworkStatusScreen nwScreen = new NetworkStatusScreen(mContext,
					R.string.Connection_status_title);
			mContext.switchContentView(nwScreen, "NetworkConnectionStaus",
					true, true);

		} else if (key.equals(mContext.getString(R.string.do_not_disturb_key))) {
            // Every presence and DnD dialog is gated on the engine existing. Without it, the click
            // does nothing except return true.
            if(this.mUIEngine != null) {
                Dialog dndDialog = createDnDDialog();
                dndDialog.show();
                DialogManager.getInstance().addDialog(dndDialog);
            }
		} else if (key.equals(mContext
				.getString(R.string.presence_availability_key))) {
            if(this.mUIEngine != null) {
                mAvailabilityDialog = createAvailabilityDialog();
                mAvailabilityDialog.show();
                DialogManager.getInstance().addDialog(mAvailabilityDialog);
            }
		} else if (key.equals(mContext
				.getString(R.string.presence_location_key))) {
            if(this.mUIEngine != null) {
                mLocationDialog = createLocationDialog();
                mLocationDialog.show();
                DialogManager.getInstance().addDialog(mLocationDialog);
            }
		} else if (key.equals(mContext.getString(R.string.presence_note_key))) {
            if(this.mUIEngine != null) {
                mStatusDialog = createStatusDialog();
                mStatusDialog.show();
                DialogManager.getInstance().addDialog(mStatusDialog);
            }
		} else if (key.equals("video_setting_key")) {
			SettingsVideoScreen fragment = new SettingsVideoScreen(
					R.string.title_screen_video, mContext);
			mContext.switchContentView(fragment, "SettingsVideo", true, true);
		}
		return true;
	}

	/**
	 * Lists every mode from 0 to 6 in order, so list position equals mode number. Entry 0 uses the
	 * icon for imstatusSetting(0) and the rest use imstatusSetting(3). The current mode becomes
	 * the checked row, and a mode outside 0..6 leaves no row checked (-1).
	 */
	private Dialog createDnDDialog() {
		DnDManager dnDMgr = DnDManager.getInstance(this.mContext);
		mDnDList = new ArrayList<QuickSettingScreen.InfoObject>();
		int curDnDMode = dnDMgr.getCurrentMode();
		int checkedItem = -1;
		int i = 0;
		for (int j = 0; j < 7; j++) {

            if(j == 0) {
                mDnDList.add(new InfoObject(j, PresenceImage.imstatusSetting(0), dnDMgr.dndString(j)));
            }
            else {
                mDnDList.add(new InfoObject(j, PresenceImage.imstatusSetting(3), dnDMgr.dndString(j)));
            }

			if (j == curDnDMode) {
                checkedItem = i;
            }
			i++;
		}

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
                DnDManager dndMgr = DnDManager.getInstance(mContext);
				// which is the clicked row index, which equals the DnD mode because the list holds
				// all modes in order. The summary is refreshed before the dialog closes.
				dndMgr.startAlarm(which);
				reloadDnDListView();
				dialog.dismiss();
			}
		};

		return createChooserDialog(
				configMgr.isServerCosmo() ? R.string.title_do_not_ring_mobility
						: R.string.title_dnd, mDnDList, checkedItem, listener);
	}

	/**
	 * Creates a dialog for changing the presence status.
	 **/
	private Dialog createAvailabilityDialog() {
		// Offers states 0 to 7 whose bit is set in the engine's state mask. i counts only the
		// included states, so checkedItem indexes the filtered list. For example, with mask bits
		// 0, 2 and 5 the list is [0, 2, 5], and a current state of 5 gives checkedItem 2.
		mStatusList = new ArrayList<QuickSettingScreen.InfoObject>();
		PeApi peApi = RegisterService.getService().getPeApi();
		int mask;
        boolean currState_isOnline;

		mask = peApi.PeApiGetServices().getMaskIMState();

		int currState = this.mSelfPresence.getImState();
        int currActivity = this.mSelfPresence.getActivity();
        // When the state and activity mark the user as online, certain state and activity pairs
        // listed below can override the checked row.
        currState_isOnline = (currState == 1 && currActivity != -1 && currActivity != -2);
		int i = 0;
		int checkedItem = -1;
		for (int j = 0; j < 8; j++) {
			if ((mask & PeApi.PE_ENUM_MASK(j)) != 0) {
				mStatusList.add(getStatusObject(j));
				if (j == currState) {
					checkedItem = i;
                }

                if(currState_isOnline) {
                    if ((j == 2 && currActivity == 2) || (j == 10 && currActivity == 0) || (j == 11 && currActivity == 3) ) {
                        checkedItem = i;
                    }
                }
				i++;
			}
		}
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The chosen state id is applied first, then DnD follows it: id 3 ("Always") turns
				// DnD on permanently, and any other id turns DnD off. Every pick therefore changes
				// the DnD state as well.
				QuickSettingScreen.this.mUIEngine
						.applyNewState(mStatusList.get(which).id);

				switch (mStatusList.get(which).id) {
				case 3:/* Always */
					DnDManager dndMgr = DnDManager
							.getInstance(QuickSettingScreen.this.mContext);
					dndMgr.turnOnDndAlways();
					reloadDnDListView();
					AxUtils.axLog(
							8,
							11,
							"DonotDisturb is selected (enable with mode = Always)\n");
					break;
				default:
					dndMgr = DnDManager
							.getInstance(QuickSettingScreen.this.mContext);
					dndMgr.turnOffDnD();
					reloadDnDListView();
					AxUtils.axLog(
							8,
							11,
							"User choses other Availability. Turn off DonotDisturb if it is running\n");
					break;
				}
				dialog.dismiss();
			}
		};
		return createChooserDialog(R.string.prompt_for_status_dialog_title,
				mStatusList, checkedItem, listener);

	}

	/**
	 * A single-choice dialog over the given list, rendered through SLChooserDialogAdapter. Cancel
	 * has a null listener and only dismisses. A checkedItem of -1 preselects nothing.
	 */
	private Dialog createChooserDialog(int titleId, List<InfoObject> list,
			int checkedItem, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext)
				.setIcon(R.drawable.alert_dialog_icon).setTitle(titleId);
		builder.setNegativeButton(R.string.alert_dialog_cancel, null);
		SLChooserDialogAdapter adapter = new SLChooserDialogAdapter(list);
		builder.setSingleChoiceItems(adapter, checkedItem, listener);
		return builder.create();
	}

	private InfoObject getStatusObject(int status) {
		return new InfoObject(status, PresenceImage.imstatusSetting(status),
				PresenceImage.imstatusString(status));
	}

	/**
	 * Creates a dialog for changing the presence location.
	 **/
	private Dialog createLocationDialog() {
		// Offers locations 0 to 4 whose mask bit is set, always skipping 3. If the current
		// location is 3 or not in the list, no row is checked.
		mLocationList = new ArrayList<QuickSettingScreen.InfoObject>();
		PeApi peApi = RegisterService.getService().getPeApi();
		int mask = peApi.PeApiGetServices().getMaskLocation();
		int currLocation = mSelfPresence.getLocation();

		int i = 0;
		int checkedItem = -1;
		for (int j = 0; j < 5; j++) {
			if ((mask & PeApi.PE_ENUM_MASK(j)) != 0 && j != 3) {
				if (j != 3)
					mLocationList.add(getLocationObject(j));

				if (j == currLocation)
					checkedItem = i;
				i++;
			}
		}
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Id 3, described inline as "other", would go to the free-text prompt. Every other
				// id is applied with no custom text.
				int location = mLocationList.get(which).id;
				if (location == 3)/* other */
					showCustomLocation();
				else
					mUIEngine.applyNewLocation(location, null);
				dialog.dismiss();
			}

		};
		return createChooserDialog(R.string.prompt_for_location_dialog_title,
				mLocationList, checkedItem, listener);

	}

	private InfoObject getLocationObject(int location) {
		return new InfoObject(location, PresenceImage.location(location),
				PresenceImage.locationString(location));
	}

	private void showCustomLocation() {
		Dialog dialog = createPromptForCustomLocationDialog();
		dialog.show();
	}

	/**
	 * Builds the custom-location prompt. The text field is limited by a watcher, prefilled with
	 * the current custom location, and applied as location 3 on Update. Unlike the chooser
	 * dialogs, this dialog registers itself with DialogManager at creation.
	 */
	private Dialog createPromptForCustomLocationDialog() {
		LayoutInflater factory = (LayoutInflater) this.mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = factory.inflate(
				R.layout.prompt_for_custom_location_dialog, null);
		final EditText locationTextView = (EditText) view
				.findViewById(R.id.location_text);

		locationTextView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String inputString = s.toString();
                String newString = QuickSettingScreen.this.getLimitStringForCustomLocation(inputString);
				if (newString != null) {
					locationTextView.setText(newString);
					locationTextView.setSelection(newString.length());
                    Toast.makeText(QuickSettingScreen.this.mContext, QuickSettingScreen.this.mContext.getString(R.string.many_special_characters), Toast.LENGTH_SHORT).show();

				}
			}

		});

		// The prefill happens after the watcher is attached, so a stored value over the limit is
		// trimmed, with the toast shown, as soon as the dialog is built.
		locationTextView.setText(mSelfPresence.getCustomLocation());
		AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext)
				.setIcon(R.drawable.alert_dialog_icon).setView(view)
				.setTitle(R.string.prompt_for_custom_location_dialog_title);
		builder.setPositiveButton(R.string.alert_dialog_update,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						String locationText = locationTextView.getText()
								.toString();
						// 3 is the same "other" id the location chooser treats as a custom
						// location.
						mUIEngine.applyNewLocation(3, locationText);
					}
				});
		builder.setNegativeButton(R.string.alert_dialog_cancel, null);
		Dialog diag = builder.create();
		DialogManager.getInstance().addDialog(diag);
		return diag;
	}

	/**
	 * Returns null when the text already fits, which tells the caller to change nothing. Otherwise
	 * it drops one char at a time from the end and re-encodes until the text fits in 127 bytes.
	 * For example, 130 one-byte chars lose 3 chars and return 127. With multi-byte chars, each
	 * drop can remove several bytes.
	 */
	private String getLimitStringForCustomLocation(String inputString) {
		final int byteLen = inputString.getBytes().length;

		if (byteLen > MAX_LOCATION_BYTE) {
			int strLen = inputString.length();
			int appendLen = byteLen;
			StringBuffer sb = new StringBuffer();
			sb.append(inputString);
			inputString = sb.toString();
			// Drop trailing characters until the encoded length fits.
			do {
				strLen--;
				sb.deleteCharAt(strLen);
				inputString = sb.toString();
				appendLen = inputString.getBytes().length;
			} while (appendLen > MAX_LOCATION_BYTE);
			return inputString;
		} else {
			return null;
		}
	}

	private Dialog createStatusDialog() {
		LayoutInflater factory = (LayoutInflater) this.mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = factory.inflate(
				R.layout.prompt_for_status_message_dialog, null);
		final EditText statusMessageText = (EditText) view
				.findViewById(R.id.status_message_text);
		// The current note is trimmed before display, and getNote must not return null.
		statusMessageText.setText(mSelfPresence.getNote().trim());
		AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext)
				.setIcon(R.drawable.alert_dialog_icon).setView(view)
				.setTitle(R.string.prompt_for_status_message_dialog_title);
		builder.setPositiveButton(R.string.alert_dialog_update,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						String noteText = statusMessageText.getText()
								.toString();
						// An empty field clears the note by passing null. Text made only of spaces
						// is not trimmed here, so it is sent as is.
						mUIEngine
								.applyNewStatus(noteText.isEmpty() ? null : noteText);
					}
				});
		builder.setNegativeButton(R.string.alert_dialog_cancel, null);
		return builder.create();
	}

	@Override
	public void loadHeader() {
		createHeader(R.layout.screen_header_one_right_icon);
	}

    @Override
    public void setContentMenu() {
        // The home action goes back only when the arguments carry KeyPad set to true. Missing
        // arguments, or a missing KeyPad flag, lead to onClickHome.
        super.setHomeAction(new ActionBar.MenuCallBack() {
            @Override
            public void doAction() {
                if (getArguments() != null) {
                    boolean isKeypadParentPage = getArguments().getBoolean("KeyPad", false);
                    if (isKeypadParentPage) {
                        backToPreviousScreen();
                    } else {
                        onClickHome();
                    }
                } else {
                    onClickHome();
                }
            }
        });

		mActionBar.setMenuImageViewCallBack(R.id.img_right_icon, R.drawable.ic_action_overflow,
				new ActionBar.MenuCallBack() {
					@Override
					public void doAction() {
						showOptionsMenu();
					}
				});

		mRightIcon = mActionBar.getView().findViewById(R.id.img_right_icon);
		setOptionsIcon();

		mActionBar.setTitle(R.id.tv_primary_title);
		mActionBar.setPrimaryTitle(R.string.common_setting_title);
	}

	/**
	 * The overflow icon is visible only when presence is enabled both in config and on the server,
	 * the engine exists, and the user is not logged in. The only menu item handled is log in.
	 */
	private void setOptionsIcon() {
		if (mRightIcon == null)
			return;
        boolean isServerEnableForPresence = (int)configMgr.getIntValue(configMgr.RAConfigGroupPeEngine, configParams.RA_I_PE_ENABLE_USRE_PRESENCE) == 1;
        boolean isEnableForPresence = (int)configMgr.getIntValue(configMgr.RAConfigGroupPeEngine, configParams.RA_I_PE_ENABLED) == 1;
		if(isEnableForPresence && isServerEnableForPresence && mUIEngine != null && !mUIEngine.isLoggedIn())
		    mRightIcon.setVisibility(View.VISIBLE);
        else
            mRightIcon.setVisibility(View.GONE);
	}

	private void showOptionsMenu() {
		mMenuLV = createPopupMenu(getResources().getStringArray(
				R.array.menuBuddies_offline_common_settings));
		setMenuListener();
		showPopupMenu(mMenuLV, mRightIcon.getMeasuredHeight()
				+ mNotificationBarHeight, false);
	}

	/**
	 * A clicked row is matched by comparing its text with the first array entry, which triggers
	 * logIn. Any other row just closes the popup. This relies on each row being a LinearLayout
	 * whose first child is a TextView.
	 */
	private void setMenuListener() {
		String loginMenuStr = getResources().getStringArray(
				R.array.menuBuddies_offline_common_settings)[0];

		mMenuLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String selectedMenuStr = ((TextView) ((LinearLayout) view)
						.getChildAt(0)).getText().toString();

				mPopup.dismiss();
				if (selectedMenuStr.equals(loginMenuStr)) {
					mUIEngine.logIn();
				}
			}
		});
	}

	@Override
	protected int loadContentViewFromXml() {
		return configMgr.isServerCosmo() ? R.xml.new_quitck_setting_preference
				: R.xml.quick_setting_view_preference;
	}

	@Override
	protected void onCreateContentView(PreferenceManager pref) {
	}

	@Override
	public void onPeDataChangedListener(int type, Object data) {
		// Only data type 3 triggers a refresh; all other types are ignored.
		if (type == 3) {
			reloadContent();
		}
	}

	/**
	 * Open presence dialogs are closed first so that they cannot apply choices against a state
	 * that has changed. The category is removed only when disabling with the remove flag set;
	 * otherwise it is added. The enabled flag is then applied on the UI thread.
	 */
	private void enablePresenceView(final boolean isEnable,
			boolean isRemovePreference) {
		if (mAvailabilityDialog != null && mAvailabilityDialog.isShowing())
			mAvailabilityDialog.dismiss();

		if (mLocationDialog != null && mLocationDialog.isShowing())
			mLocationDialog.dismiss();

		if (mStatusDialog != null && mStatusDialog.isShowing()) {
			mStatusDialog.dismiss();
		}
		// Returns before touching the category if loadView has not found both preferences yet.
		// Open dialogs are still closed.
		if (mPeCategory == null || mMainScreen == null)
			return;
		if (!isEnable && isRemovePreference) {
			mMainScreen.removePreference(mPeCategory);
		} else {
			mMainScreen.addPreference(mPeCategory);
		}
		//  Update needs to be done on the Android UI thread.
		this.mContext.runOnUiThread(new Runnable() {
			public void run() {
				mPeCategory.setEnabled(isEnable);
			}
		});
	}

	/**
	 * Refreshes the presence entries first, then the DnD summary and icon, then whether the DnD
	 * entry is enabled.
	 */
	private void reloadContent() {
		reloadPresenceView();
		reloadDnDListView();
        loadDnDStatus();
	}

	/**
	 * The guard requires, for non-Cosmo, the availability, location and note entries plus the
	 * engine; for Cosmo, the location and call handling entries plus the engine. If these are not
	 * met, nothing is refreshed.
	 */
	private void reloadPresenceView() {
		// check conditions
		if (!(((!configMgr.isServerCosmo())
				&& prefAvailability != null && prefLocation != null && prefStatus != null && mUIEngine != null) || (configMgr
				.isServerCosmo() && (prefLocation != null && prefCallHandling != null && mUIEngine != null))))
			return;

		// A disable level above -1 removes the presence category from the screen entirely rather
		// than just greying it out.
		boolean isPresenceDisabled = mUIEngine.getPresenceDisableLevel() > -1;

		if (isPresenceDisabled) {
			enablePresenceView(false, true);

		} else {
			// On Cosmo, a CHM mode of 0 counts as logged out whatever the engine reports.
			boolean isLoggedIn = (configMgr.isServerCosmo() && chmStatus
					.getChmMode() == 0) ? false : mUIEngine.isLoggedIn();
			enablePresenceView(isLoggedIn && !mUIEngine.isPausePeUIEngine(),
					false);

			mSelfPresence = mUIEngine.getSelfPresence();

			int activity = mSelfPresence.getActivity();
			int imstate = mSelfPresence.getImState();
            if(!configMgr.isServerCosmo()){
                // Activity values -1 and -2 fall back to the IM state for both the summary and the
                // icon.
                if (activity != -1 && activity != -2) {
                    prefAvailability
                            .setSummary(mContext.getString(PeApi
                                    .activityToStringId(activity)));
                    prefAvailability
                            .setIconId(PresenceImage.imStatusSetting(activity));
                } else {
                    prefAvailability
                            .setSummary(mContext.getString(PeApi
                                    .stateToStringId(imstate)));
                    prefAvailability
                            .setIconId(PresenceImage.imstatusSetting(imstate));
                }
            } else{
				// Cosmo shows availability on the call handling entry: the CHM mode when logged
				// in, otherwise 0, mapped through AvailabilityInfo.
				int mode = -1;
				if (isLoggedIn)
					mode = chmStatus.getChmMode();
				else
					mode = 0;

				AvailabilityStateScreen.AvailabilityInfo asInfo = AvailabilityStateScreen.AvailabilityInfo
						.getAvailabilityInfo(mode);

				IconBar.refreshDnD();

				prefCallHandling.setTitle(R.string.availability_state_title);
				prefCallHandling.setIconId(asInfo.squareImageId);
				prefCallHandling.setSummary(asInfo
						.getDescriptionText(mContext));
				updateChmEnabled();
			}

			// When logged in, location 3 shows the custom text and any other location shows its
			// localized name. When logged out, the summaries and the location icon are cleared.
			if (isLoggedIn) {
				if (mSelfPresence.getLocation() == 3) {
					prefLocation.setSummary(mSelfPresence
							.getCustomLocation());
					prefLocation.setIconId(mSelfPresence
							.dedicatedLocImage());
				} else {
					prefLocation
							.setSummary(mContext.getString(PeApi
									.locationToStringId(mSelfPresence
											.getLocation())));
					prefLocation.setIconId(mSelfPresence
							.dedicatedLocImage());
				}

                if(!configMgr.isServerCosmo()){
                    prefStatus.setSummary(mSelfPresence.getNote());
                }
			} else {
				prefLocation.setSummary("");
				prefLocation.clearIcon();
                if(!configMgr.isServerCosmo()){
                    prefStatus.setSummary("");
                }
			}
		}
	}

	private void reloadDnDListView() {
		DnDManager dnDMgr = DnDManager.getInstance(this.mContext);
		int mode = dnDMgr.getCurrentMode();
		// Mode 0 gets the "off" icon and every other mode gets the "on" icon.
		prefDoNotDisturb.setSummary(dnDMgr.dndString(mode));
		if (mode == 0) {
            prefDoNotDisturb.setIconId(R.drawable.actionbar_do_not_ring_off);
        } else {
            prefDoNotDisturb.setIconId(R.drawable.actionbar_do_not_ring_on);
        }
	}

	@Override
	public void onPresenceStateChanged(int state) {
		// The overflow icon is refreshed as well, because its visibility depends on the login
		// state.
		this.reloadContent();
		this.setOptionsIcon();
	}

	@Override
	public void onPresenceStatePaused(boolean isPause) {
		// A pause greys out the presence category without removing it, and resuming enables it
		// again.
		enablePresenceView(!isPause, false);
		loadDnDStatus();
	}

	@Override
	public void onScreenSlidingCompleted() {
	}

	@Override
	public void onPageSelected() {
		super.onPageSelected();
        CasManager c = CasManager.getInstance();
        chmStatus = c.getLastChmStatus();
        if (chmStatus == null) {
            // No ChmValue received yet.  Pretend we have one, so that we can
            // show the CHM view until we hear otherwise.
            chmStatus = new CasChmStatus();
            chmStatus.setChmEnabled(true);
        }
		mIsBelnezaCommunicatorEnabled = RADialer
				.isBelnezaCommunicatorEnabled();
        loadView(mIsBelnezaCommunicatorEnabled);
        if (mIsBelnezaCommunicatorEnabled) {
            // With the communicator enabled, the CHM entry is redrawn and the cached EA status is
            // applied. CasManager is then asked to refresh, subject to the 2000 age threshold
            // passed.
            updateChm();

            // Also query for an update of CHM and EA.
            CasEaStatus ea = c.getLastEaStatus();
            if (ea != null)
                updateEa(ea.getPrimaryNumber(), ea.getUseExternalAssignment(), ea.getEaValues());
            c.updateStatusIfOlderThan(2000L, false);
        }
	}

	/**
	 * Posts through getActivity() and repeats the null checks inside the runnable, because the
	 * fragment may have lost its views by then. Cosmo hands off to reloadPresenceView, and other
	 * servers map the mode to a CHMScreen.CHM_INFO entry.
	 */
	private void updateChm() {
		//  Update needs to be done on the Android UI thread.
		this.getActivity().runOnUiThread(new Runnable() {
			public void run() {

                if (mContext == null) {
                    AxLog.w("QuickSettingScreen.updateChm(): Failed. mContext=%s mPreferenceManager=%s\n",
                            mContext, mPreferenceManager);
                    return;
                }

                if (mPreferenceManager == null) {
                    AxLog.w("QuickSettingScreen.updateChm(): Failed. mContext=%s mPreferenceManager=%s\n",
                            mContext, mPreferenceManager);
                    return;
                }

                prefCallHandling = (IconPreference) mPreferenceManager.findPreference(mContext.getString(R.string.call_handing_mode_key));
                if (prefCallHandling == null) {
                    AxLog.w("QuickSettingScreen.updateChm(): Failed. CHM view not found. chmMode=%d\n", chmStatus.getChmMode());
                    return;
                }


				if(configMgr.isServerCosmo()){
					reloadPresenceView();
				}else{

                int mode = chmStatus.getChmMode();
                // Values of 0 or below, and values at or beyond the table length, show entry 0.
                // For example, a mode equal to CHM_INFO.length falls back to entry 0.
                if (mode <= 0 || mode >= CHMScreen.CHM_INFO.length) {
                    AxLog.w("QuickSettingScreen.updateChm(): Unexpected CHM mode value, forcing it to 0. mode=%d\n", mode);
                    mode = 0;
                }


                CHMScreen.ChmInfo chmInfo = CHMScreen.CHM_INFO[mode];
                    prefCallHandling.setTitle(R.string.call_handing_mode_title);
                    prefCallHandling.setIconId(chmInfo.imageId);
                    prefCallHandling.setSummary(mContext.getString(chmInfo.descriptionId));
				}
			}
		});
	}

	/**
	 * Follows the same pattern as updateChmEnabled for the extension entry: look it up fresh, then
	 * apply the flag on the UI thread.
	 */
	public void updateEaEnabled(final boolean enabled) {

		if (this.mContext == null) {
			AxLog.w("QuickSettingScreen.updateEaEnabled(): Failed. mContext=%s mPreferenceManager=%s\n", mContext,
					mPreferenceManager);
			return;
		}

		if (this.mPreferenceManager == null) {
			AxLog.w("QuickSettingScreen.updateEaEnabled(): Failed. mContext=%s mPreferenceManager=%s\n", mContext,
					mPreferenceManager);
			return;
		}

        prefExtension = (IconPreference) mPreferenceManager.findPreference(mContext.getString(R.string.extension_assignment_key));
        if (prefExtension == null) {
            AxLog.w("QuickSettingScreen.updateEaEnabled(): Failed. EA view not found.\n");
            return;
        }

        // Update needs to be done on the Android UI thread.
        this.mContext.runOnUiThread(new Runnable() {
            public void run() {
                prefExtension.setEnabled(enabled);
            }
        });

	}

	/**
	 * Without external assignment, the summary shows the primary number with the primary icon.
	 * Otherwise it shows the "number" value of the first table in eaValues with the mobile icon.
	 */
	private void updateEa(final String primaryNumber, final boolean useExternalAssignment, final Vector eaValues) {
		//  Update needs to be done on the Android UI thread.
		this.getActivity().runOnUiThread(new Runnable() {
			public void run() {

				if (mContext == null) {
					AxLog.w("QuickSettingScreen.updateEaEnabled(): Failed. mContext=%s mPreferenceManager=%s\n",
							mContext, mPreferenceManager);
					return;
				}

				if (mPreferenceManager == null) {
					AxLog.w("QuickSettingScreen.updateEaEnabled(): Failed. mContext=%s mPreferenceManager=%s\n",
							mContext, mPreferenceManager);
					return;
				}

				prefExtension = (IconPreference) mPreferenceManager.findPreference(mContext.getString(R.string.extension_assignment_key));
				if (prefExtension == null) {
					AxLog.w("QuickSettingScreen.updateEaEnabled(): Failed. EA view not found.\n");
					return;
				}

				String summary = "";
				int img_id = 0;

				// No EA - use primary number setting instead
				if (!useExternalAssignment) {
					summary = primaryNumber;
					img_id = R.drawable.ea_primary_icon;
				} else {
					// When useExternalAssignment is true, eaValues must hold at least one
					// Hashtable.
					Hashtable ea = (Hashtable) eaValues.elementAt(0); // only interested in first element
					summary = (String) ea.get("number");
					img_id = R.drawable.ea_mobile_icon;
				}
				prefExtension.setIconId(img_id);
				prefExtension.setSummary(summary);
			}
		});
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		if (key.equals(mContext.getString(R.string.personal_mode_key))) {
			AxLog.d("QuickSettingScreen.onPreferenceChange() PERSONAL_MODE \n");
            int newPrivateMode = RADialer.changeDialMode(mContext);
            IconBar.setPersonalMode(newPrivateMode == 1);
		}
		return true;
	}

	/**
	 * A chooser row: id is the value acted on when the row is clicked (a state, location or DnD
	 * mode), icon is a drawable resource, and name is the label shown.
	 */
	private static final class InfoObject {
		public int id;
		public int icon;
		public String name;

		public InfoObject(int id, int icon, String name) {
			this.id = id;
			this.icon = icon;
			this.name = name;
		}
	}

	/**
	 * Reuses convertView only when it carries a ViewHolder tag; otherwise it inflates a new row.
	 * getItemId is always 0, so rows are identified by position.
	 */
	private final class SLChooserDialogAdapter extends BaseAdapter {
		private List<InfoObject> mData;

		public SLChooserDialogAdapter(List<InfoObject> data) {
			super();
			mData = data;
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			if (position < 0 || position >= mData.size())
				return null;
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			// An untagged recycled view did not come from newView and would break the cast in
			// bindView, so a fresh view is inflated instead.
			if (convertView == null
					|| convertView.getTag() == null) {
				v = newView(mContext, parent);
			} else {
				v = convertView;
			}
			bindView(v, mContext, position);
			return v;
		}

		public View newView(Context context, ViewGroup parent) {

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(
					R.layout.status_chooser_dialog_list_item, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.statusIcon = (ImageView) view
					.findViewById(R.id.status_icon_view);
			holder.statusDisplayName = (TextView) view
					.findViewById(R.id.status_display_name);
			view.setTag(holder);
			return view;
		}

		public void bindView(View itemView, Context context, int position) {
			ViewHolder holder = (ViewHolder) itemView.getTag();
			InfoObject data = mData.get(position);

			holder.statusDisplayName.setText(data.name);
			holder.statusIcon.setBackgroundResource(data.icon);
		}

		private final class ViewHolder {
			TextView statusDisplayName;
			ImageView statusIcon;
		}
	}

	/**
	 * CAS callbacks update the shared chmStatus and then redraw through updateChm or
	 * updateChmEnabled. EA callbacks go straight to updateEa. The allow-external-assignment change
	 * does nothing.
	 */
	private class CasUpdateHandler extends CasObserverImpl {

		public void onCasError(String error, Exception e) {
            // On Cosmo, an error greys out the presence category and refreshes whether DnD is
            // enabled. Other servers instead force the CHM mode to 0 and redraw it.
            if(configMgr.isServerCosmo()){
                mContext.runOnUiThread(new Runnable() {
                    public void run() {
                        enablePresenceView(false, false);
                        loadDnDStatus();
                    }
                });
            } else {
                chmStatus.setChmMode(0);
                updateChm();
            }
		}

		public void onChmChanged(int newChm) {
            chmStatus.setChmMode(newChm);
			updateChm();
		}

		public void onChmEnabledChanged(boolean newValue) {
			chmStatus.setChmEnabled(newValue);
			updateChmEnabled();
		}

		public void onSetChmCompletedSuccessfully(int newValue) {
            chmStatus.setChmMode(newValue);
            updateChm();
		}

		public void onAllowExternalAssignmentChanged(boolean allowExtAssign) {
		}

		public void onEaChanged(String primaryNumber, boolean useEa, Vector eaValues) {
			updateEa(primaryNumber, useEa, eaValues);
		}

		public void onSetEaCompletedSuccessfully(String primaryNumber, boolean useEa, Vector eaValues) {
			updateEa(primaryNumber, useEa, eaValues);
		}

		public void onMobileAccessNotAllowed() {
            if(!configMgr.isServerCosmo()) {
                mContext.runOnUiThread(new Runnable() {
                    public void run() {
                        // Removes the communicator category. loadView can add it back on a later
                        // page selection if the feature is still enabled.
                        loadCommunicatorBelneza(false);
                    }
                });
            }
		}
	}

}
