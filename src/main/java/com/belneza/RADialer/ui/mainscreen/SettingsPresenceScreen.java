/*
 * Presence and chat settings that read from and write to the presence engine's config group
 * through getPeConfig and setPeConfig. onCreateContentView loads each preference from the config
 * and registers this screen as the listener. onPreferenceChange then writes changes back and turns
 * sign-in on or off. A password entry starts a RAMPRequestTask, kept in the static m_requestTask.
 * onResume reattaches that task and reshows its progress or failure dialog; onPause detaches it
 * and removes both dialogs. Login events from PresenceUIEngine, registered in onCreate and removed
 * in onDestroy, refresh the sign-in entry's summary.
 */
package com.belneza.RADialer.ui.mainscreen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.belneza.RADialer.CleanIMHistoryManager;
import com.belneza.RADialer.PresencePasswordUpdateRequest;
import com.belneza.RADialer.PresenceUIEngine;
import com.belneza.RADialer.R;
import com.belneza.RADialer.RAMPRequestTask;
import com.belneza.RADialer.RAMRRequest;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;
import com.belneza.RADialer.ui.DialogFragmentWrapper;
import com.belneza.RADialer.ui.PresenceLogInDialog;
import com.belneza.RADialer.ui.slidingmenu.framework.RADialerSettingScreenAbstract;
import com.belneza.RADialer.ui.slidingmenu.framework.SlidingBaseActivity;

/**
 * Presence and chat settings. The values live in the presence engine's config; the preferences
 * only show them. Sign-in and password changes run as a presence password update request.
 */
