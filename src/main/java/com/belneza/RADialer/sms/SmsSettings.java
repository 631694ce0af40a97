package com.belneza.RADialer.sms;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.belneza.RADialer.jni.ax.AxLog;

/**
 * Every key below lives in the one preferences file from getSharedPreferences().
 * isSmsSharedPreferencesKey must list each of them, so a new key has to be added there as well.
 */
public class SmsSettings {

	// The is the key used for storing the registration ID assigned by Google
	// Cloud Messaging (GCM) for this application.
	public static final String PROPERTY_GCM_REG_ID = "sms_gcm_registration_id";

	// The is the key used for storing the application's version code. We use
	// this to determine if an upgrade necessitates re-registration with GCM.
	private static final String PROPERTY_LAST_APP_VERSION = "sms_last_app_version";

	// This is the key for the field in the shared preferences for the SMS
	// Server's DeviceId number. The SMS Server DeviceId uniquely identifies
	// each device and is used to correlate device registrations between the
	// phone and the SMS Server.
	private static final String PROPERTY_SMS_DEVICE_ID = "sms_device_id";

	// This is the key for the field in the shared preferences for the phone
	// number DID that is used by this application. For Cosmos users, this is
	// their email address. For non-Cosmos users, this is their DID presence
	// number.
	private static final String PROPERTY_SMS_PHONE_NUMBER_DID = "sms_phone_number_did";

	// This is the key for the field in the shared preferences for the Sms
	// Server's PhoneNumberId number. The PhoneNumberId is a number that
	// uniquely identifies the phone number for a user on that phone number
	// with the SMS Server.
	private static final String PROPERTY_SMS_PHONE_NUMBER_ID = "sms_phone_number_id";

	// This is the key in the shared preferences that identifies whether SMS is
	// enabled or disabled. This value is set to telling us whether the server
	// has the device set up on the server with the correct phone number.
	private static final String PROPERTY_SMS_ENABLED_ID = "sms_enabled_id";

	// This is the key in the shared preferences for the sms_enabled_locally
	// flag. This flag indicates whether SMS is enabled from the point of view
	// of the RADialer's settings.
	private static final String PROPERTY_SMS_SETTINGS_ENABLED_LOCALLY = "sms_enabled_locally_id";

	// This is the key in the shared preferences for the sms_server_address
	// field. This field holds the API server address for SMS Messages.
	private static final String PROPERTY_SMS_SERVER_ADDRESS = "sms_server_address_id";

	// This is the key in the shared preferences for the InternationalAllowed
	// flag. This flag indicates whether or not international SMS messages are
	// allowed.
	private static final String PROPERTY_SMS_INTERNATIONAL_ALLOWED_ID = "sms_international_allowed_id";

	// This is the key in the shared preferences for the SMS Last Update ID.
	// This number identifies the last update from the SMS Server and starts at
	// an initial value of -1.
	private static final String PROPERTY_SMS_LAST_UPDATE_ID = "sms_last_update_id";

	// This is the key in the shared preferences that identifies whether a
	// refresh of SMS history is pending.
	private static final String PROPERTY_SMS_HISTORY_REFRESH_PENDING = "sms_history_refresh_pending";

	// This is the key in the shared preferences that identifies whether a
	// refresh of SMS settings is pending.
	private static final String PROPERTY_SMS_SETTINGS_REFRESH_PENDING = "sms_settings_refresh_pending";

	/**
	 * @return the current registration ID for application on GCM service, or
	 *         empty string if there is no existing registration ID.
	 */
	public static String getGcmRegistrationId(Context context) {
		final SharedPreferences prefs = getSharedPreferences(context);
		String registrationId = prefs.getString(PROPERTY_GCM_REG_ID, "");
		// A stored empty string is treated the same as no entry, so callers only ever have to
		// check for "".
		if (registrationId.isEmpty()) {
			registrationId = "";
		} else {
			// Check if app was updated; if so, it must clear the registration
			// ID since the existing regID is not guaranteed to work with the
			// new app version.
			int registeredVersion = prefs.getInt(PROPERTY_LAST_APP_VERSION, Integer.MIN_VALUE);
			// If the registration ID was stored without a version, the version reads as
			// Integer.MIN_VALUE. That never equals a real version code, so such an ID is always
			// discarded.
			int currentVersion = getAppVersion(context);
			// On a version mismatch the stale ID stays in the preferences and only "" is returned.
			// It is replaced only when storeGcmRegistrationId() is called again.
			if (registeredVersion != currentVersion) {
				AxLog.i("SmsSettings.getGcmRegistrationId(): App version has changed. " +
						"The app needs to re-register with Google Cloud Messaging. " +
						"currentVersion=%d registeredVersion=%d\n",
						currentVersion, registeredVersion);
				registrationId = "";
			} else {
				// Registration ID and version look okay so far. The
				// registration ID could still be invalid for different reasons,
				// but there's nothing that can be done until we talk to the
				// Google Cloud Server.
			}
		}
		return registrationId;
	}

