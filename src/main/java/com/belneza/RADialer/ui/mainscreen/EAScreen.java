/*
 * Shows the primary phone and the alternate phones for extension assignment in a pull-to-refresh
 * list, lets the user pick one, and keeps the list in step with CasManager. onResume registers the
 * EaObserver and replays the last cached status, and onPause unregisters it and hides the spinner.
 * Status pushes and set results come in through observer callbacks and funnel into
 * handleEaUpdated, which rebuilds the shared item vector on the UI thread. A tap starts a setEa
 * request and raises isSettingEa, which mutes onEaChanged until that request succeeds or fails. A
 * failure shows a toast and rolls the list back to the last-known status.
 */
package com.belneza.RADialer.ui.mainscreen;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.belneza.RADialer.ExtAssignmentListAdapter;
import com.belneza.RADialer.PresenceUIEngine;
import com.belneza.RADialer.R;
import com.belneza.RADialer.RADialer;
import com.belneza.RADialer.RegisterService;
import com.belneza.RADialer.cas.CasEaStatus;
import com.belneza.RADialer.cas.CasManager;
import com.belneza.RADialer.cas.CasObserverImpl;
import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.jni.callcontrol.CcApi;
import com.belneza.RADialer.ui.PullToRefreshListView;
import com.belneza.RADialer.ui.slidingmenu.framework.ActionBar;
import com.belneza.RADialer.ui.slidingmenu.framework.SlidingBaseActivity;
import com.belneza.RADialer.util.NewRelicHelpers;
import com.belneza.cas.network.CASException;

import java.util.Hashtable;
import java.util.Vector;

/**
 * @brief Show and manage EA(Extension Assignment)
 * 
 */

public class EAScreen extends AbstractCasScreen implements AdapterView.OnItemClickListener{

	public static EAScreen ch = null;
	private static Context mContext = null;
	private static String TAG = "ExtensionAssignment";	
	private PullToRefreshListView mEAListView;
	private ExtAssignmentListAdapter mEAAdapter = null;
	/**
	 * True from a setEa request that started until its success or failure callback; while true,
	 * onEaChanged pushes do not redraw the list.
	 */
	private boolean isSettingEa = false;
	/**
	 * The adapter is built on this same Vector, and rebuildItems clears and refills it in place,
	 * so list row i always maps to element i.
	 */
	private Vector mEAItems = new Vector();
	private EaObserver eaObserver = new EaObserver();
	
