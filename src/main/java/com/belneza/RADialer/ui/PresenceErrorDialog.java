package com.belneza.RADialer.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.belneza.RADialer.R;
import com.belneza.RADialer.RADActivity;
import com.belneza.RADialer.dialog.DialogManager;

/**
 * Activity that shows one presence error, taken from the ERROR_STRING intent extra, in an OK
 * dialog, and finishes when the dialog is dismissed or the activity is paused. A static reference
 * to the running instance lets closeErrorDialog finish it from anywhere.
 */
public class PresenceErrorDialog extends RADActivity implements DialogInterface.OnClickListener {

	public static final String ERROR_STRING = "error_string";
	private static final int PRESENCE_ERROR_DIALOG = 1;
	
	/**
	 * Set in onResume and cleared on pause, OK or closeErrorDialog, so it points at the visible
	 * instance only.
	 */
	private static PresenceErrorDialog instance;
	private String mError;
	
	public static void closeErrorDialog()
	{
		if(instance != null)
		{
			instance.finish();
			instance = null;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		instance = this;
		mError = getIntent().getStringExtra(ERROR_STRING);
		// A missing or blank message closes the activity without showing anything.
		if(mError == null || mError.trim().length() == 0)
		{
			finish();
		} else {
			showDialog(PRESENCE_ERROR_DIALOG);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen discards the dialog and ends the activity, so a stale error is never
		// shown again on return.
		removeDialog(PRESENCE_ERROR_DIALOG);
		finish();
		instance = null;
	}

	@Override
	protected  Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.alert_dialog_presence_error);
		builder.setMessage(mError);
		builder.setPositiveButton(R.string.alert_dialog_ok, this);
		AlertDialog presenceErrorDialog = builder.create();
		// Registers the dialog with the shared DialogManager.
		DialogManager.getInstance().addDialog(presenceErrorDialog);
		return presenceErrorDialog;
	
	}

    
	@Override
	public void onClick(DialogInterface dialog, int which) {
		finish();
		instance = null;
	}
}