	/**
	 * @return the current SMS Server DeviceId for this phone.
	 */
	public static long getSmsDeviceId(Context context) {
		final SharedPreferences prefs = getSharedPreferences(context);
		// 0 means "no device ID". storeSmsDeviceId() removes the key when given 0, so a cleared ID
		// also reads back as 0.
		long deviceId = prefs.getLong(PROPERTY_SMS_DEVICE_ID, 0);
		return deviceId;
	}

	/**
	 * Stores the registration ID and app version in the application's
	 * {@code SharedPreferences}.
	 *
	 * @param context application's context.
	 * @param regId registration ID
	 */
	public static void storeGcmRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getSharedPreferences(context);
		int appVersion = getAppVersion(context);
		AxLog.i("SmsSettings.storeGcmRegistrationId(): Saving GCM registration ID and app version. " +
				"regId=%s appVersion=%d\n", regId, appVersion);
		// The ID and the current version code are written in one commit. They always change
		// together, which keeps the version check in getGcmRegistrationId() meaningful.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_GCM_REG_ID, regId);
		editor.putInt(PROPERTY_LAST_APP_VERSION, appVersion);
		// commit() writes synchronously; its boolean result is ignored.
		editor.commit();
	}

	/**
	 * Stores the SMS Server DeviceId in the application's
	 * {@code SharedPreferences}.
	 *
	 * If the deviceId value is zero, this value is no longer valid and needs to
	 * be cleared.  Otherwise, it is stored.
	 *
	 * @param context application's context.
	 * @param deviceId DeviceId value of this application.
	 */
	public static void storeSmsDeviceId(Context context, long deviceId) {
		final SharedPreferences prefs = getSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		// 0 is the "invalid" marker. The key is removed rather than storing 0, so the stored entry
		// is always a non-zero ID.
		if (deviceId == 0) {
			// The SMS Server DeviceId is not valid. Clear the stored value.
			AxLog.i("SmsSettings.storeSmsDeviceId(): Clearing SMS Server Device ID.\n");
			editor.remove(PROPERTY_SMS_DEVICE_ID);
		} else {
			// We have a valid SMS Server DeviceId to store.
			AxLog.i("SmsSettings.storeSmsDeviceId(): Saving SMS Server Device ID. deviceId=%d\n", deviceId);
			editor.putLong(PROPERTY_SMS_DEVICE_ID, deviceId);
		}
		editor.commit();
	}

	public static SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences("RADialerSharedPref",
				Context.MODE_PRIVATE);
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
		// versionCode is the integer build number that getGcmRegistrationId() compares against the
		// stored one.
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Should never happen
			AxLog.exception("SmsSettings.getAppVersion(): Failed to get application version code.", e);
			// Any lookup failure becomes an unchecked exception, which reaches callers of both GCM
			// ID methods.
			throw new RuntimeException("Application package name not found. " + e);
		}
	}

	/**
	 * Stores the Phone Number related settings in the application's
	 * {@code SharedPreferences}.
	 *
	 * @param context application's context.
	 * @param phoneNumberDid phone number DID such as an email address.
	 * @param phoneNumberId SMS Server phone number ID.
	 * @param smsEnabledOnServer status of SMS on server.
	 * @param internationalAllowed status of international SMS on the server.
	 */
	public static void storePhoneNumber(Context context,
										String phoneNumberDid,
										long phoneNumberId,
										boolean smsEnabledOnServer,
										boolean internationalAllowed) {
		AxLog.i("SmsSettings.storePhoneNumber(): Saving SMS settings. did=%s id=%d " +
				"smsEnabledOnServer=%s internationalAllowed=%s\n",
				phoneNumberDid, phoneNumberId,
				(smsEnabledOnServer ? "true" : "false"),
				(internationalAllowed ? "true" : "false"));
		final SharedPreferences prefs = getSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		// All four phone-number values go in one commit, so readers never see a DID paired with
		// another number's ID or flags. The last update ID is not touched here.
		editor.putString(PROPERTY_SMS_PHONE_NUMBER_DID, phoneNumberDid);
		editor.putLong(PROPERTY_SMS_PHONE_NUMBER_ID, phoneNumberId);
		editor.putBoolean(PROPERTY_SMS_ENABLED_ID, smsEnabledOnServer);
		editor.putBoolean(PROPERTY_SMS_INTERNATIONAL_ALLOWED_ID, internationalAllowed);
		editor.commit();
	}

	/**
	 * Clears the Phone Number related settings from the application's
	 * {@code SharedPreferences}.
	 *
	 * @param context application's context.
	 */
	public static void clearPhoneNumber(Context context) {
		AxLog.i("SmsSettings.clearPhoneNumber(): Clearning SMS settings.\n");
		final SharedPreferences prefs = getSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		// Defaults are written instead of removing the keys. After a clear, hasSmsEnabled() still
		// returns true and getPhoneNumberDid() returns "" rather than null.
		editor.putString(PROPERTY_SMS_PHONE_NUMBER_DID, "");
		editor.putLong(PROPERTY_SMS_PHONE_NUMBER_ID, 0);
		editor.putBoolean(PROPERTY_SMS_ENABLED_ID, false);
		editor.putBoolean(PROPERTY_SMS_INTERNATIONAL_ALLOWED_ID, false);
		// -1 is the same default getLastUpdateId() returns, so the next update count starts from
		// scratch. The device ID, GCM ID, server address, local flag and refresh flags are left as
		// they are.
		editor.putLong(PROPERTY_SMS_LAST_UPDATE_ID, -1);
		editor.commit();
	}

	/**
	 * Stores the Last Update ID in the application's {@code SharedPreferences}.
	 *
	 * @param context application's context.
	 * @param lastUpdateId Last Update ID to remember.
	 */
	public static void storeLastUpdateId(Context context, long lastUpdateId) {
		AxLog.i("SmsSettings.setLastUpdateId(): Saving last update ID. lastUpdateId=%d\n", lastUpdateId);
		final SharedPreferences prefs = getSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(PROPERTY_SMS_LAST_UPDATE_ID, lastUpdateId);
		editor.commit();
	}

	/**
	 * @return the current Phone Number DID for this phone.
	 */
	public static String getPhoneNumberDid(Context context) {
		final SharedPreferences prefs = getSharedPreferences(context);
		// null means a DID was never stored; "" means clearPhoneNumber() has run.
		return prefs.getString(PROPERTY_SMS_PHONE_NUMBER_DID, null);
	}

	/**
	 * @return the current Phone Number ID for this phone.
	 */
	public static long getPhoneNumberId(Context context) {
		final SharedPreferences prefs = getSharedPreferences(context);
		return prefs.getLong(PROPERTY_SMS_PHONE_NUMBER_ID, 0);
	}

	/**
	 * @return true if the SMS enabled flag has been recorded in the shared
	 *         preferences.
	 */
	public static boolean hasSmsEnabled(Context context) {
		final SharedPreferences prefs = getSharedPreferences(context);
		// This tests only that the key exists, not its value. It stays true after
		// clearPhoneNumber() because that method writes false instead of removing the key.
		return prefs.contains(PROPERTY_SMS_ENABLED_ID);
	}

	/**
	 * @return true if SMS messages are enabled for the user and the application.
	 */
	public static boolean getSmsEnabled(Context context) {
		// Both flags must be true. The local flag defaults to true, so until the user turns it off
		// the server flag alone decides.
		return getSmsEnabledLocally(context) && getSmsEnabledOnServer(context);
	}

	/**
	 * @return true if SMS messages are enabled for the user according to the
	 *         SMS Server. The application may not have sms enabled locally
	 *         within the RADialer's settings.
	 */
	public static boolean getSmsEnabledOnServer(Context context) {
		final SharedPreferences prefs = getSharedPreferences(context);
		return prefs.getBoolean(PROPERTY_SMS_ENABLED_ID, false);
	}

	/**
	 * @return true if international SMS messages are allowed.
	 */
	public static boolean getInternationalAllowed(Context context) {
		final SharedPreferences prefs = getSharedPreferences(context);
		return prefs.getBoolean(PROPERTY_SMS_INTERNATIONAL_ALLOWED_ID, false);
	}

	/**
	 * @return the last update ID. When the application begins, this value will
	 * start at -1.
	 */
	public static long getLastUpdateId(Context context) {
		final SharedPreferences prefs = getSharedPreferences(context);
		// -1 matches the value clearPhoneNumber() writes, so "never set" and "cleared" look the
		// same.
		return prefs.getLong(PROPERTY_SMS_LAST_UPDATE_ID, -1);
	}

	/**
	 * Sets or clears the flag that tells whether a refresh of
	 * SMS Message history is pending.
	 *
	 * Using a value of true indicates a refresh is pending and should be
	 * performed.  Using a value of false indicates that a refresh is not
	 * pending which is its initial value.
	 *
	 * @param context application's context.
	 * @param value value to set in shared preferences.
	 */
	public static void setSmsHistoryRefreshPending(Context context, boolean value) {
		AxLog.d("SmsSettings.setSmsHistoryRefreshPending(): value=%s\n", (value ? "true" : "false"));
		final SharedPreferences prefs = getSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PROPERTY_SMS_HISTORY_REFRESH_PENDING, value);
		editor.commit();
	}

	/**
	 * @return true if a refresh of SMS message history is pending and should be
	 *         performed.
	 */
	public static boolean getSmsHistoryRefreshPending(Context context) {
		final SharedPreferences prefs = getSharedPreferences(context);
		return prefs.getBoolean(PROPERTY_SMS_HISTORY_REFRESH_PENDING, false);
	}

	/**
	 * Sets or clears the flag that tells whether a refresh of
	 * SMS related settings is pending.
	 *
	 * Using a value of true indicates a refresh is pending and should be
	 * performed.  Using a value of false indicates that a refresh is not
	 * pending which is its initial value.
	 *
	 * @param context application's context.
	 * @param value value to set in shared preferences.
	 */
	public static void setSmsSettingsRefreshPending(Context context, boolean value) {
		AxLog.d("SmsSettings.setSmsSettingsRefreshPending(): value=%s\n", (value ? "true" : "false"));
		final SharedPreferences prefs = getSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PROPERTY_SMS_SETTINGS_REFRESH_PENDING, value);
		editor.commit();
	}

	/**
	 * @return true if a refresh of SMS related settings is pending and should
	 *         be performed.
	 */
	public static boolean getSmsSettingsRefreshPending(Context context) {
		final SharedPreferences prefs = getSharedPreferences(context);
		return prefs.getBoolean(PROPERTY_SMS_SETTINGS_REFRESH_PENDING, false);
	}

	/**
	 * Sets  the flag that indicates if SMS is enabled locally within the
	 * application.
	 *
	 * @param context application's context.
	 * @param value value to set in shared preferences.
	 */
	public static void setSmsEnabledLocally(Context context, boolean value) {
		AxLog.d("SmsSettings.setSmsEnabledLocally(): value=%s\n", (value ? "true" : "false"));
		final SharedPreferences prefs = getSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PROPERTY_SMS_SETTINGS_ENABLED_LOCALLY, value);
		editor.commit();
	}

	/**
	 * @return the value that specifies if SMS is enabled locally within the
	 *         application's settings. Returns the value in the shared
	 *         preferences or true if an entry in the shared preferences is not
	 *         found.
	 */
	public static boolean getSmsEnabledLocally(Context context) {
		final SharedPreferences prefs = getSharedPreferences(context);
		// The default is true: SMS counts as locally enabled until setSmsEnabledLocally(false) is
		// called.
		return prefs.getBoolean(PROPERTY_SMS_SETTINGS_ENABLED_LOCALLY, true);
	}

	/**
	 * Sets  or clears the field for this elements value in the shared
	 * preferences.
	 *
	 * @param context application's context.
	 * @param value value to set in shared preferences.
	 */
	public static void storeSmsServerAddress(Context context, String value) {
		AxLog.d("SmsSettings.storeSmsServerAddress(): value=%s\n", value);
		final SharedPreferences prefs = getSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		// null is stored as "", so getSmsServerAddress() returns "" both when unset and when
		// cleared.
		if (value == null) {
			value = "";
		}
		editor.putString(PROPERTY_SMS_SERVER_ADDRESS, value);
		editor.commit();
	}

	/**
	 * @return the value that stores the API server address for SMS Messages.
	 *         Returns the value in the shared preferences or an empty string if
	 *         an entry in the shared preferences has no been set.
	 */
	public static String getSmsServerAddress(Context context) {
		final SharedPreferences prefs = getSharedPreferences(context);
		return prefs.getString(PROPERTY_SMS_SERVER_ADDRESS, "");
	}

	public static boolean isSmsSharedPreferencesKey(String key, boolean refreshFlags) {
		// The two refresh-pending keys count as SMS keys only when refreshFlags is true. All other
		// keys count regardless.
		return (PROPERTY_GCM_REG_ID.equals(key) ||
				PROPERTY_LAST_APP_VERSION.equals(key) ||
				PROPERTY_SMS_DEVICE_ID.equals(key)  ||
				PROPERTY_SMS_SERVER_ADDRESS.equals(key)  ||
				PROPERTY_SMS_PHONE_NUMBER_DID.equals(key) ||
				PROPERTY_SMS_PHONE_NUMBER_ID.equals(key) ||
				PROPERTY_SMS_ENABLED_ID.equals(key) ||
				PROPERTY_SMS_SETTINGS_ENABLED_LOCALLY.equals(key) ||
				PROPERTY_SMS_INTERNATIONAL_ALLOWED_ID.equals(key) ||
				PROPERTY_SMS_LAST_UPDATE_ID.equals(key) ||
				(refreshFlags && (PROPERTY_SMS_HISTORY_REFRESH_PENDING.equals(key) ||
				                 PROPERTY_SMS_SETTINGS_REFRESH_PENDING.equals(key))));
	}

}
