/*
 * Shows a login dialog for a CAS id and password and, on apply, sends them as a password update
 * request through a RAMPRequestTask. createDialog builds and shows the dialog only when no other
 * login or change-password dialog is open and configMgr.isServerCosmo() is false. Otherwise it
 * returns null, so callers must check. The instance given to the builder is the positive button's
 * listener and reads the two EditTexts that createDialog fills in. Which constructor made the
 * instance decides whether the task is tied to an Activity or a Fragment.
 */
package com.belneza.RADialer.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.belneza.RADialer.CASPasswordUpdateRequest;
import com.belneza.RADialer.R;
import com.belneza.RADialer.RADialer;
import com.belneza.RADialer.RAMPRequestTask;
import com.belneza.RADialer.RAMRRequest;
import com.belneza.RADialer.dialog.DialogManager;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;
import com.belneza.RADialer.ui.mainscreen.SettingsPresenceScreen;

public class CASServerLoginDialog implements android.content.DialogInterface.OnClickListener {
	
	public EditText mEditTextPresenceId;
	public EditText mEditTextPassWord;
	private Activity mContext;
	private Fragment mFragment;
	/**
	 * This static flag allows only one login dialog at a time. Cancel, the negative button, or a
	 * failure to create a request task resets it; after apply, RAMPRequestTask resets it when the
	 * request ends.
	 */
	public static boolean isShown = false;
	/**
	 * This field is static, so the password watcher enables or disables only the most recently
	 * shown dialog's apply button.
	 */
	private static Button mPositiveButton;

	public CASServerLoginDialog(Activity context) {
		mContext = context;
	}
	
	public CASServerLoginDialog(Fragment fragment) {
		mFragment = fragment;
	}

	public static AlertDialog createDialog(Activity context) {
		CASServerLoginDialog alert = new CASServerLoginDialog(
				context);
		return createDialog(context, alert);
	}
	
	public static AlertDialog createDialog(Fragment fragment) {
		CASServerLoginDialog alert = new CASServerLoginDialog(
				fragment);
		return createDialog(fragment.getActivity(), alert);
	}

	private static AlertDialog createDialog(Context context, CASServerLoginDialog alert) {
		AlertDialog resultDialog = null;
		// isShown is set here, before the dialog exists, so a second call cannot open another
		// dialog.
		if (!isShown && !ChangePasswordDialog.isShown && !configMgr.isServerCosmo()) {
			isShown = true;
			// Get the layout inflater
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View itemView = inflater.inflate(R.layout.belneza_login_dialog, null);

			// get view
			alert.mEditTextPresenceId = (EditText) itemView.findViewById(R.id.belneza_username);
			alert.mEditTextPassWord = (EditText) itemView.findViewById(R.id.belneza_password);
			alert.mEditTextPassWord.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
					// Apply is enabled only while the password field holds text; mPositiveButton
					// stays null until after show().
					if (mPositiveButton != null) {
						if (TextUtils.isEmpty(s)) {
							mPositiveButton.setEnabled(false);
						} else {
							mPositiveButton.setEnabled(true);
						};
					}
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}
				
				@Override
				public void afterTextChanged(Editable s) {

				}
			});
			// Building the AlertDialog
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			// Setting Dialog Title
			builder.setTitle(R.string.alert_dialog_belneza_login);

			// Setting the Layout of Dialog
			builder.setView(itemView);
			builder.setPositiveButton(R.string.alert_dialog_apply, alert);
			// Pressing a dialog button dismisses the dialog rather than cancelling it, so the
			// cancel listener below does not cover this button and isShown is reset here too.
			builder.setNegativeButton(R.string.alert_dialog_cancel,
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							isShown = false;
						}
					});

			// Creating the AlertDialog
			resultDialog = builder.create();
			// This covers the back press and other cancels, which do not go through the negative
			// button.
			resultDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
							isShown = false;
						}
					});
			resultDialog.show();
			
			// The button is looked up after show(), once the dialog has created it, and starts
			// disabled because the password field is empty.
			mPositiveButton = resultDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			if (mPositiveButton != null && alert.mEditTextPassWord != null) {
				if (TextUtils.isEmpty(alert.mEditTextPassWord.getText())) {
					mPositiveButton.setEnabled(false);
				}
			}
			
			DialogManager.getInstance().addDialog(resultDialog);
		}
		return resultDialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		// The CAS id is taken as typed and may be empty; only the password is gated by the apply
		// button.
		String casId = mEditTextPresenceId.getText().toString();
		String password = mEditTextPassWord.getText().toString();
		saveCASSetting(casId, password);
	}

	private void saveCASSetting(String casId, String password) {

		String userId = configMgr.getStringValue(configMgr.RAConfigGroupCommon,
				configParams.RA_S_RAMP_USR_ID);

		CASPasswordUpdateRequest request = new CASPasswordUpdateRequest();

		request.setUserId(userId);
		request.setCasId(casId);
		request.setPassword(password);

		// A dialog built from an Activity stores the task in RADialer.m_requestTask, and one built
		// from a Fragment stores it in SettingsPresenceScreen.m_requestTask. The Activity is
		// checked first.
		RAMPRequestTask requestTask = null;
		if (mContext != null) {
			RADialer.m_requestTask = new RAMPRequestTask(mContext);
			requestTask = RADialer.m_requestTask;
		} else if (mFragment != null) {
			SettingsPresenceScreen.m_requestTask = new RAMPRequestTask(mFragment);
			requestTask = SettingsPresenceScreen.m_requestTask;
		}
		if(requestTask != null) {
			// CAS password update request
			request.setRequestType(10);
			requestTask.setRequest(request);
			RAMRRequest[] params = { request };
			// An AsyncTask is started through AsyncTaskInstrumentation.execute with the same
			// parameters; anything else calls execute directly.
			if (!(requestTask instanceof AsyncTask))
				requestTask.execute(params);
			else
				AsyncTaskInstrumentation.execute((AsyncTask) requestTask, params);
		} else {
			// With no task to end the request, isShown is reset here so the dialog can be opened
			// again.
			isShown = false;
		}
	}
}