	public EAScreen(SlidingBaseActivity context, int idTitle) {
		super(EAScreen.class, idTitle, context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();

		AxLog.d("EAScreen.onResume()\n");

		CasManager casManager = CasManager.getInstance();
		casManager.registerObserver(eaObserver);

		// Replays the cached status so the list is filled right away instead of waiting for the
		// next callback.
		CasEaStatus lastStatus = casManager.getLastEaStatus();
		if (lastStatus != null) {
			handleEaUpdated(lastStatus.getPrimaryNumber(), lastStatus.getUseExternalAssignment(), lastStatus.getEaValues());
		}
	}

	@Override
	public void onPageSelected() {
		super.onPageSelected();
		CasManager casManager = CasManager.getInstance();
		if (casManager != null) {
			// The spinner is shown only when a refresh starts and nothing is cached; with cached
			// data the list already shows something.
			if (casManager.updateStatusIfOlderThan(2000, true)) {
				// Start spinner if status will be updated
				CasEaStatus lastStatus = casManager.getLastEaStatus();
				if (lastStatus == null) {
					showSpinner();
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		AxLog.d("EAScreen.onPause()\n");

		CasManager casManager = CasManager.getInstance();
		casManager.unregisterObserver(eaObserver);

		// The observer is gone, so a pending request's completion callback would never reach this
		// screen to clear the spinner.
		hideSpinner();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.call_handling_mode_layout, container, false);
		
		mEAListView = (PullToRefreshListView)mRootView.findViewById(R.id.ListSetCHM);
		
		mContext = getActivity();
		
		// Adapter
		mEAAdapter = new ExtAssignmentListAdapter(mContext, mEAItems, -1);
		// The adapter starts on the shared, still empty mEAItems; the checked row is set later by
		// handleEaUpdated.
		mEAListView.setAdapter(mEAAdapter);
		
		mEAListView.setOnItemClickListener(this);
		
		mEAListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				//check the registration status. If we're not registered, don't bother trying to refresh.  just hide the refresh and exit
				AxLog.d("EAScreen.onCreateContentView.OnRefreshListener.onRefresh(): Pull-down refresh.\n");
				
				// The refresh runs only when CcApi reports registration and either presence is off
				// or its state differs from the excluded one; otherwise the indicator is closed at
				// once.
				boolean bHidePullToRefresh = true;
				PresenceUIEngine peUIEngine = RegisterService.getService().getUIEngine().getPeUIEngine();
				boolean onOffSiteEnabled = peUIEngine.isPresenceEnabled();
				
				CcApi ccApi = CcApi.getInstance();
				if (ccApi != null && ccApi.isRegistered() ) {
					if ( !onOffSiteEnabled ) {
						bHidePullToRefresh = false;
					} else {
						// presence state 8 skips the refresh
						int state = peUIEngine.getPresenceState();
						if ( state != 8 ) {
							bHidePullToRefresh = false;
						}
					}
				} 

				if (bHidePullToRefresh == false) {
					CasManager casManager = CasManager.getInstance();
					// The pull indicator is cleared later, when the resulting callback reaches
					// handleEaUpdated or hideSpinner.
					casManager.updateStatus(true, true, false);
				} else {
					mEAListView.onRefreshComplete();
				}
			}
		});
		
		return mRootView;
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterview, View view, int position, long id) {
		
		// Extract info on the item we clicked on.
		position--;
		// After the decrement, index 0 is the primary phone that rebuildItems always puts first,
		// so any other row means an alternate assignment.
		boolean useExtensionAssignment = (position != 0);
		Hashtable eaItem = (Hashtable)mEAItems.elementAt(position);
		// This is null when the row's source had no number, for example a primary entry built with
		// a null primaryNumber.
		String phone = (String)eaItem.get("number");

		// Try to set it.
		CasManager casManager = CasManager.getInstance();
		if (casManager.setEa(useExtensionAssignment, phone)) {
			isSettingEa = true;

			// Are we using remote ea?
			int currentEaMask = (useExtensionAssignment) ? 2 : 0;
			// The mask passed is 2 for an alternate row and 0 for the primary row.
			NewRelicHelpers.recordSetEaAttemptFromEaScreen(currentEaMask, phone);

			// Show the spinner while we make the request.
			showSpinner();
		} else {
			// A false return means no request was started, so the null arguments give the generic
			// toast and the list is restored from the cached status.
			handleSetEaFailed(null, null);
		}
	}

	@Override
	public void loadHeader() {
		createHeader(R.layout.screen_header_no_right_icon);
	}

	@Override
	public void setContentMenu() {
		super.setHomeAction(new ActionBar.MenuCallBack() {
			
			@Override
			public void doAction() {
				RADialer activity = (RADialer)getActivity();
				if (activity != null) {
					activity.switchToPreviousContentView();
				}
			}
		});
		mActionBar.setTitle(R.id.tv_primary_title);
		mActionBar.setPrimaryTitle(mTitleId);
	}

	@Override
	public void onScreenSlidingCompleted() {
		// Refresh only if the last status is older than 2 seconds.
		CasManager casManager = CasManager.getInstance();
		if (casManager.updateStatusIfOlderThan(2000, true)) {
			showSpinner();
		}
	}

