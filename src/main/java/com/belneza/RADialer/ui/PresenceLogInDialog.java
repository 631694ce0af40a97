/*
 * Builds and shows the presence login dialog from either an Activity or a Fragment, and on apply
 * sends the entered presence id and password as a password update request. Each public
 * createDialog creates a listener instance and hands it to the shared private builder. The builder
 * inflates the layout, fills the fields from configMgr, wires the buttons, shows the dialog and
 * registers it with DialogManager. The apply button calls onClick on that same instance, which
 * reads the fields the builder stored on it and starts a RAMPRequestTask owned by RADialer or by
 * SettingsPresenceScreen, depending on which constructor was used. The cancel button and a
 * back-press cancel both post message 900 to the UI engine.
 */
package com.belneza.RADialer.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.belneza.RADialer.PresencePasswordUpdateRequest;
import com.belneza.RADialer.PresenceUIEngine;
import com.belneza.RADialer.R;
import com.belneza.RADialer.RADialer;
import com.belneza.RADialer.RAMPRequestTask;
import com.belneza.RADialer.RegisterService;
import com.belneza.RADialer.dialog.DialogManager;
import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.jni.ax.AxUtils;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;
import com.belneza.RADialer.ui.mainscreen.SettingsPresenceScreen;
import com.belneza.cas.network.AuthenticateCAS;

/**
 * Handles presence (IM) Logon screen.
 */
public class PresenceLogInDialog implements DialogInterface.OnClickListener {
	/**
	 * The constructor that was used sets exactly one of mContext and mFragment;
	 * savePresenceSetting checks them to decide which screen owns the request task.
	 */
	private Activity mContext;
    public EditText mEditTextPresenceId;
    public EditText mEditTextPassWord;
    public CheckBox mCbSavePassword;

    /**
     * Static, so it holds the positive button of whichever dialog was shown last, and the password
     * watcher of every dialog toggles that one button.
     */
    private static Button mPositiveButton;

    private Fragment mFragment;

    /**
     * Initialize presence login dialog, using the activity.
     * @param context - Activity object used to create the dialog.
     */
    public PresenceLogInDialog(Activity context) {
        mContext = context;
    }

    /**
     * Initialize presence login dialog, using the fragment.
     * @param fragment - Fragment object used to create the dialog.
     */
    public PresenceLogInDialog(Fragment fragment) {
        mFragment = fragment;
    }

    /**
     * Create presence login dialog, using the activity.
     * @param context - Activity object used to create the dialog.
     * @return - An AlertDialog object.
     */
    public static AlertDialog createDialog(Activity context) {
        PresenceLogInDialog alert = new PresenceLogInDialog(context);
        return createDialog(context, alert);
    }

    /**
     * Create presence login dialog, using the fragment.
     * @param fragment - fragment object used to create the dialog.
     * @return - An AlertDialog object.
     */
    public static AlertDialog createDialog(Fragment fragment) {
        PresenceLogInDialog alert = new PresenceLogInDialog(fragment);
        return createDialog(fragment.getActivity(), alert);
    }

    /**
     * The field references are stored on alert before the builder uses it as the positive-button
     * listener, because onClick later reads those fields from the same instance.
     */
    private static AlertDialog createDialog(Context context, PresenceLogInDialog alert) {

        PresenceUIEngine peUIEngine = RegisterService.getService().getUIEngine().getPeUIEngine();
        if (peUIEngine.isShowPresenceLoginDialog()) {
            peUIEngine.setShowPresenceLoginDialog(false);
        }

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.presence_login_dialog, null);

        alert.mEditTextPresenceId = (EditText) itemView.findViewById(R.id.presence_username);
        alert.mEditTextPassWord = (EditText) itemView.findViewById(R.id.presence_password);

