/*
 * When opened with a data URI, this activity starts ProvisionActivity with that URI and then
 * closes itself.
 */
package com.belneza.RADialer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.belneza.RADialer.jni.ax.AxLog;

/**
 * Handles provisioning URLs and forwards their data to ProvisionActivity.
 */
public class UrlProvisioningActivity extends RADActivity {

    static final String TAG = "UrlProvisioningActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CrashHandler.Install();
        super.onCreate(savedInstanceState);

        Uri data = (getIntent() != null) ? getIntent().getData() : null;
        // Without a data URI, the activity is not finished and stays open.
        if(data != null) {

            AxLog.i(TAG + ".onCreate(): Processing Provisioning URL.\n");

            UrlProvisioningActivity.launchProvisionActivityWithDataFromUrlParameters(this);
            finish();
        }
    }

    /**
     * Finishes any running ProvisionActivity first, so only one instance receives the URL, then
     * starts a new one with the caller's data URI. The provision_from_url extra is set to true.
     * fromProvisionActivity is copied only when it is true.
     */
    static public void launchProvisionActivityWithDataFromUrlParameters(Activity context) {

        if (ProvisionActivity.getContext() != null) {
            ProvisionActivity.getContext().finish();
        }

        Intent data = new Intent(context, ProvisionActivity.class);
        data.putExtra("provision_from_another_activity", false);
        data.putExtra("provision_from_url", true);

        Uri uri = context.getIntent().getData();
        data.setData(uri);

        if (context.getIntent().getBooleanExtra("fromProvisionActivity", false))
            data.putExtra("fromProvisionActivity", true);

        AxLog.i(TAG + ".launchProvisionActivityWithDataFromUrl(): Starting ProvisionActivity.\n");

        context.startActivity(data);    // Provisioning URL handler.
    }
}
