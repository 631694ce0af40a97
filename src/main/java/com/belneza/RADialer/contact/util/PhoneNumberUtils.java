/*
 * Normalizes phone number strings to E.164, formats them for international display and checks
 * their validity, all against a home region read from the SIM through the running RegisterService
 * and cached in a static field. normalize tries cheap digit-count rules first (leading plus, then
 * US-only prefix and length cases) and calls libphonenumber only when none of them matches. Until
 * a non-empty SIM country is found the cache stays null, so every call retries the lookup.
 */
package com.belneza.RADialer.contact.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.belneza.RADialer.RegisterService;

public class PhoneNumberUtils {
    /**
     * Null until a non-empty SIM country has been read; once set it is never reset.
     */
    private static String homeCountryIso = null;

    /**
     * Cleans up the phone number, preferring the E.164 form.
     *
     * @param phoneNumber Phone Number.
     * @return              Normalized Phone Number.
     */
    static public String normalize(String phoneNumber) {
        if (!TextUtils.isEmpty(phoneNumber)) {
            final String countryIso = getHomeCountryIso();
            final boolean hasLeadingPlus = phoneNumber.startsWith("+");
            // Keeps digits only, so "+1 (555) 123-4567" becomes "15551234567".
            final String normalizedPhoneNumber =
                    phoneNumber.replaceAll("[^\\d]", "");
            boolean foundNumber = false;
            // A leading plus with 8 to 13 digits is taken as already international, e.g. "+44 20
            // 1234 5678" gives 12 digits and "+442012345678".
            if (hasLeadingPlus && (normalizedPhoneNumber.length() > 7) && (normalizedPhoneNumber.length() < 14)) {
                phoneNumber = "+" + normalizedPhoneNumber;
                foundNumber = true;
            }
            // These rules apply only when the cached region is exactly "US"; with an unknown
            // (null) region they are skipped.
            if ("US".equals(countryIso) && !foundNumber) {
                // International?
                if (normalizedPhoneNumber.startsWith("011")) {
                    // Drops the "011" dialing prefix, e.g. "011441234567" becomes "+441234567".
                    phoneNumber = "+" + normalizedPhoneNumber.substring(3);
                    foundNumber = true;
                }
                // Local?
                else {
                    // Starts with the one?
                    if (normalizedPhoneNumber.startsWith("1")) {
                        // Only an 11-digit number starting with 1 is treated as country code 1
                        // here; other lengths fall through to library parsing.
                        if (normalizedPhoneNumber.length() == 11) {
                            phoneNumber = "+" + normalizedPhoneNumber;
                            foundNumber = true;
                        }
                    }
                    // 10 digits?
                    else if (normalizedPhoneNumber.length() == 10) {
                        // Ten bare digits get country code 1, e.g. "5551234567" becomes
                        // "+15551234567".
                        phoneNumber = "+1" + normalizedPhoneNumber;
                        foundNumber = true;
                    }
                }
            }
            // Anything else?
            if (!foundNumber) {
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                Phonenumber.PhoneNumber number = null;
                try {
                    // If parsing fails, the caught exception replaces the input with its digits
                    // only, dropping any plus.
                    number = phoneUtil.parse(phoneNumber, countryIso);
                    phoneNumber = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
                } catch (NumberParseException e) {
                    // We can't parse it, so just go with the clean number
                    phoneNumber = normalizedPhoneNumber;
                }
            }
        }
        // Null or empty input is returned unchanged.
        return phoneNumber;
    }

    /**
     * Returns null without caching when the service is not running, the telephony manager is
     * missing or the SIM country is empty, so a later call tries again.
     */
    private static String getHomeCountryIso() {
        if (homeCountryIso == null) {
            RegisterService registerService = RegisterService.getService();
            if (registerService == null) {
                return homeCountryIso;
            }
            final TelephonyManager telephonyManager =
                    (TelephonyManager) registerService.getSystemService(Context.TELEPHONY_SERVICE);
            if(telephonyManager != null) {
                final String simCountryIso = telephonyManager.getSimCountryIso();
                if (!TextUtils.isEmpty(simCountryIso)) {
                    // Uppercased so it matches the "US" check in normalize.
                    homeCountryIso = simCountryIso.toUpperCase();
                }
            }
        }
        return homeCountryIso;
    }

    /**
     * Null or empty input becomes "", and input that fails to parse is returned as given.
     */
    static public String formatForDisplay(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            phoneNumber = "";
        } else {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            try {
                Phonenumber.PhoneNumber number = phoneUtil.parse(phoneNumber, getHomeCountryIso());
                phoneNumber = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            } catch (NumberParseException e) {
            }
        }

        return phoneNumber;
    }

    /**
     * Validates the number against the home country of the SIM.
     */
    static public boolean isValidNumber(String phoneNumber) {
        boolean result = false;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            // A parse failure leaves result false.
            Phonenumber.PhoneNumber number = phoneUtil.parse(phoneNumber, getHomeCountryIso());
            result = phoneUtil.isValidNumber(number);
        } catch (NumberParseException e) {
        }
        return result;
    }
}