        // Enables apply only while the password is non-empty. The static button is read on each
        // edit, so the watcher acts on the dialog shown last, and it does nothing before any
        // dialog has been shown.
        alert.mEditTextPassWord.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mPositiveButton != null) {
                    if (TextUtils.isEmpty(s)) {
                        mPositiveButton.setEnabled(false);
                    } else {
                        mPositiveButton.setEnabled(true);
                    }
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        alert.mCbSavePassword = (CheckBox) itemView.findViewById(R.id.cb_savepassword_presence);

        String strUserName = configMgr.getStringValue(configMgr.RAConfigGroupPeEngine,
                configParams.RA_S_PE_USRER_NAME);

        alert.mEditTextPresenceId.setText(strUserName);
        // The presence id field is read-only when AuthenticateCAS.isABCSupported() is true, but it
        // still shows the stored user name.
        alert.mEditTextPresenceId.setEnabled(!AuthenticateCAS.isABCSupported());

        // Any positive stored flag counts as true; 0 or a negative value leaves the password blank
        // and the checkbox unchecked.
        int val = (int) configMgr.getIntValue(configMgr.RAConfigGroupPeEngine,
                configParams.RA_I_PE_USRER_PASSWORD_SAVE);
        boolean bSavePassword = val > 0 ? true : false;

        if (bSavePassword == true) {
            String strPassword = configMgr.getStringValue(configMgr.RAConfigGroupPeEngine,
                    configParams.RA_S_PE_USRER_PASSWORD);
            // The stored password is decrypted only to prefill the field.
            String strPasswordDecrypted = AxUtils.decryptData(strPassword);
            alert.mEditTextPassWord.setText(strPasswordDecrypted);
            alert.mCbSavePassword.setChecked(true);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.alert_dialog_presence_login);
        builder.setView(itemView);
        // Passing alert as the listener routes apply clicks to onClick on this instance.
        builder.setPositiveButton(R.string.alert_dialog_apply, alert);
        builder.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AxLog.d("PresenceLogInDialog.createDialog().onClick(): " +
                        "Presence login canceled. Triggering CAS refresh.\n");
                // The cancel button and the cancel listener below both log and send message 900,
                // so either way of backing out reaches the UI engine the same way.
                RegisterService.getService().getUIEngine().sendEmptyMessage(900);
            }
        });

        AlertDialog dialog = builder.create();

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                AxLog.d("PresenceLogInDialog.createDialog().onCancel(): " +
                        "Presence login canceled. Triggering CAS refresh.\n");
                RegisterService.getService().getUIEngine().sendEmptyMessage(900);
            }
        });

        // getButton returns the button only after show(), so the static reference is taken here.
        // The check that follows disables apply when the password starts empty, because the
        // watcher fires only on later edits.
        dialog.show();
        mPositiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        if (mPositiveButton != null && alert.mEditTextPassWord != null
                && TextUtils.isEmpty(alert.mEditTextPassWord.getText())) {
            mPositiveButton.setEnabled(false);
        }
        DialogManager.getInstance().addDialog(dialog);
        return dialog;
    }

    /**
     * OnClick event handler.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

        // Called only for the positive button, since the negative button has its own listener. The
        // fields are filled by createDialog, so an instance made by a constructor alone would fail
        // here on null fields.
        String presenceId = this.mEditTextPresenceId.getText().toString();
        String password = this.mEditTextPassWord.getText().toString();
        boolean savePassword = this.mCbSavePassword.isChecked();
        this.savePresenceSetting(presenceId, password, savePassword);
    }

    /**
     * Save presence login information.
     * @param presenceId - Presence User ID.
     * @param password - Presence password.
     * @param savePassword - whether the password should be remembered.
     */
    private void savePresenceSetting(String presenceId, String password, boolean savePassword) {

        // The request carries the RAMP user id from the common config group together with the
        // presence credentials and the remember flag.
        String userId = configMgr.getStringValue(configMgr.RAConfigGroupCommon,
                configParams.RA_S_RAMP_USR_ID);

        PresencePasswordUpdateRequest request = new PresencePasswordUpdateRequest();
        request.setUserId(userId);
        request.setPresenceId(presenceId);
        request.setPassword(password);
        request.setRememberPassword(savePassword);

        RAMPRequestTask requestTask = null;

        // The new task replaces any earlier one in the owning screen's static field; if neither
        // owner is set, no task is created and nothing is sent.
        if (mContext != null) {
            RADialer.m_requestTask = new RAMPRequestTask(mContext);
            requestTask = RADialer.m_requestTask;
        } else if (mFragment != null) {
            SettingsPresenceScreen.m_requestTask = new RAMPRequestTask(mFragment);
            requestTask = SettingsPresenceScreen.m_requestTask;
        }

        if (requestTask != null) {
            // Request type 9 is set before the task runs; the task receives the request both
            // through setRequest and as its execute argument.
            request.setRequestType(9);
            requestTask.setRequest(request);
            requestTask.execute(request);
        }
    }

}
