/*
 * Presents troubleshooting settings whose values live in the native debug config group, and keeps
 * the preference widgets and that config in step. On creation each widget is filled from
 * configMgr, with -1 treated as unset and replaced by a default. Later edits arrive through
 * onSharedPreferenceChanged or audioSettingChanged, which write them back and, for logging, reload
 * the native logger through AxUtils. The log actions post LogfileRequest objects on
 * RAMPRequestTask instances, and a static field holds the task for upload and clear. onPause
 * detaches that task and drops the state dialogs, and onResume reattaches it and shows the dialog
 * that matches its state. A sliding drawer sits over the settings, and Wi-Fi and cell details are
 * shown once at start.
 */
package com.belneza.RADialer.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.SlidingDrawer.OnDrawerCloseListener;
import android.widget.SlidingDrawer.OnDrawerOpenListener;
import android.widget.TextView;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.belneza.RADialer.CrashHandler;
import com.belneza.RADialer.LogfileRequest;
import com.belneza.RADialer.R;
import com.belneza.RADialer.RADPreferenceActivity;
import com.belneza.RADialer.RAMPRequestTask;
import com.belneza.RADialer.RAMRRequest;
import com.belneza.RADialer.dialog.DialogManager;
import com.belneza.RADialer.jni.ax.AxUtils;
import com.belneza.RADialer.jni.ax.LogItem;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;

import org.webrtc.voiceengine.AudioDeviceAndroid;

/**
 * Serves as its own shared-preference listener and its own touch listener: preference writes go to
 * onSharedPreferenceChanged, and touches on the content layout go to onTouch.
 */
