/*
 * Drives the CAS login UI from broadcast actions: it shows a username and password dialog,
 * dismisses it, shows error alerts, or starts a background thread that runs
 * CasManager.determineCredentials. Dialogs are built on the UI thread of the activity returned by
 * RADialer.getContext. They report back through the application's shared CASCredentials object,
 * waking a thread blocked in waitForProducer with OK or cancel. Both dialog references are static,
 * so a later broadcast handled by another receiver instance can still dismiss them.
 */
package com.belneza.RADialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.belneza.RADialer.cas.CasManager;
import com.belneza.RADialer.dialog.DialogManager;
import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.jni.ax.AxUtils;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;

public class CASReceiver extends BroadcastReceiver {
	
	private AlertDialog.Builder builder; 
	private static AlertDialog alertDialog;
	private static AlertDialog dialog;
	/**
	 * Refreshed on every onReceive call. It must be an Activity for runOnUiThread and
	 * getCurrentFocus.
	 */
	private Activity mContext;
	/**
	 * Non-null while a login thread runs. The thread clears it when determineCredentials returns.
	 */
	private Thread casLoginThread;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts are dropped when there is no activity, since the dialogs and strings below
		// need one.
		mContext = RADialer.getContext();
		if(mContext == null) {
			return;
		}
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (action == null) {
			return;
		}
		AxLog.d("CASReceiver.onReceive(): received " + action + " \n");