	private void handleEaUpdated(final String primaryNumber, final boolean useExternalAssignment, final Vector casEaItems) {
		// Observer callbacks can call this, and the adapter and list view are touched, so the work
		// is posted to the UI thread.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				rebuildItems(primaryNumber, casEaItems);
				mEAAdapter.setEAItems(mEAItems);
				// Only the first or second row is ever checked: with alternates A and B and
				// external assignment on, row 1 (A) is checked.
				mEAAdapter.setItemChecked(useExternalAssignment ? 1 : 0);
				mEAAdapter.notifyDataSetChanged();
				hideSpinner();
				mEAListView.onRefreshComplete();
			}
		});
	}

	protected void rebuildItems(String primaryNumber, Vector casEaItems) {
		// The primary entry is always element 0, and alternates follow in the order CAS gave them;
		// keys are stored only when the source value is non-null, so a missing key reads back as
		// null.
		mEAItems.removeAllElements();

		Hashtable primaryPhoneInfo = new Hashtable();
		primaryPhoneInfo.put("name", getResources().getString(R.string.ea_primary_phone));
		if (primaryNumber != null) {
			primaryPhoneInfo.put("number", primaryNumber);
			primaryPhoneInfo.put("displayNumber", primaryNumber);
		}
		primaryPhoneInfo.put("img_id", R.drawable.ea_primary_icon);
		mEAItems.addElement(primaryPhoneInfo);		

		// Add the alternate phones.
		if (casEaItems != null) {
			for (int i = 0; i < casEaItems.size(); i++) {
				Hashtable casEaItem = (Hashtable)casEaItems.elementAt(i);
				String name = (String)casEaItem.get("name");
				String phone = (String)casEaItem.get("number");

				Hashtable eaItem = new Hashtable();
				if (name != null) {
					eaItem.put("name", name);
				}
				if (phone != null) {
					eaItem.put("number", phone);
				}
				
				String displayNumber = (String)casEaItem.get("displayNumber");
				if (displayNumber != null) {
					eaItem.put("displayNumber", displayNumber);
				}

				eaItem.put("img_id", R.drawable.ea_mobile_icon);
				mEAItems.addElement(eaItem);
			}
		}
	}

	@Override
	protected void hideSpinner() {
		super.hideSpinner();

		// Posting to the UI thread lets observer callbacks call this from any thread.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mEAListView != null) {
					mEAListView.onRefreshComplete();
				}
			}
		});
	}

	private void handleEaAllowedChanged(final boolean isAllowed) {
		if (!isAllowed) {
			// Toast a message that EA is not allowed anymore.
			String errorMsg = "Extension assignment is not allowed";
			showErrorToast(errorMsg);
		}
	}

	private void handleSetEaFailed(String errorMsg, CASException exception) {
		// errorMsg takes precedence over the exception's message; for example, a null errorMsg and
		// an exception message "Timeout" give "Failed to change extension assignment. Timeout".
		String casErrorMsg = (errorMsg != null) ? errorMsg : (exception != null) ? exception.getMessage() : null;
		String toastMsg = (casErrorMsg != null) ? String.format("Failed to change extension assignment. %s", casErrorMsg) : "Failed to change extension assignment.";
		showErrorToast(toastMsg);

		// Rebuild and refresh UI with last-known values
		CasManager casManager = CasManager.getInstance();
		CasEaStatus lastEa = casManager.getLastEaStatus();
		if (lastEa != null) {
			handleEaUpdated(lastEa.getPrimaryNumber(), lastEa.getUseExternalAssignment(), lastEa.getEaValues());
		}
	}
	
	/**
	 * Turns CasManager callbacks into spinner, toast and list updates for this screen while it is
	 * resumed.
	 */
	private class EaObserver extends CasObserverImpl {
		// Status updated.
		@Override public void onStatusCommandCompletedSuccessfully() {
			hideSpinner();
		}
		
		// Any CAS error (unexpected condition)
		@Override public void onCasError(String errorMsg, java.lang.Exception exception) {
			hideSpinner();
			String casErrorMsg = (errorMsg != null) ? errorMsg : (exception != null) ? exception.getMessage() : null;
			casErrorMsg = (casErrorMsg != null) ? casErrorMsg : "Unknown CAS error";
			showErrorToast(casErrorMsg);		
		}
				
		// EA set.
		@Override public void onSetEaCompletedSuccessfully(String primaryNumber, boolean useExternalAssignment, Vector casEaItems) {
			// The flag is cleared first, so pushes that arrive after this point update the list
			// again.
			isSettingEa = false;
			hideSpinner();
			handleEaUpdated(primaryNumber, useExternalAssignment, casEaItems);
		}

		@Override public void onSetEaFailed(final String errorMsg, CASException exception) {
			isSettingEa = false;
			hideSpinner();
			handleSetEaFailed(errorMsg, exception);
		}
				
		// EA allowed value changed.
		@Override public void onAllowExternalAssignmentChanged(boolean isAllowed) {
			handleEaAllowedChanged(isAllowed);
		}
		
		// EA changed.
		@Override public void onEaChanged(String primaryNumber, boolean useExternalAssignment, Vector casEaItems) {
			// Pushes that arrive while a set is pending are dropped; the set's own result redraws
			// the list.
			if (!isSettingEa) {
				handleEaUpdated(primaryNumber, useExternalAssignment, casEaItems);
			}
		}

		@Override public void onMobileAccessNotAllowed() {
			super.onMobileAccessNotAllowed();
			hideSpinner();
		}
	}
}
