/*
 * Stores and reads the bootstrapper server address in the shared preferences returned by
 * SmsSettings, under one fixed key. A null context is logged, makes the store do nothing and makes
 * the read return null. A null address is stored as an empty string, and a missing value reads
 * back as empty.
 */
package com.belneza.RADialer.abc;

import android.content.Context;
import android.content.SharedPreferences;

import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.sms.SmsSettings;

public class AbcSettings {

    static final String PROPERTY_BOOTSTRAPPER_SERVER_ADDRESS = "bootstrapper_server_address";

    public static void storeBootstrapperAddress(Context context, String bootstrapperAddress) {
        if (context == null) {
            AxLog.e("AbcSettings.storeBootstrapperAddress(): Failed. context=null\n");
            return;
        } else {
            SharedPreferences prefs = SmsSettings.getSharedPreferences(context);
            AxLog.d("SmsSettings.storeBootstrapperAddress(): value=%s\n",
                    bootstrapperAddress != null ? bootstrapperAddress: "(null)");
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PROPERTY_BOOTSTRAPPER_SERVER_ADDRESS,
                    bootstrapperAddress != null ? bootstrapperAddress: "");
            // commit writes the change synchronously before returning.
            editor.commit();
        }
    }

    /**
     * Callers can get three results: null when the context is null, "" when nothing or a null
     * address was stored, and otherwise the stored address.
     */
    public static String getBootstrapperAddress(Context context) {
        String bootstrapperAddress = null;
        if (context == null) {
            AxLog.e("AbcSettings.getBootstrapperAddress(): Failed. context=null\n");
        } else {
            SharedPreferences prefs = SmsSettings.getSharedPreferences(context);
            bootstrapperAddress = prefs.getString(PROPERTY_BOOTSTRAPPER_SERVER_ADDRESS, "");
        }
        return bootstrapperAddress;
    }
}