		if ("Cas.trigger_show_login_dialog".equals(action)) {
			if (configMgr.isServerCosmo()) {
				AxLog.d("CASReceiver.onReceive(): received CAS_INTENT_SHOW_LOGIN_DIALOG but server is Cosmo, we dont need username or password, so dismiss the request\n");
			} else {
			    // Read once and captured by every listener below. It may be null, so each use is
			    // null-checked.
			    final CASCredentials credentials = ((RADialerApp)mContext.getApplicationContext()).casCredentials;
				mContext.runOnUiThread(new Runnable() {
					public void run() {
						boolean isClientEnabled = RADialer.isClientEnabled(mContext);
						if(isClientEnabled) {
						LayoutInflater factory = LayoutInflater.from(mContext);
						final View itemView = factory.inflate(R.layout.presence_login_dialog, null);
						final EditText editTextUserName = (EditText) itemView.findViewById(R.id.presence_username);
						final EditText editTextPassWord = (EditText) itemView.findViewById(R.id.presence_password);
						final CheckBox cbSavePassword = (CheckBox) itemView.findViewById(R.id.cb_savepassword_presence);

						//initialize check state according to current config.
						int nVal = (int)configMgr.getIntValue(configMgr.RAConfigGroupCommon, configParams.RA_S_CAS_USRER_PASSWORD_SAVE);
						boolean isCheck = false;
						// A stored value of -1 means unset and leaves the box unchecked. Any
						// positive value checks it, and 0 unchecks it.
						if(nVal != -1) {
							isCheck = (nVal > 0 ? true : false);
						}
						cbSavePassword.setChecked(isCheck);

						// load saved username (if exist)
						String strUserName = (credentials == null) ? null : credentials.getUserName();
						// Values held in the credentials object win over saved config, and an
						// empty string counts as missing.
						if(strUserName == null || strUserName.length() == 0) {
							strUserName = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_CAS_USR_NAME);
						}
						editTextUserName.setText(strUserName);	

						// load saved password (if exist)
						String strPassword = (credentials == null) ? null : credentials.getPassword();
						if(strPassword == null || strPassword.length() == 0) {
							String strEncryptedPassword = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_CAS_USR_PASSWD);
							// The stored password is kept encrypted. It is decrypted only when
							// non-empty; otherwise the field gets null.
							if(strEncryptedPassword != null && strEncryptedPassword.length() > 0) {
				    			strPassword = AxUtils.decryptData(strEncryptedPassword);
							}
						}
						editTextPassWord.setText(strPassword);	

						builder = new AlertDialog.Builder(mContext);
						builder.setView(itemView);
						builder.setTitle(R.string.alert_dialog_cas_login);
						builder.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
		
							public void onClick(DialogInterface dialog, int whichButton) {

								if (mContext != null) {
									InputMethodManager imm = (InputMethodManager) mContext
											.getSystemService(Context.INPUT_METHOD_SERVICE);
									View v = mContext.getCurrentFocus();
									if (v != null) {
										imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
									}
								}

								dialog.dismiss();
								
								// dismiss above also fires the dismiss listener, which calls
								// notifyCancel too. Repeating it only sets the same flags again.
								if (credentials != null) {
									credentials.notifyCancel();
								}

							}
						});
						builder.setPositiveButton(R.string.alert_dialog_apply, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							    
								String username = editTextUserName.getText().toString();
								String password = editTextPassWord.getText().toString();
								boolean savePassword = cbSavePassword.isChecked();
								// Settings are persisted before the waiter is woken with the
								// entered values.
								saveCasCredentials(username, password, savePassword);
								// Hide keyboard
								InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
								View v = mContext.getCurrentFocus();
								if (v != null) {
									imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
								}
								((AlertDialog) dialog).setOnDismissListener(null);
								dialog.dismiss();

								if (credentials != null) {
									credentials.notifyOK(username, password);
								}

							}
						
							private void saveCasCredentials(String userName, String password, boolean savePassword) {
								configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_CAS_USR_NAME, userName);
								if(savePassword == true) {
									String encryptedPasswd = (savePassword == true ? AxUtils.encryptData(password) : "");
									configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_CAS_USR_PASSWD, encryptedPasswd);
								} else {
									configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_CAS_USR_PASSWD, "");
								}
								configMgr.setIntValue(configMgr.RAConfigGroupCommon, configParams.RA_S_CAS_USRER_PASSWORD_SAVE, savePassword == true ? 1L : 0L);
							}
						});
						// Only one login dialog is kept. Dismissing an older one triggers its own
						// dismiss listener.
						if (alertDialog != null) {
							alertDialog.dismiss();
							alertDialog = null;
						}
						alertDialog = builder.create();
						// Any dismissal other than apply (cancel button, back, the dismiss action
						// or replacement by another dialog) reports cancel, so a waiter is
						// released even without a button press.
						alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
							    if (credentials != null) {
							        credentials.notifyCancel();
							    }
							}
						});
						DialogManager.getInstance().addDialog(alertDialog);
						alertDialog.show();
						}
					}
				});
			}
		} 
		else if ("Cas.trigger_dismiss_login_dialog".equals(action)) {
			// Dismissing a dialog whose window is gone can throw IllegalArgumentException. Here it
			// is only logged.
			try {
				if (alertDialog != null) {
					alertDialog.dismiss();
				}
			} catch (IllegalArgumentException ex) {
				AxLog.d("CASReceiver.onReceive(): CAS_INTENT_DISMISS_LOGIN_DIALOG " + ex.getMessage() + "\n");
			}
		} 
		else if ("Cas.trigger_mobile_access_not_allowed".equals(action)) {
			String alert = mContext.getString(R.string.err_no_mobile_access);
			showAlertDialog(alert);
		} 
		else if ("Cas.trigger_validate_failed".equals(action)) {
			// The message comes from the "alert" extra and may be null.
			String alert = intent.getStringExtra("alert");
			showAlertDialog(alert);
		} 
		else if ("Cas.trigger_communicator_login".equals(action)) {
			if(!RADialer.isCasInteractionAllowed()) {
				AxLog.d("CASReceiver.onReceive(): CAS_INTENT_TRIGGER_COMMUNICATOR_LOGIN ignored, CAS interaction not allowed.\n");
				return;
			}
			// Only one determineCredentials thread runs at a time per receiver instance. Later
			// triggers are ignored until it ends.
			if (casLoginThread != null) {
				AxLog.d("CASReceiver.onReceive(): Ignored, casLoginThread already exists.\n");
				return;
			}
			casLoginThread = new Thread() {
				public void run() {
					CasManager.getInstance().determineCredentials();
					casLoginThread = null;
				}
			};
			casLoginThread.start();
		}

	}

	/**
	 * Closes any open login dialog, whose dismiss listener reports cancel, and any earlier alert
	 * before showing the new one. OK reports success with null values, and back or cancel reports
	 * cancel.
	 */
	private void showAlertDialog(final String message) {
		mContext.runOnUiThread(new Runnable() {
			public void run() {
				final CASCredentials credentials = ((RADialerApp)mContext.getApplicationContext()).casCredentials;
				if (alertDialog != null) {
					alertDialog.dismiss();
				}
				if (dialog != null) {
					dialog.dismiss();
				}
				dialog = new AlertDialog.Builder(mContext)
						.setIcon(R.drawable.alert_dialog_icon)
						.setTitle(R.string.title_screen_belneza)
						.setMessage(message)
						.setPositiveButton(R.string.alert_dialog_cancel_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.dismiss();
										if (credentials != null) {
										    // After this, waitForProducer returns true but
										    // getUserName and getPassword return null.
										    credentials.notifyOK(null, null);
										}
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface arg0) {
							    if (credentials != null) {
							        credentials.notifyCancel();
							    }
							}
						}).create();
				DialogManager.getInstance().addDialog(dialog);
				dialog.show();
			}
		});
	}
}