public class TroubleShootingSetting extends RADPreferenceActivity implements
		OnSharedPreferenceChangeListener, OnTouchListener {

	SlidingDrawer slidingDrawer;
	LinearLayout contentLayout;
	/**
	 * The drawer listeners keep this in step, and only onTouch reads it. The preference builders
	 * and click handlers call slidingDrawer.isOpened() directly instead.
	 */
	boolean isSlidingDrawerOpened = false;

	TextView mac_address;
	TextView connected_ssid;
	TextView connected_bssid;
	TextView connected_rssi;
	TextView local_ip_address;
	TextView connected_lac;
	/**
	 * Set to this in onCreate before setDebugDisplayView runs, which uses it to get the Wi-Fi and
	 * telephony services. It stays null until then.
	 */
	Context pContext = null;

	ListView list;

	private SharedPreferences preferences;
	/**
	 * The SIP logging flag last known to match the config. onSharedPreferenceChanged compares new
	 * values against it, so the restart prompt and the config write happen only on a real change.
	 */
	boolean sipLogEnabled = false;

	/**
	 * Ids passed to showDialog and handled in onCreateDialog. Five of them report a log task's
	 * state, and onPause removes exactly those five so onResume can rebuild the right one.
	 */
	public static final int DIALOG_COMPLETE_UPLOAD = 1;
	public static final int DIALOG_COMPLETE_CLEAR = 2;
	public static final int DIALOG_CANCELLED_UPLOAD = 3;
	public static final int DIALOG_FAILED_LOGFILE = 4;
	public static final int DIALOG_PROGRESS = 0;
	public static final int DIALOG_UPLOAD_PROMPT_SUBJECT = 6;
	public static final int DIALOG_RESTART_CLIENT = 7;
	public static final int DIALOG_INVALID_CONFIG = 8;
	private ProgressDialog m_dialogProgress = null;
	/**
	 * Set when the back key cancels the progress dialog. The upload-result dialogs consume one
	 * back press while it is set, clearing it instead of closing.
	 */
	private boolean m_usingBackToCancel = false;
	/**
	 * Static, so the log task survives the activity instance. A new instance reaches it in
	 * onResume, reattaches it and picks a dialog from its state. destroyTask cancels it and clears
	 * it.
	 */
	public static RAMPRequestTask m_requestTaskTroubleShooting = null;
	/**
	 * Holds this activity for the anonymous listeners below, where a bare this would refer to the
	 * listener object.
	 */
	private Activity m_ActivityTroubleShootingSetting;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		CrashHandler.Install();
		super.onCreate(savedInstanceState);

		// The preference XML must be loaded before createPreferenceHierarchy looks keys up with
		// findPreference. setContentView must run before findViewById can return the drawer and
		// the content layout.
		addPreferencesFromResource(R.xml.settings_trouble_shooting);
		setContentView(R.layout.settings_trouble_shooting_main_view);

		slidingDrawer = (SlidingDrawer) this.findViewById(R.id.slidingDrawer);
		contentLayout = (LinearLayout) this.findViewById(R.id.contentLayout);
		contentLayout.setOnTouchListener(this);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The listener is registered before the widgets are filled. So a setChecked or
		// setValueIndex call below that changes a stored preference can already reach
		// onSharedPreferenceChanged.
		preferences.registerOnSharedPreferenceChangeListener(this);
		// Needs slidingDrawer already assigned, because the builders call slidingDrawer.isOpened()
		// to decide whether widgets are selectable.
		createPreferenceHierarchy();
		m_ActivityTroubleShootingSetting = this;

		pContext = this;
		setDebugDisplayView();
		setSlidingDrawerListener();
	}

	/**
	 * Copies the drawer's open and closed events into isSlidingDrawerOpened, so onTouch can check
	 * a plain field instead of querying the drawer.
	 */
	public void setSlidingDrawerListener() {
		slidingDrawer.setOnDrawerOpenListener(new OnDrawerOpenListener() {

			@Override
			public void onDrawerOpened() {
				isSlidingDrawerOpened = true;
			}
		});

		slidingDrawer.setOnDrawerCloseListener(new OnDrawerCloseListener() {

			@Override
			public void onDrawerClosed() {

				isSlidingDrawerOpened = false;
			}
		});
	}

	/**
	 * Returning true consumes the event. While the drawer is open, touches on contentLayout never
	 * reach the views beneath it. A closed drawer or any other view lets the event through.
	 */
	public boolean onTouch(View v, MotionEvent event) {

		// disable touch on contentLayout if the slider drawer is opened
		if (v.getId() == R.id.contentLayout) {

			return isSlidingDrawerOpened;
		}
		return false;

	}

	/**
	 * Fills the diagnostic TextViews from the current Wi-Fi connection info and, on GSM phones,
	 * the serving cell's location area code. In this class it runs only from onCreate, so the
	 * values are a snapshot taken at creation.
	 */
	public void setDebugDisplayView() {

		WifiManager m_wifiManager = (WifiManager) pContext
				.getSystemService(pContext.WIFI_SERVICE);
		WifiInfo wifiInfo;
		GsmCellLocation location = null;

		TelephonyManager m_telephonyManager = (TelephonyManager) pContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		wifiInfo = m_wifiManager.getConnectionInfo();

		TelephonyManager phone = (TelephonyManager) pContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		int phoneType = phone.getPhoneType();
		// getCellLocation is cast to GsmCellLocation only on GSM phones, because other phone types
		// return a different CellLocation subclass and the cast would throw.
		if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {

			location = (GsmCellLocation) m_telephonyManager.getCellLocation();
		}

		if (wifiInfo != null) {

			connected_rssi = (TextView) findViewById(R.id.connected_rssi);
			local_ip_address = (TextView) findViewById(R.id.local_ip_address);
			connected_bssid = (TextView) findViewById(R.id.connected_bssid);
			mac_address = (TextView) findViewById(R.id.mac_address);
			connected_ssid = (TextView) findViewById(R.id.connected_ssid);
			connected_lac = (TextView) findViewById(R.id.connected_lac);
			/* getting bssid */
			String bssid = wifiInfo.getBSSID();
			setTextView(connected_bssid, bssid);
			/* getting SSID */
			String ssid = wifiInfo.getSSID();
			setTextView(connected_ssid, ssid);

			/* getting Mac address */
			String macAddress = wifiInfo.getMacAddress();
			setTextView(mac_address, macAddress);

			/* getting Rssi */
			int rssi = wifiInfo.getRssi();
			// RSSI is reported in dBm and is normally negative: for example, -55 is shown as
			// "-55". Only a reading of exactly 0 turns into not_available.
			setNumberView(connected_rssi, rssi);

			/* getting Ip address */
			int ipAddress = wifiInfo.getIpAddress();
			String ip = String.format("%d.%d.%d.%d", (ipAddress & 0xff),
					(ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff),
					(ipAddress >> 24 & 0xff));
			setTextView(local_ip_address, ip);
		}

		if (location != null) {

			int lac = location.getLac();
			setNumberView(connected_lac, lac);
		}
	}

	/**
	 * Null and empty strings both fall back to the not_available resource text, so a missing
	 * BSSID, SSID or MAC address never leaves the view blank.
	 */
	public void setTextView(TextView textView, String value) {
		if (null == value || value.equals("")) {

			textView.setText(getText(R.string.not_available));
		} else {

			textView.setText(value);
		}
	}

	/**
	 * Treats 0 as no data, so an RSSI or LAC of 0 displays not_available. Every other value,
	 * negatives included, is printed in decimal through string concatenation.
	 */
	public void setNumberView(TextView textView, int value) {
		if (0 == value) {

			textView.setText(getText(R.string.not_available));
		} else {

			textView.setText("" + value);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate, so the default SharedPreferences stops calling
		// back into this destroyed instance.
		preferences.unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Dispatches on the preference key. The logging keys are handled here: each writes its value
	 * to the debug config group, and some also reload the native logger through AxUtils. Any other
	 * key falls through to audioSettingChanged, which ignores keys it does not know.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		if (key.equals("enable_siplog")) {

			boolean b = sharedPreferences.getBoolean(key, false);

			// A repeated event carrying the value already cached is ignored. Only a real change
			// writes the config and shows DIALOG_RESTART_CLIENT, and the cache is updated
			// afterwards.
			if (b != sipLogEnabled) {
				configMgr.setIntValue(configMgr.RAConfigGroupDebug,
						configParams.RA_I_DBG_LOGGING_SIP, b ? 1 : 0);

				showDialog(DIALOG_RESTART_CLIENT);

				sipLogEnabled = b;
			}

		} else if (key.equals("webrtc_log_level")) {
			String s = sharedPreferences.getString(key, "0");
			// new Integer(s) throws NumberFormatException on non-numeric text. The parsed value is
			// written to the config first, so the range check below affects only which list entry
			// is selected and shown.
			int i = new Integer(s).intValue();

			configMgr.setIntValue(configMgr.RAConfigGroupDebug,
					configParams.RA_I_DBG_LOGGING_WEBRTC, i);
			ListPreference l = (ListPreference) this.getPreferenceManager()
					.findPreference("webrtc_log_level");
			if (i == -1 || i > 2)
				i = 1;
			// The parsed number doubles as the list index, so entry i stands for level i. Its
			// label becomes the summary.
			l.setValueIndex(i);
			s = l.getEntry().toString();
			l.setSummary(s);
		} else if (key.equals("vidyo_log_level")) {
			String s = sharedPreferences.getString(key, "0");
			int i = new Integer(s).intValue();

			configMgr.setIntValue(configMgr.RAConfigGroupDebug,
					configParams.RA_I_DBG_LOGGING_VIDYO, i);
			ListPreference l = (ListPreference) this.getPreferenceManager()
					.findPreference("vidyo_log_level");
			// Same pattern as the WebRTC level, but with a wider range: -1 or anything above 3
			// selects entry 0 for display.
			if (i == -1 || i > 3)
				i = 0;
			l.setValueIndex(i);
			s = l.getEntry().toString();
			l.setSummary(s);
		} else if (key.equals("enable_log")) {
			boolean b = sharedPreferences.getBoolean(key, false);
			configMgr.setIntValue(configMgr.RAConfigGroupDebug,
					configParams.RA_I_DBG_LOGGING, b ? 1 : 0);
			// Besides the config write, the native logger is told directly, so the new enable
			// state applies at once without the restart prompt that SIP logging shows.
			AxUtils.axReloadDebugLogEnable(b);
		} else if (key.equals("enable_redirect_logs_to_logcat")) {
			boolean b = sharedPreferences.getBoolean(key, false);
			configMgr.setIntValue(configMgr.RAConfigGroupDebug,
					configParams.RA_I_DBG_REDIRECT_LOGS_TO_LOGCAT, b ? 1 : 0);
			// There is no reload call for the redirect flag itself. The log-enable state is
			// reloaded using the current enable_log value, not the redirect value.
			AxUtils.axReloadDebugLogEnable(sharedPreferences.getBoolean("enable_log", false));
		} else if (key.equals("log_level")) {
			String s = sharedPreferences.getString(key, "-1");
			// The stored string is reduced to a list index by its highest set bit. The value
			// written to the config and the native logger is then read back from the list entry at
			// that index, so the config only ever receives one of the list's own values. For
			// example, a stored "6" has bit 4 set, gives index 3, and entry 3's value is written.
			int sel = indexFromLogLevelValue(s);
			ListPreference l = (ListPreference) this.getPreferenceManager()
					.findPreference("log_level");
			l.setValueIndex(sel);
			s = l.getEntry().toString();
			l.setSummary(s);
			int val = Integer.parseInt(l.getValue());

			configMgr.setIntValue(configMgr.RAConfigGroupDebug,
					configParams.RA_I_DBG_LOGGING_LEVELS, val);
			AxUtils.axReloadDebugLogLevels(val);
		} else if (key.equals("component_log")) {
			PreferenceManager pref = this.getPreferenceManager();
			MultiSelectedListPreference componentLogList = (MultiSelectedListPreference) pref
					.findPreference(key);

			// The multi-select value is folded into one bitmask by OR-ing every selected entry
			// value. The summary is refreshed before the mask is written and the native log groups
			// are reloaded.
			int val = getConfigByListValue(componentLogList);
			componentLogList.updateSummary();

			configMgr.setIntValue(configMgr.RAConfigGroupDebug,
					configParams.RA_I_DBG_LOGGING_GRPS, val);
			AxUtils.axReloadDebugLogGroup(val);
		} else {
			audioSettingChanged(sharedPreferences, key);

		}

	}

	private void createPreferenceHierarchy() {
		PreferenceManager pref = this.getPreferenceManager();
		// Builds the debug section, which in turn fills the log level, component logging and audio
		// sections in that order.
		createDebugSettings(pref);
	}

	/**
	 * Copies each debug value from the config into its widget and wires the three log action
	 * preferences. If the drawer is open at build time, the logging checkboxes and lists are made
	 * unselectable.
	 */
	private void createDebugSettings(PreferenceManager pref) {

		// Read into the cache before setChecked. If setChecked writes a changed value and the
		// listener fires, the handler then sees no difference and shows no restart prompt.
		sipLogEnabled = (int) configMgr.getIntValue(
				configMgr.RAConfigGroupDebug, configParams.RA_I_DBG_LOGGING_SIP) == 1;
		CheckBoxPreference c = (CheckBoxPreference) pref
				.findPreference("enable_siplog");
		if (slidingDrawer.isOpened())
			c.setSelectable(false);
		c.setChecked(sipLogEnabled);

		c.setSummaryOn(R.string.settings_enabled);
		c.setSummaryOff(R.string.settings_disabled);
		ListPreference l = (ListPreference) pref
				.findPreference("webrtc_log_level");
		int index = (int) configMgr.getIntValue(configMgr.RAConfigGroupDebug,
				configParams.RA_I_DBG_LOGGING_WEBRTC);
		// A stored -1, or any level above 2, is displayed as entry 0.
		if (index == -1 || index > 2)
			index = 0;
		l.setValueIndex(index);
		String s = l.getEntry().toString();
		l.setSummary(s);

		ListPreference vl = (ListPreference) pref
				.findPreference("vidyo_log_level");
		int vindex = (int) configMgr.getIntValue(configMgr.RAConfigGroupDebug,
				configParams.RA_I_DBG_LOGGING_VIDYO);
		if (vindex == -1 || vindex > 3)
			vindex = 0;
		vl.setValueIndex(vindex);
		String vs = vl.getEntry().toString();
		vl.setSummary(vs);

		// Clicks are ignored while the drawer is open. Otherwise only the subject prompt opens;
		// the upload itself starts from that prompt's OK button in createPromptSubjectDialog.
		// Returning true marks the click as handled.
		Preference upload_log_custom_pref = (Preference) findPreference("upload_log_custom_pref");
		upload_log_custom_pref
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					public boolean onPreferenceClick(Preference preference) {
						if (!slidingDrawer.isOpened()) {
							showDialog(DIALOG_UPLOAD_PROMPT_SUBJECT);
						}
						return true;
					}
				});

		Preference send_log_via_email_custom_pref = (Preference) findPreference("send_log_via_email_custom_pref");
		send_log_via_email_custom_pref
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					public boolean onPreferenceClick(Preference preference) {
						boolean slidingDrawerOpened = slidingDrawer.isOpened();

						try {
							if (!slidingDrawerOpened) {
								// Posts a type 5 request with an empty reason on a task held only
								// in a local variable. onPause and onResume therefore never see
								// this task, and no progress or result dialog is tied to it.
								// AsyncTask instances go through AsyncTaskInstrumentation.execute
								// with the same request array that execute would take.
								LogfileRequest lfr = new LogfileRequest();
								if (null != lfr) {
									RAMPRequestTask requestTask = new RAMPRequestTask(
											m_ActivityTroubleShootingSetting);
									if (null != requestTask) {
										lfr.setLogfileRequestReason("");
										lfr.setRequestType(5);
										requestTask.setRequest(lfr);
										RAMRRequest[] requests = { lfr };
										if (requestTask instanceof AsyncTask) {
											AsyncTaskInstrumentation
													.execute(
															(AsyncTask) requestTask,
															requests);
										} else {
											requestTask.execute(requests);
										}
									}
								}
							}
						} catch (Exception e) {
						}

						return true;
					}
				});

		Preference clear_log_custom_pref = (Preference) findPreference("clear_log_custom_pref");
		clear_log_custom_pref
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					public boolean onPreferenceClick(Preference preference) {
						if (!slidingDrawer.isOpened()) {
							// Posts a type 2 request. Storing the task in the static field lets
							// onResume show DIALOG_COMPLETE_CLEAR once the task has stopped
							// running.
							LogfileRequest lfr = new LogfileRequest();
							if (null != lfr) {
								// we need to create a new task each time to
								// post a request
								m_requestTaskTroubleShooting = new RAMPRequestTask(
										m_ActivityTroubleShootingSetting);
								if (null != m_requestTaskTroubleShooting) {
									lfr.setRequestType(2);
									m_requestTaskTroubleShooting
											.setRequest(lfr);
									RAMRRequest[] requests = { lfr };
									if (m_requestTaskTroubleShooting instanceof AsyncTask) {
										AsyncTaskInstrumentation
												.execute(
														(AsyncTask) m_requestTaskTroubleShooting,
														requests);
									} else {
										m_requestTaskTroubleShooting
												.execute(requests);
									}
								}
							}
						}

						return true;
					}
				});

		int val = (int) configMgr.getIntValue(configMgr.RAConfigGroupDebug,
				configParams.RA_I_DBG_LOGGING);
		CheckBoxPreference enable_log_pref = (CheckBoxPreference) pref
				.findPreference("enable_log");
		if (slidingDrawer.isOpened())
			enable_log_pref.setSelectable(false);
		// Any nonzero stored value checks the box.
		enable_log_pref.setChecked(val != 0);
		enable_log_pref.setSummaryOn(R.string.settings_enabled);
		enable_log_pref.setSummaryOff(R.string.settings_disabled);

		val = (int) configMgr.getIntValue(configMgr.RAConfigGroupDebug,
				configParams.RA_I_DBG_REDIRECT_LOGS_TO_LOGCAT);
		CheckBoxPreference enable_redirect_logs_to_logcat = (CheckBoxPreference) pref
				.findPreference("enable_redirect_logs_to_logcat");
		// Both 0 and -1 leave the box unchecked, so an unset redirect flag shows as off.
		enable_redirect_logs_to_logcat.setChecked(val != 0 && val != -1);
		enable_redirect_logs_to_logcat.setSummaryOn(R.string.settings_enabled);
		enable_redirect_logs_to_logcat.setSummaryOff(R.string.settings_disabled);

		createLogLevelSettings(pref);
		createComponentLoggingSettings(pref);
		createAudioSettings(pref);
	}

	/**
	 * Picks a list index from the highest of the four low bits that is set: 8 gives 4, 4 gives 3,
	 * 2 gives 2 and 1 gives 1. Exactly 0 gives 0, and a number with none of those bits, such as
	 * 16, gives 4. For example, 5 has bit 4 but not bit 8, so it maps to 3. Integer.parseInt
	 * throws on non-numeric text.
	 */
	private int indexFromLogLevelValue(final String configValue) {
		int index = 4; // default when no level is configured
		if (configValue != null) {
			int value = Integer.parseInt(configValue);
			if ((value & 8) != 0)
				index = 4;
			else if ((value & 4) != 0)
				index = 3;
			else if ((value & 2) != 0)
				index = 2;
			else if ((value & 1) != 0)
				index = 1;
			else if (value == 0)
				index = 0;
			else
				index = 4;
		}
		return index;
	}

	private void createLogLevelSettings(PreferenceManager pref) {
		ListPreference logLevelList = (ListPreference) pref
				.findPreference("log_level");
		if (slidingDrawer.isOpened()) {
			logLevelList.setSelectable(false);
		}

		// A null string from getStringValue reaches indexFromLogLevelValue, which turns it into
		// index 4.
		final String configValue = configMgr.getStringValue(
				configMgr.RAConfigGroupDebug,
				configParams.RA_I_DBG_LOGGING_LEVELS);
		int index = indexFromLogLevelValue(configValue);
		logLevelList.setValueIndex(index);
		String s = logLevelList.getEntry().toString();
		logLevelList.setSummary(s);

	}

	private void createComponentLoggingSettings(PreferenceManager pref) {

		MultiSelectedListPreference componentLogList = (MultiSelectedListPreference) pref
				.findPreference("component_log");
		if (slidingDrawer.isOpened())
			componentLogList.setSelectable(false);
		final String configValue = configMgr.getStringValue(
				configMgr.RAConfigGroupDebug,
				configParams.RA_I_DBG_LOGGING_GRPS);
		// When getLogGroups returns null, the component list is left untouched.
		LogItem[] groups = AxUtils.getLogGroups();
		if (groups != null) {
			int len = groups.length;
			// Bubble sort on lower-cased names. Each pass walks from the end down to i, swapping
			// out-of-order neighbours, so after pass i the first i slots hold the smallest names.
			// Case is ignored: "Sip", "audio", "Media" ends as "audio", "Media", "Sip". Equal
			// names are never swapped.
			for (int i = 1; i < len; i++) {
				for (int j = len - 1; j >= i; j--) {
					String groupName = groups[j].getName().toLowerCase();
					String preGroupName = groups[j - 1].getName().toLowerCase();
					if (groupName.compareTo(preGroupName) < 0) {
						LogItem temp = groups[j];
						groups[j] = groups[j - 1];
						groups[j - 1] = temp;
					}
				}
			}
			// Entries must be installed before getListValueByConfig runs, because it reads the
			// entry values and the all-entry value back from the list.
			updateEntries(componentLogList, groups);
			String selectedValues = getListValueByConfig(componentLogList,
					configValue);
			componentLogList.setValue(selectedValues);
			componentLogList.restoreSelectedEntries();
			componentLogList.updateSummary();
		}

	}

	/**
	 * For every audio key, a config value of -1 means unset and is replaced by a default before
	 * the widget is set. Most disable flags default to 0. Resume time, restart-on-route and stereo
	 * take device defaults from AudioDeviceAndroid, and the sampling rate falls back to one when
	 * its string is null.
	 */
	private void createAudioSettings(PreferenceManager pref) {

		int val = (int) configMgr.getIntValue(configMgr.RAConfigGroupDebug,
				configParams.RA_I_AUDIO_NATIVE_AUDIO_DISABLED);
		if (val == -1)
			val = 0;
		CheckBoxPreference c = (CheckBoxPreference) pref
				.findPreference("native_audio_disabled");
		// These keys store a disabled flag, so the checked state is labelled disabled and the
		// unchecked state enabled.
		c.setSummaryOn(R.string.settings_disabled);
		c.setSummaryOff(R.string.settings_enabled);
		c.setChecked(val != 0);

		/* Sampling frequency */
		String sval = configMgr.getStringValue(configMgr.RAConfigGroupDebug,
				configParams.RA_I_AUDIO_SAMPLING_FREQ);

		// The first of the device's default sampling rates is the fallback when the config holds
		// no string for this key.
		String d = String.valueOf(AudioDeviceAndroid.defaultSamplingRates()[0]);

		if (null == sval)
			sval = d;

		ListPreference l = (ListPreference) pref.findPreference("sampling_freq");
		l.setValue(sval);
		// The summary shows the raw value, for example "44100", rather than the list entry's
		// label.
		l.setSummary(sval);
		/* Soft AEC */
		val = (int) configMgr.getIntValue(configMgr.RAConfigGroupDebug,
				configParams.RA_I_AUDIO_SOFT_AEC_DISABLED);
		if (val == -1)
			val = 0;
		CheckBoxPreference c1 = (CheckBoxPreference) pref
				.findPreference("soft_aec_disabled");
		c1.setSummaryOn(R.string.settings_disabled);
		c1.setSummaryOff(R.string.settings_enabled);
		c1.setChecked(val != 0);

		ListPreference l1 = (ListPreference) pref
				.findPreference("audio_streaming_sync");
		sval = configMgr.getStringValue(configMgr.RAConfigGroupDebug,
				configParams.RA_S_AUDIO_STREAMING_SYNC);
		if (null == sval)
			sval = "PlayerFirst";
		l1.setValue(sval);
		l1.setSummary(sval);

		EditTextPreference t = (EditTextPreference) pref
				.findPreference("audio_voip_resume");
		val = (int) configMgr.getIntValue(configMgr.RAConfigGroupDebug,
				configParams.RA_I_AUDIO_VOIP_RESUME);
		if (val == -1) {
			// An unset resume time takes the device default from AudioDeviceAndroid.
			val = AudioDeviceAndroid.deviceResumeTime();
		}
		sval = String.valueOf(val);
		t.setText(sval);
		t.setSummary(sval);

		val = (int) configMgr.getIntValue(configMgr.RAConfigGroupDebug,
				configParams.RA_I_AUDIO_RESTART_ON_ROUTE);
		// An unset restart-on-route flag follows the device default: true becomes 1 and false
		// becomes 0.
		if (val == -1) {

			if (AudioDeviceAndroid.restartOnRouteChange()) {
				val = 1;
			} else {
				val = 0;
			}
		}

		CheckBoxPreference c2 = (CheckBoxPreference) pref
				.findPreference("audio_restart_on_route");
		c2.setSummaryOn(R.string.settings_enabled);
		c2.setSummaryOff(R.string.settings_disabled);
		c2.setChecked(val != 0);

		/* Tx AGC */
		val = (int) configMgr.getIntValue(configMgr.RAConfigGroupDebug,
				configParams.RA_I_AUDIO_TX_AGC_DISABLED);
		if (val == -1)
			val = 0;
		CheckBoxPreference c3 = (CheckBoxPreference) pref
				.findPreference("tx_agc_disabled");
		c3.setSummaryOn(R.string.settings_disabled);
		c3.setSummaryOff(R.string.settings_enabled);
		c3.setChecked(val != 0);
		/* Tx NS */
		val = (int) configMgr.getIntValue(configMgr.RAConfigGroupDebug,
				configParams.RA_I_AUDIO_TX_NS_DISABLED);
		if (val == -1)
			val = 0;
		CheckBoxPreference c4 = (CheckBoxPreference) pref
				.findPreference("tx_ns_disabled");
		c4.setSummaryOn(R.string.settings_disabled);
		c4.setSummaryOff(R.string.settings_enabled);
		c4.setChecked(val != 0);
		/* VAD */
		val = (int) configMgr.getIntValue(configMgr.RAConfigGroupDebug,
				configParams.RA_I_AUDIO_VAD_DISABLED);
		if (val == -1)
			val = 0;
		CheckBoxPreference c5 = (CheckBoxPreference) pref
				.findPreference("vad_disabled");
		c5.setSummaryOn(R.string.settings_disabled);
		c5.setSummaryOff(R.string.settings_enabled);
		c5.setChecked(val != 0);
		/* Stereo */
		val = (int) configMgr.getIntValue(configMgr.RAConfigGroupDebug,
				configParams.RA_I_AUDIO_STEREO_DISABLED);
		boolean ds = AudioDeviceAndroid.defaultStereoAvailable();
		// An unset stereo flag is derived from the device. If stereo is available by default the
		// flag becomes 0, leaving stereo enabled; otherwise it becomes 1, disabling it.
		if (val == -1) {
			if (ds)
				val = 0;
			else
				val = 1;
		}
		CheckBoxPreference c6 = (CheckBoxPreference) pref
				.findPreference("stereo_disabled");
		c6.setSummaryOn(R.string.settings_disabled);
		c6.setSummaryOff(R.string.settings_enabled);
		c6.setChecked(val != 0);

		/* Rx AGC */
		val = (int) configMgr.getIntValue(configMgr.RAConfigGroupDebug,
				configParams.RA_I_AUDIO_RX_AGC_DISABLED);
		if (val == -1)
			val = 0;
		CheckBoxPreference c7 = (CheckBoxPreference) pref
				.findPreference("rx_agc_disabled");
		c7.setSummaryOn(R.string.settings_disabled);
		c7.setSummaryOff(R.string.settings_enabled);
		c7.setChecked(val != 0);
		/* Rx NS */
		val = (int) configMgr.getIntValue(configMgr.RAConfigGroupDebug,
				configParams.RA_I_AUDIO_RX_NS_DISABLED);
		if (val == -1)
			val = 0;
		CheckBoxPreference c8 = (CheckBoxPreference) pref
				.findPreference("rx_ns_disabled");
		c8.setSummaryOn(R.string.settings_disabled);
		c8.setSummaryOff(R.string.settings_enabled);
		c8.setChecked(val != 0);


	}

	/**
	 * Handles the audio keys. Each checkbox becomes 1 or 0 and is written only when the config is
	 * unset (-1) or holds a different value. The list and text keys also bring the widget and its
	 * summary in line with the stored string. A key matching none of these does nothing.
	 */
	public void audioSettingChanged(SharedPreferences sharedPreferences,
			String key) {

		PreferenceManager pref = this.getPreferenceManager();
		if (key.equals("native_audio_disabled")) {
			boolean b = sharedPreferences.getBoolean(key, false);
			int pval = b ? 1 : 0;
			int val = (int) configMgr
					.getIntValue(configMgr.RAConfigGroupDebug,
							configParams.RA_I_AUDIO_NATIVE_AUDIO_DISABLED);
			if (val == -1 || val != pval)
				configMgr.setIntValue(configMgr.RAConfigGroupDebug,
						configParams.RA_I_AUDIO_NATIVE_AUDIO_DISABLED, pval);
		} else if (key.equals("sampling_freq")) {
			// 44100 is used only if the key is missing from the shared preferences.
			String s = sharedPreferences.getString(key, "44100");

			String sval = configMgr.getStringValue(
					configMgr.RAConfigGroupDebug,
					configParams.RA_I_AUDIO_SAMPLING_FREQ);
			ListPreference l = (ListPreference) pref
					.findPreference("sampling_freq");
			// The widget is updated only when its value differs, so no redundant write goes back
			// to the shared preferences.
			if (!l.getValue().equals(s))
				l.setValue(s);
			l.setSummary(s);
			// The write is skipped only when the stored value equals s exactly.
			if (null == sval || !s.equals(sval)) {
				configMgr.setStringValue(configMgr.RAConfigGroupDebug,
						configParams.RA_I_AUDIO_SAMPLING_FREQ, s);
			}

		} else if (key.equals("soft_aec_disabled")) {
			boolean b = sharedPreferences.getBoolean(key, false);
			int pval = b ? 1 : 0;
			int val = (int) configMgr
					.getIntValue(configMgr.RAConfigGroupDebug,
							configParams.RA_I_AUDIO_SOFT_AEC_DISABLED);
			if (val == -1 || val != pval)
				configMgr.setIntValue(configMgr.RAConfigGroupDebug,
						configParams.RA_I_AUDIO_SOFT_AEC_DISABLED, pval);
		} else if (key.equals("audio_streaming_sync")) {
			String sval = configMgr.getStringValue(
					configMgr.RAConfigGroupDebug,
					configParams.RA_S_AUDIO_STREAMING_SYNC);

			String s = sharedPreferences.getString(key, "PlayerFirst");
			ListPreference l = (ListPreference) pref
					.findPreference("audio_streaming_sync");
			if (!l.getValue().equals(s))
				l.setValue(s);
			l.setSummary(s);
			// This is a substring test. A stored value contained in s skips the write.
			if (null == sval || !s.contains(sval)) {
				configMgr.setStringValue(configMgr.RAConfigGroupDebug,
						configParams.RA_S_AUDIO_STREAMING_SYNC, s);
			}

		} else if (key.equals("audio_voip_resume")) {
			// Empty or non-numeric text parses to 0: for example, "abc" becomes "0". The config is
			// written on every change, without comparing against the stored value.
			String sval = sharedPreferences.getString(key, "");
			int pval = 0;

			try {
				pval = Integer.parseInt(sval);
			} catch (Exception e) {
				pval = 0;
			}
			sval = String.valueOf(pval);
			EditTextPreference t = (EditTextPreference) pref
					.findPreference("audio_voip_resume");

			// setText is skipped when the text already matches. A clean entry such as "250" is
			// left as typed, while "0250" is rewritten as "250".
			if (!t.getText().equals(sval))
				t.setText(sval);

			t.setSummary(sval);

			configMgr.setIntValue(configMgr.RAConfigGroupDebug,
					configParams.RA_I_AUDIO_VOIP_RESUME, pval);
		} else if (key.equals("audio_restart_on_route")) {
			boolean b = sharedPreferences.getBoolean(key, false);
			int pval = b ? 1 : 0;
			int val = (int) configMgr
					.getIntValue(configMgr.RAConfigGroupDebug,
							configParams.RA_I_AUDIO_RESTART_ON_ROUTE);
			if (val == -1 || val != pval)
				configMgr.setIntValue(configMgr.RAConfigGroupDebug,
						configParams.RA_I_AUDIO_RESTART_ON_ROUTE, pval);
		} else if (key.equals("tx_agc_disabled")) {
			boolean b = sharedPreferences.getBoolean(key, false);
			int pval = b ? 1 : 0;
			int val = (int) configMgr
					.getIntValue(configMgr.RAConfigGroupDebug,
							configParams.RA_I_AUDIO_TX_AGC_DISABLED);
			if (val == -1 || val != pval)
				configMgr.setIntValue(configMgr.RAConfigGroupDebug,
						configParams.RA_I_AUDIO_TX_AGC_DISABLED, pval);
		} else if (key.equals("tx_ns_disabled")) {
			boolean b = sharedPreferences.getBoolean(key, false);
			int pval = b ? 1 : 0;
			int val = (int) configMgr
					.getIntValue(configMgr.RAConfigGroupDebug,
							configParams.RA_I_AUDIO_TX_NS_DISABLED);
			if (val == -1 || val != pval)
				configMgr.setIntValue(configMgr.RAConfigGroupDebug,
						configParams.RA_I_AUDIO_TX_NS_DISABLED, pval);
		} else if (key.equals("vad_disabled")) {
			boolean b = sharedPreferences.getBoolean(key, false);
			int pval = b ? 1 : 0;
			int val = (int) configMgr
					.getIntValue(configMgr.RAConfigGroupDebug,
							configParams.RA_I_AUDIO_VAD_DISABLED);
			if (val == -1 || val != pval)
				configMgr.setIntValue(configMgr.RAConfigGroupDebug,
						configParams.RA_I_AUDIO_VAD_DISABLED, pval);
		} else if (key.equals("stereo_disabled")) {
			boolean b = sharedPreferences.getBoolean(key, false);
			int pval = b ? 1 : 0;
			int val = (int) configMgr
					.getIntValue(configMgr.RAConfigGroupDebug,
							configParams.RA_I_AUDIO_STEREO_DISABLED);
			if (val == -1 || val != pval)
				configMgr.setIntValue(configMgr.RAConfigGroupDebug,
						configParams.RA_I_AUDIO_STEREO_DISABLED, pval);
		} else if (key.equals("rx_agc_disabled")) {
			boolean b = sharedPreferences.getBoolean(key, false);
			int pval = b ? 1 : 0;
			int val = (int) configMgr
					.getIntValue(configMgr.RAConfigGroupDebug,
							configParams.RA_I_AUDIO_RX_AGC_DISABLED);
			if (val == -1 || val != pval)
				configMgr.setIntValue(configMgr.RAConfigGroupDebug,
						configParams.RA_I_AUDIO_RX_AGC_DISABLED, pval);
		} else if (key.equals("rx_ns_disabled")) {
			boolean b = sharedPreferences.getBoolean(key, false);
			int pval = b ? 1 : 0;
			int val = (int) configMgr
					.getIntValue(configMgr.RAConfigGroupDebug,
							configParams.RA_I_AUDIO_RX_NS_DISABLED);
			if (val == -1 || val != pval)
				configMgr.setIntValue(configMgr.RAConfigGroupDebug,
						configParams.RA_I_AUDIO_RX_NS_DISABLED, pval);
		}
	}

	/**
	 * Each managed dialog is built once per id and reused until removeDialog discards it. Every
	 * dialog built here is also registered with DialogManager.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_PROGRESS:
			// The flag is reset whenever a fresh progress dialog is built.
			m_usingBackToCancel = false;
			m_dialogProgress = new ProgressDialog(this);
			if (m_dialogProgress != null) {
				m_dialogProgress.setTitle(R.string.alert_dialog_sending);
				m_dialogProgress.setMessage(getString(R.string.alert_dialog_please_wait));
				m_dialogProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);

				// The cancel button cancels the shared task with interruption and clears the back
				// flag. The dialog then closes through the button's default behaviour.
				m_dialogProgress.setButton(ProgressDialog.BUTTON_NEGATIVE,
						getText(R.string.alert_dialog_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								m_usingBackToCancel = false;
								if (null != m_requestTaskTroubleShooting) {
									m_requestTaskTroubleShooting.cancel(true);
								}
							}
						});

				m_dialogProgress
						.setOnKeyListener(new DialogInterface.OnKeyListener() {
							public boolean onKey(DialogInterface dialog,
									int keyCode, KeyEvent event) {
								boolean result = false;

								// Back cancels the task, records that it did so in
								// m_usingBackToCancel and dismisses the dialog here. The result
								// dialogs read that flag on their next back press.
								if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
									m_usingBackToCancel = true;
									if (null != m_requestTaskTroubleShooting) {
										m_requestTaskTroubleShooting
												.cancel(true);
									}
									m_dialogProgress.dismiss();

									result = true;
								}

								return (result);
							}
						});
			}
			DialogManager.getInstance().addDialog(m_dialogProgress);
			dialog = m_dialogProgress;
			break;
		case DIALOG_UPLOAD_PROMPT_SUBJECT:
			LayoutInflater factory = LayoutInflater.from(this);
			if (factory != null) {
				dialog = createPromptSubjectDialog(factory);
			}
			break;
		case DIALOG_COMPLETE_UPLOAD:
			final AlertDialog completedUploadDialog = new AlertDialog.Builder(
					this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setMessage(R.string.alert_log_clear_log_question)
					.setTitle(R.string.alert_log_upload_title)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								// OK discards the finished upload task and immediately starts a
								// type 2 request on a new task, acting on the dialog's clear-log
								// question. Cancel only discards the task.
								public void onClick(DialogInterface dialog,
										int whichButton) {
									destroyTask();
									// clear log
									LogfileRequest lfr = new LogfileRequest();
									if (null != lfr) {
										// we need to create a new task each
										// time to post a request
										m_requestTaskTroubleShooting = new RAMPRequestTask(
												m_ActivityTroubleShootingSetting);
										if (null != m_requestTaskTroubleShooting) {
											lfr.setRequestType(2);
											m_requestTaskTroubleShooting
													.setRequest(lfr);
											RAMRRequest[] requests = { lfr };
											if (m_requestTaskTroubleShooting instanceof AsyncTask) {
												AsyncTaskInstrumentation
														.execute(
																(AsyncTask) m_requestTaskTroubleShooting,
																requests);
											} else {
												m_requestTaskTroubleShooting
														.execute(requests);
											}
										}
									}
								}
							})
					.setNegativeButton(R.string.alert_dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									destroyTask();
								}
							}).create();

			completedUploadDialog
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							boolean result = false;

							if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
								// When back has just cancelled the progress dialog, the next back
								// press here only clears the flag and is consumed, leaving this
								// dialog open. Otherwise back behaves like Cancel.
								if (m_usingBackToCancel) {
									m_usingBackToCancel = false;
								} else {
									destroyTask();
									completedUploadDialog.dismiss();
								}
								result = true;
							}

							return (result);
						}
					});
			DialogManager.getInstance().addDialog(completedUploadDialog);
			dialog = completedUploadDialog;
			break;
		case DIALOG_COMPLETE_CLEAR:
			final AlertDialog completeClearDialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.alert_log_clear_title)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									destroyTask();
								}
							}).create();

			DialogManager.getInstance().addDialog(completeClearDialog);
			dialog = completeClearDialog;
			break;
		case DIALOG_CANCELLED_UPLOAD:
			final AlertDialog cancelledUploadDialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.alert_log_upload_dialog_cancel_confirm)
					.setPositiveButton(R.string.alert_dialog_cancel_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									destroyTask();
								}
							}).create();

			cancelledUploadDialog
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							boolean result = false;

							// Same back-key handling as the completed-upload dialog: one press is
							// swallowed after a back-cancel, otherwise the task is discarded and
							// the dialog closes.
							if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
								if (m_usingBackToCancel) {
									m_usingBackToCancel = false;
								} else {
									destroyTask();
									cancelledUploadDialog.dismiss();
								}
								result = true;
							}

							return (result);
						}
					});

			DialogManager.getInstance().addDialog(cancelledUploadDialog);
			dialog = cancelledUploadDialog;
			break;
		case DIALOG_FAILED_LOGFILE:
			final AlertDialog failedLogfileDialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.alert_log_action_dialog_failed_confirm)
					.setPositiveButton(R.string.alert_dialog_cancel_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									destroyTask();
								}
							}).create();

			DialogManager.getInstance().addDialog(failedLogfileDialog);
			dialog = failedLogfileDialog;
			break;
		case DIALOG_RESTART_CLIENT:
			final AlertDialog restartClientDialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setMessage(R.string.alert_log_sip_restart_required_alert)
					.setTitle(R.string.alert_log_sip_restart_required_title)
					.setPositiveButton(R.string.alert_dialog_cancel_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.cancel();
								}
							}).create();

			DialogManager.getInstance().addDialog(restartClientDialog);
			dialog = restartClientDialog;
			break;
		case DIALOG_INVALID_CONFIG:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.alert_dialog_icon)
					.setMessage(R.string.alert_dialog_config_invalid_relaunch_app)
					.setPositiveButton(R.string.alert_dialog_cancel_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Returns result code 1 to the caller before the activity
									// finishes.
									setResult(1);
									TroubleShootingSetting.this.finish();
								}
							}).create();
			AlertDialog alert = builder.create();
			DialogManager.getInstance().addDialog(alert);
			dialog = alert;
			break;
		}

		return (dialog);
	}

	/**
	 * Cancels the shared task with interruption and drops the reference. After that, onResume
	 * finds no task and shows no state dialog.
	 */
	public static void destroyTask() {
		if (m_requestTaskTroubleShooting != null) {
			m_requestTaskTroubleShooting.cancel(true);
			m_requestTaskTroubleShooting = null;
		}
	}

	/**
	 * OK reads the subject typed into the inflated view, hides the keyboard and starts a type 1
	 * request carrying that subject. The task is kept in the static field so the state dialogs can
	 * follow it. Cancel has no listener and only closes the dialog.
	 */
	private Dialog createPromptSubjectDialog(LayoutInflater factory) {
		AlertDialog.Builder builder;
		AlertDialog dialog;
		final View promptSubjectView = factory.inflate(
				R.layout.upload_log_prompt_subject, null);
		builder = new AlertDialog.Builder(this)
				.setIcon(R.drawable.alert_dialog_icon)
				.setView(promptSubjectView).setTitle(R.string.title_upload_log);
		builder.setPositiveButton(R.string.alert_dialog_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						LogfileRequest lfr = new LogfileRequest();
						if (null != lfr) {
							// we need to create a new task each time to post
							// a request
							m_requestTaskTroubleShooting = new RAMPRequestTask(
									m_ActivityTroubleShootingSetting);
							if (null != m_requestTaskTroubleShooting) {
								TextView tvSubject = (TextView) promptSubjectView
										.findViewById(R.id.upload_log_subject_edit);
								hideSoftKeyboard(tvSubject);
								String subject = tvSubject.getText().toString();
								if (subject == null) {
									subject = "";
								}

								lfr.setLogfileRequestReason(subject);

								lfr.setRequestType(1);
								m_requestTaskTroubleShooting.setRequest(lfr);
								RAMRRequest[] requests = { lfr };
								if (m_requestTaskTroubleShooting instanceof AsyncTask) {
									AsyncTaskInstrumentation
											.execute(
													(AsyncTask) m_requestTaskTroubleShooting,
													requests);
								} else {
									m_requestTaskTroubleShooting
											.execute(requests);
								}
							}
						}
					}
				});

		builder.setNegativeButton(R.string.alert_dialog_cancel, null);
		dialog = builder.create();
		DialogManager.getInstance().addDialog(dialog);
		return dialog;
	}

	private void hideSoftKeyboard(TextView tv) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(tv.getWindowToken(), 0);

	}

	/**
	 * Turns the stored group mask into the ';'-joined selection string. A null config selects all
	 * entries. A mask equal to the all value becomes just that value, for example "7". Otherwise
	 * every entry from index 1 on whose bits overlap the mask is appended: with entries
	 * "7","1","2","4", a config of 5 gives "1;4;".
	 */
	private String getListValueByConfig(MultiSelectedListPreference list,
			String configValue) {
		int allEntryValue = list.getAllEntryValue();
		String selectedValues = "";
		CharSequence[] entryValues = list.getEntryValues();
		int config = (configValue == null) ? allEntryValue : Integer
				.parseInt(configValue);

		if (config == allEntryValue) {
			selectedValues = Integer.toString(config);
		} else {
			for (int i = 1; i < entryValues.length; i++) {
				int value = Integer.parseInt((String) entryValues[i]);
				if ((config & value) != 0) {
					selectedValues += entryValues[i] + ";";
				}
			}
		}
		return selectedValues;
	}

	/**
	 * The reverse of getListValueByConfig: the selected entry values are parsed and OR-ed
	 * together. For example, "1" and "4" give 5, and a selection holding only "7" gives 7. A null
	 * selection gives 0.
	 */
	private int getConfigByListValue(MultiSelectedListPreference list) {
		String[] selectedValues = list.parseStoredValue(list.getValue());
		int res = 0;
		if (selectedValues != null) {
			res = Integer.parseInt(selectedValues[0]);
			for (int i = 1; i < selectedValues.length; i++) {
				res |= Integer.parseInt(selectedValues[i]);
			}
		}
		return res;
	}

	/**
	 * With more than one group, entry 0 is "All", and its value is the OR of every group's mask:
	 * masks 1, 2 and 4 give values "7","1","2","4". With a single group, that group is the only
	 * entry and no "All" entry is added.
	 */
	private void updateEntries(MultiSelectedListPreference list, LogItem[] items) {
		int len = items.length;
		String[] titles;
		String[] values;
		if (len > 1) {
			titles = new String[len + 1];
			values = new String[len + 1];
			LogItem item;
			int maxValue = items[0].getBitMask();
			titles[0] = "All";
			for (int i = 0; i < len; i++) {
				item = items[i];
				int bitMask = item.getBitMask();
				titles[i + 1] = item.getName();
				values[i + 1] = Integer.toString(bitMask);
				maxValue = (i == 0) ? bitMask : (maxValue | bitMask);
			}
			values[0] = Integer.toString(maxValue);
		} else {
			titles = new String[1];
			values = new String[1];

			titles[0] = items[0].getName();
			values[0] = Integer.toString(items[0].getBitMask());
		}
		list.setEntries(titles);
		list.setEntryValues(values);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reattaches this activity to a task left from before the pause and shows one dialog for
		// its state. A running task gets the progress dialog. A finished type 2 request gets the
		// clear dialog. Other requests get the cancelled, completed or failed dialog in that order
		// of checks.
		if (m_requestTaskTroubleShooting != null) {
			m_requestTaskTroubleShooting
					.setActivity(m_ActivityTroubleShootingSetting);
			RAMRRequest request = m_requestTaskTroubleShooting.getRequest();
			if (request != null) {
				if (m_requestTaskTroubleShooting.isRunning()) {
					// Show the progress dialog
					showDialog(DIALOG_PROGRESS);
				} else {
					if (request.getRequestType() == 2) {
						// Show a dialog letting the user know that the log file
						// has been deleted
						showDialog(DIALOG_COMPLETE_CLEAR);
					} else {
						if (m_requestTaskTroubleShooting.isCancelled()) {
							// Let the user know the send log action was
							// cancelled
							showDialog(DIALOG_CANCELLED_UPLOAD);
						} else {
							// Every request that posts into the static field is a LogfileRequest,
							// so the cast holds for them. A result of 0 leads to the
							// completed-upload dialog, and anything else to the failure dialog.
							LogfileRequest lfr = (LogfileRequest) request;

							if (lfr.getRequestResult() == 0) {
								// Alert the user that the log was sent
								showDialog(DIALOG_COMPLETE_UPLOAD);
							} else {
								// Let the user know that the send log action
								// failed
								showDialog(DIALOG_FAILED_LOGFILE);
							}
						}
					}
				}
			} else {
				// Request is no longer available
				destroyTask();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Detaches the activity from the task with setActivity(null). Removing the five state
		// dialogs lets the next onResume rebuild whichever one matches the task's state at that
		// time. A task with no request is discarded instead.
		if (null != m_requestTaskTroubleShooting) {
			m_requestTaskTroubleShooting.setActivity(null);
			RAMRRequest request = m_requestTaskTroubleShooting.getRequest();
			if (request != null) {
				removeDialog(DIALOG_PROGRESS);
				removeDialog(DIALOG_COMPLETE_CLEAR);
				removeDialog(DIALOG_CANCELLED_UPLOAD);
				removeDialog(DIALOG_FAILED_LOGFILE);
				removeDialog(DIALOG_COMPLETE_UPLOAD);
			} else {
				// Request is no longer available
				destroyTask();
			}
		}
	}

	/**
	 * Shows DIALOG_INVALID_CONFIG, whose OK button sets result 1 and finishes the activity.
	 */
	public void showConfigInvalidDialog() {
		showDialog(DIALOG_INVALID_CONFIG);
	}
}
