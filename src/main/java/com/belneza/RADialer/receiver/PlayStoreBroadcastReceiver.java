/*
 * Receives a broadcast carrying a "referrer" extra and saves that value in the app's private
 * shared preferences under INSTALL_CONTENT, so other code can read it later.
 */
package com.belneza.RADialer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class PlayStoreBroadcastReceiver extends BroadcastReceiver {
    /** Shared preferences key under which the install referrer is stored */
    public static final String INSTALL_CONTENT = "PlayStoreInstallContent";

    @Override
    public void onReceive(Context context, Intent data) {
        // This is null when the intent carries no "referrer" extra.
        String installData = data.getStringExtra("referrer");

        SharedPreferences sharedPreferences = context.getSharedPreferences("RADialerSharedPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString( INSTALL_CONTENT, installData );
        // commit() writes synchronously, so the value is stored before onReceive returns.
        editor.commit();

        Log.e("LOOKHERE", "DATA IS " + installData);
    }
}