public class SettingsPresenceScreen extends RADialerSettingScreenAbstract implements
		Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener,
		PresenceUIEngine.PeLoginListener, DialogFragmentWrapper.OnCreateDialogFragmentListener {

	/** The dialog ids RAMPRequestTask shows for a presence password update. */
	private static final int DIALOG_PROGRESS = 0;
	/**
	 * Only ids 0 and 2 are handled in onCreateDialog.
	 */
	private static final int DIALOG_FAILED_UPDATE_PRESENCE_PASSWORD = 2;

	/**
	 * Keys of the preferences in R.layout.settings_presence; the lookups and the branches of
	 * onPreferenceChange depend on them.
	 */
	private static final String KEY_PRESENCE_ENABLED = "presence_enabled";
	private static final String KEY_PRESENCE_LOGIN = "presence_login";
	private static final String KEY_PRESENCE_PASSWORD = "presence_password";
	private static final String KEY_IM_NOTIFICATIONS = "im_notifications_enabled";
	private static final String KEY_IM_SHOW_PREVIEW = "im_show_preview";
	private static final String KEY_IM_HISTORY = "im_history";

	/**
	 * The running or last request started from this screen, or from a login dialog opened on a
	 * fragment. Static so that it outlives the screen; onResume attaches it again.
	 */
	public static RAMPRequestTask m_requestTask;

	private PresenceUIEngine mPeUIEngine;

	public SettingsPresenceScreen(int titleRes, SlidingBaseActivity context) {
		super(SettingsPresenceScreen.class, titleRes, context);
		setRetainInstance(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The observer added here must be removed in onDestroy; otherwise the engine keeps calling
		// onLoginEvent on a destroyed screen.
		mPeUIEngine = PresenceUIEngine.getInstance();
		mPeUIEngine.addLoginObserver(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mPeUIEngine.removeLoginObserver(this);
	}

	@Override
	public void loadHeader() {
		createHeader(R.layout.screen_header_no_right_icon);
	}

	@Override
	public void setContentMenu() {
		super.setContentMenu();
		mActionBar.setTitle(R.id.tv_primary_title);
	}

	@Override
	protected int loadContentViewFromXml() {
		return R.layout.settings_presence;
	}

	@Override
	protected void onCreateContentView(PreferenceManager pref) {
		// An unset value reads -1: presence counts as off, notifications and preview as on.
		CheckBoxPreference enabled = (CheckBoxPreference) pref.findPreference(KEY_PRESENCE_ENABLED);
		enabled.setChecked(getPeConfig(configParams.RA_I_PE_ENABLED) > 0);
		enabled.setOnPreferenceChangeListener(this);

		CheckBoxPreference notifications = (CheckBoxPreference) pref.findPreference(KEY_IM_NOTIFICATIONS);
		notifications.setChecked(getPeConfig(configParams.RA_I_IM_NOTIFICATION_ENABLED) != 0);
		notifications.setOnPreferenceChangeListener(this);

		CheckBoxPreference preview = (CheckBoxPreference) pref.findPreference(KEY_IM_SHOW_PREVIEW);
		preview.setChecked(getPeConfig(configParams.RA_I_IM_SHOW_PREVIEW) != 0);
		preview.setOnPreferenceChangeListener(this);

		// -1 keeps everything, like 6.
		int history = getPeConfig(configParams.RA_I_IM_HISTORY);
		ListPreference historyPref = (ListPreference) pref.findPreference(KEY_IM_HISTORY);
		// The stored number becomes the list value as a string, for example 3 becomes "3", so it
		// must match one of the list's entry values.
		historyPref.setValue(String.valueOf(history < 0 ? 6 : history));
		historyPref.setOnPreferenceChangeListener(this);

		pref.findPreference(KEY_PRESENCE_LOGIN).setOnPreferenceClickListener(this);
		pref.findPreference(KEY_PRESENCE_PASSWORD).setOnPreferenceChangeListener(this);
		// Sets the sign-in entry's enabled state and summary from the values just loaded.
		updateLoginPreference();
	}

	@Override
	public void onScreenSlidingCompleted() {
	}

	/**
	 * A request that is still running shows its progress again, one that failed its failure
	 * dialog; one that succeeded is dropped.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (m_requestTask != null) {
			// Points the task's callbacks at this instance, which may differ from the one that
			// started it.
			m_requestTask.setFragment(this);
			RAMRRequest request = m_requestTask.getRequest();
			if (m_requestTask.isRunning()) {
				// Only a password update gets the progress dialog; any other running request is
				// just reattached.
				if (request instanceof PresencePasswordUpdateRequest)
					DialogFragmentWrapper.showDialog(getFragmentManager(), this, DIALOG_PROGRESS);
			} else if ((request instanceof PresencePasswordUpdateRequest) && !m_requestTask.isCancelled()
					&& !((PresencePasswordUpdateRequest) request).getRequestResult()) {
				DialogFragmentWrapper.showDialog(getFragmentManager(), this, DIALOG_FAILED_UPDATE_PRESENCE_PASSWORD);
			} else {
				// Finished with success, cancelled, or of another type: nothing is left to show,
				// so the task is released.
				m_requestTask = null;
			}
		}
		// The sign-in state may have changed while the screen was paused.
		updateLoginPreference();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (m_requestTask != null) {
			// Detached so that a task finishing while the screen is paused does not act on this
			// fragment; onResume shows the right dialog again.
			m_requestTask.setFragment(null);
			DialogFragmentWrapper.removeDialog(getFragmentManager(), DIALOG_PROGRESS);
			DialogFragmentWrapper.removeDialog(getFragmentManager(), DIALOG_FAILED_UPDATE_PRESENCE_PASSWORD);
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		if (KEY_PRESENCE_ENABLED.equals(key)) {
			boolean enable = (Boolean) newValue;
			// The flag is stored before logIn or logOff, so updateLoginPreference below reads the
			// new value.
			setPeConfig(configParams.RA_I_PE_ENABLED, enable ? 1 : 0);
			if (enable)
				mPeUIEngine.logIn();
			else
				mPeUIEngine.logOff();
			updateLoginPreference();
		} else if (KEY_IM_NOTIFICATIONS.equals(key)) {
			setPeConfig(configParams.RA_I_IM_NOTIFICATION_ENABLED, (Boolean) newValue ? 1 : 0);
		} else if (KEY_IM_SHOW_PREVIEW.equals(key)) {
			setPeConfig(configParams.RA_I_IM_SHOW_PREVIEW, (Boolean) newValue ? 1 : 0);
		} else if (KEY_IM_HISTORY.equals(key)) {
			// List values must parse as integers; a value that does not would throw here.
			setPeConfig(configParams.RA_I_IM_HISTORY, Integer.parseInt((String) newValue));
			// The new retention applies at once, counted back from now.
			CleanIMHistoryManager.getInstance(getActivity()).startAlarm();
		} else if (KEY_PRESENCE_PASSWORD.equals(key)) {
			updatePassword((String) newValue);
			// The field stays empty: the password is kept only in the config.
			return false;
		}
		// True lets the checkbox or list keep the new value; the password branch above returns
		// false instead.
		return true;
	}

	/**
	 * Signs out when signed in; otherwise asks for the presence id and password, which sign in.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Signed in: this tap signs out. Signed out: it opens the login dialog instead.
		if (mPeUIEngine.isLoggedIn())
			mPeUIEngine.logOff();
		else
			PresenceLogInDialog.createDialog(this);
		return true;
	}

	@Override
	public void onLoginEvent(int type) {
		// Any event type refreshes the entry, since the summary depends only on the current state.
		updateLoginPreference();
	}

	@Override
	public Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_PROGRESS:
			ProgressDialog progress = new ProgressDialog(getActivity());
			progress.setTitle(R.string.alert_dialog_updating);
			progress.setMessage(getString(R.string.alert_dialog_please_wait));
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			return progress;
		case DIALOG_FAILED_UPDATE_PRESENCE_PASSWORD:
			return new AlertDialog.Builder(getActivity())
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.alert_update_password_failed_confirm)
					.setPositiveButton(R.string.alert_dialog_cancel_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Clearing the task keeps the next onResume from showing the failure
							// again.
							m_requestTask = null;
						}
					}).create();
		}
		// Ids other than 0 and 2 get no dialog.
		return null;
	}

	/**
	 * Same request as the login dialog sends, for the stored presence id.
	 */
	private void updatePassword(String password) {
		// An empty password or a request still running means no new request is started.
		if (TextUtils.isEmpty(password) || (m_requestTask != null && m_requestTask.isRunning()))
			return;
		PresencePasswordUpdateRequest request = new PresencePasswordUpdateRequest();
		// The user id comes from the common config group; the presence id comes from the presence
		// engine group.
		request.setUserId(configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RAMP_USR_ID));
		request.setPresenceId(configMgr.getStringValue(configMgr.RAConfigGroupPeEngine, configParams.RA_S_PE_USRER_NAME));
		request.setPassword(password);
		// Set only when the stored save-password flag is greater than 0, so an unset -1 does not
		// remember the password.
		request.setRememberPassword(getPeConfig(configParams.RA_I_PE_USRER_PASSWORD_SAVE) > 0);
		request.setRequestType(RAMRRequest.RAMP_REQUEST_PRESENCE_PASSWORD_UPDATE);
		// Stored in the static field before it runs, so onResume can reattach it even after the
		// screen is recreated.
		m_requestTask = new RAMPRequestTask(this);
		m_requestTask.setRequest(request);
		m_requestTask.execute(request);
	}

	/**
	 * The sign-in entry tells who is signed in, and needs presence to be on.
	 */
	private void updateLoginPreference() {
		Preference login = findPreference(KEY_PRESENCE_LOGIN);
		// Also called from onLoginEvent, which can arrive before the preference exists or while
		// the fragment is detached and getString cannot be used.
		if (login == null || !isAdded())
			return;
		// The entry can be tapped only while presence is on; unset (-1) or 0 disables it.
		login.setEnabled(getPeConfig(configParams.RA_I_PE_ENABLED) > 0);
		if (mPeUIEngine.isLoggedIn()) {
			String user = configMgr.getStringValue(configMgr.RAConfigGroupPeEngine, configParams.RA_S_PE_USRER_NAME);
			login.setSummary(getString(R.string.presence_settings_signed_in, user));
		} else {
			login.setSummary(R.string.presence_settings_signed_out);
		}
	}

	private static int getPeConfig(String key) {
		// The config value is narrowed to int; every key read here holds small flags or counts.
		return (int) configMgr.getIntValue(configMgr.RAConfigGroupPeEngine, key);
	}

	private static void setPeConfig(String key, int value) {
		configMgr.setIntValue(configMgr.RAConfigGroupPeEngine, key, value);
	}
}
