/*
 * Activity that shows one reverse dial notification dialog each time it resumes, and finishes when
 * that dialog is dismissed or answered or the activity pauses. onResume takes the pending
 * notification from the UI engine, clears it there, and shows the dialog, which onCreateDialog
 * builds through ReverseDialNotificationManager. The static instance points at the resumed
 * activity so that close() can finish it from elsewhere.
 */
package com.belneza.RADialer.ui;

import android.app.Dialog;
import android.content.DialogInterface;

import com.belneza.RADialer.RADActivity;
import com.belneza.RADialer.RegisterService;
import com.belneza.RADialer.jni.callcontrol.CcApi;

/**
 * Displays reverse dial notification dialog.
 */
public class ReverseDialNotificationDialog extends RADActivity implements DialogInterface.OnClickListener {
    private static final int REVERSEDIAL_DIALOG = 1;
    private static ReverseDialNotificationDialog instance = null;

    /**
     * Closes the currently shown notification activity, if any.
     */
    public static void close() {
        if (instance != null) {
            instance.finish();
            instance = null;
        }
    }

    public static final String CALL_ID = "call_id";

    public static final String PARTY = "party";

    public static final String STATUS_CODE = "status_code";

    public static final String REASON = "reason";
    private CcApi.reverseDialMsgObj mRvObj;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
        instance = this;
        // The notification is read and then removed from the engine, so each one is shown once; a
        // later resume gets whatever the engine holds at that time.
        mRvObj = RegisterService.getService().getUIEngine().getRvNotification();
        RegisterService.getService().getUIEngine().removeRvNotification();
        showDialog(REVERSEDIAL_DIALOG);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        super.onPause();
        // removeDialog discards the managed dialog, so onCreateDialog builds a fresh one for the
        // next notification.
        removeDialog(REVERSEDIAL_DIALOG);
        finish();
        instance = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected android.app.Dialog onCreateDialog(int id) {
        Dialog dialog = ReverseDialNotificationManager.createNotificationDialog(this, mRvObj);
        // When no dialog can be built, the activity finishes at once and null is returned.
        if (dialog == null) {
            finish();
        } else {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Dismissal is handled like a button click, so every dismissal ends the
                    // activity.
                    ReverseDialNotificationDialog.this.onClick(dialog, 0);
                }
            });
        }
        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        finish();
        instance = null;
    }
}
