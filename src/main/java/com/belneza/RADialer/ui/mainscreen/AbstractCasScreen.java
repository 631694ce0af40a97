/*
 * Base for main screens that change the call handling mode through CasManager and need a busy
 * spinner and error toasts. Between onResume and onPause it keeps a RegistrationObserver
 * registered with the UI engine. Each register event checks CcApi registration and passes the
 * result to onRegistrationChanged, which subclasses may extend. The spinner is a dialog:
 * showSpinner requests DIALOG_PROGRESS, onCreateDialog builds the ProgressDialog and stores it in
 * mDialogProgress, and hideSpinner removes it through DialogFragmentWrapper only if that field is
 * set.
 */
package com.belneza.RADialer.ui.mainscreen;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.Gravity;
import android.widget.Toast;

import com.belneza.RADialer.R;
import com.belneza.RADialer.RADialerUIEngine;
import com.belneza.RADialer.RegisterService;
import com.belneza.RADialer.cas.CasManager;
import com.belneza.RADialer.jni.callcontrol.CcApi;
import com.belneza.RADialer.ui.DialogFragmentWrapper;
import com.belneza.RADialer.ui.slidingmenu.framework.RADialerMainScreenAbstract;
import com.belneza.RADialer.ui.slidingmenu.framework.SlidingBaseActivity;

public abstract class AbstractCasScreen extends RADialerMainScreenAbstract implements DialogFragmentWrapper.OnCreateDialogFragmentListener{

	/**
	 * Dialog id shared by showSpinner, hideSpinner and onCreateDialog.
	 */
	public static final int DIALOG_PROGRESS = 0;
	/**
	 * Set when the spinner dialog is created and cleared by hideSpinner, which uses it to tell
	 * whether there is anything to remove.
	 */
	protected ProgressDialog mDialogProgress = null;
	
	protected RegistrationObserver registrationObserver = new RegistrationObserver();
	
	public AbstractCasScreen(Class<?> clas, int title,
			SlidingBaseActivity context) {
		super(clas, title, context);
	}

	protected class RegistrationObserver implements RADialerUIEngine.RADialerRegisterListener{

		@Override
		public void eventRegisterReceived() {
			CcApi ccApi = CcApi.getInstance();
			// A missing CcApi instance counts the same as not registered.
			boolean smrConnected = (ccApi != null && ccApi.isRegistered());
			onRegistrationChanged(smrConnected);
		}
	}
	
	protected void onRegistrationChanged(boolean smrConnectionAvailable) {
		if (smrConnectionAvailable) {
			// When the connection is available, asks CasManager to update its status if the
			// current status is older than the 2000 threshold.
			CasManager.getInstance().updateStatusIfOlderThan(2000L, false);
		}
	}
	
	/**
	 * Returns null while the register service is not running, so every caller checks the result.
	 */
	public static RADialerUIEngine getUiEngine() {
		return RegisterService.getService()!=null?RegisterService.getService().getUIEngine():null;
	} 
	
	@Override
	public void onResume() {
		super.onResume();
		RADialerUIEngine uiEngine = getUiEngine();
		// Pairs with the removal in onPause; both steps are skipped when there is no engine.
		if (uiEngine != null) {
			uiEngine.addRegisterObserver(registrationObserver);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		RADialerUIEngine uiEngine = getUiEngine();
		if (uiEngine != null) {
			uiEngine.removeRegisterObserver(registrationObserver);
		}
	}
	
	protected void showSpinner() {
		// Posted to the UI thread so that callers on any thread may use it.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getActivity().showDialog(DIALOG_PROGRESS);
			}
		});
	}

	protected void hideSpinner() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Skipped when no spinner dialog exists, so calling hideSpinner twice, or without
				// a prior showSpinner, does nothing.
				if(mDialogProgress != null) {
					 DialogFragmentWrapper.removeDialog(getFragmentManager(), DIALOG_PROGRESS);
					 mDialogProgress = null;
				}
			}
		});
	}

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
        switch(id) {
        case DIALOG_PROGRESS:
				
			// Each creation request builds a new dialog and replaces any earlier reference.
			mDialogProgress = new ProgressDialog(getActivity());
			
			if (mDialogProgress != null) {
				mDialogProgress.setTitle(R.string.alert_dialog_sending);
				mDialogProgress.setMessage(getActivity().getString(R.string.alert_dialog_please_wait));
				mDialogProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			}
			dialog = mDialogProgress;
        }
        
		// Any id other than DIALOG_PROGRESS yields null.
		return dialog;
	}
	
	protected void showErrorToast(final String msg) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast t = Toast.makeText(mContext, msg, Toast.LENGTH_LONG);
				// Shown centered instead of at the default toast position.
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
			}
		});
	}

}
