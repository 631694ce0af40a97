package com.belneza.RADialer.ui.mainscreen;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.Window;

import com.belneza.RADialer.ConnectionObject;
import com.belneza.RADialer.RADialer;
import com.belneza.RADialer.RADialerUIEngine;
import com.belneza.RADialer.RegisterService;
import com.belneza.RADialer.jni.commmgr.ComManager;
import com.belneza.RADialer.ui.NetworkConnectionLayout;

/**
 * What NetworkStatusScreen shows, as a popup: the last connection state the UI engine has seen,
 * then every change ComManager reports while the dialog is up.
 */
public class NetworkStatusDialog extends DialogFragment implements ComManager.ConnectionStausListener {

    private NetworkConnectionLayout mView;
    private ComManager mComManager;
    private final Handler mHandler = new Handler();

    /**
     * Used by the fragment manager when it restores the dialog.
     */
    public NetworkStatusDialog() {
    }

    /**
     * The dialog is built on the activity it is shown in, so the context is not kept.
     */
    public NetworkStatusDialog(Context context) {
        this();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mView = new NetworkConnectionLayout(getActivity());
        mView.setPopUp(true);

        RADialerUIEngine engine = RADialerUIEngine.getInstance();
        ConnectionObject connection = (engine != null) ? engine.getCurrentConnectionObject() : null;
        // Before the first report there is nothing to show, except "not provisioned", for which
        // the layout does not read the object.
        if (connection != null || !RADialer.isProvisioned()) {
            mView.updateUI(connection);
        }

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(mView);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * Asks for a fresh state; the reply comes through onConnectionStausChange.
     */
    @Override
    public void onStart() {
        super.onStart();
        RegisterService service = RegisterService.getService();
        mComManager = (service != null) ? service.getComManager() : null;
        if (mComManager != null) {
            mComManager.addConnectionStatusListener(this);
            mComManager.requestConnectionStatus();
        }
    }

    @Override
    public void onStop() {
        if (mComManager != null) {
            mComManager.removeConnectionStatusListener(this);
        }
        super.onStop();
    }

    /**
     * May be called off the UI thread, so the update is posted.
     */
    @Override
    public void onConnectionStausChange(boolean bSuccessful, boolean bWifi, boolean bVoice,
            String registrationStatus, String error, String time, String connectionType) {
        final ConnectionObject connection = new ConnectionObject(bWifi, bSuccessful, bVoice,
                registrationStatus, error, time, connectionType);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mView != null) {
                    mView.updateUI(connection);
                }
            }
        });
    }

    @Override
    public void onCertificateNeedConfirm(int sslErrorCode, String subjectName) {
    }
}
