package com.belneza.RADialer;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.ui.CASServerLoginDialog;
import com.belneza.RADialer.ui.DialogFragmentWrapper;
import com.belneza.RADialer.ui.mainscreen.AllContactsScreen;
import com.belneza.RADialer.ui.mainscreen.GroupsEditScreen;

/**
 * Runs one RAMRRequest in the background, the work picked by its request type, and shows its
 * progress and outcome as dialogs of the activity or fragment that asked for it. The dialog ids
 * are the constants those screens share (0 is the progress dialog). While detached the task shows
 * nothing: the screens show the right dialog again from isRunning(), isCancelled() and
 * getRequest() when they come back.
 */
@SuppressWarnings("deprecation")
public class RAMPRequestTask extends AsyncTask<RAMRRequest, Void, Boolean> {

	private static final int DIALOG_PROGRESS = 0;

	/**
	 * The engine reports the end of a log upload only to the troubleshooting screen's task, so a
	 * task started elsewhere stops waiting for it after this long.
	 */
	private static final long UPLOAD_WAIT_MS = 120000;
	private static final long UPLOAD_POLL_MS = 250;

	private Activity mActivity;
	private Fragment mFragment;
	private boolean mAttached = true;
	private RAMRRequest mRequest;
	private volatile boolean mRunning = false;

	public RAMPRequestTask(Activity activity) {
		mActivity = activity;
	}

	public RAMPRequestTask(Fragment fragment) {
		mFragment = fragment;
	}

	public void setRequest(RAMRRequest request) {
		mRequest = request;
	}

	public RAMRRequest getRequest() {
		return mRequest;
	}

	/**
	 * True from the start of the task until its outcome, or its cancellation, has been handled.
	 */
	public boolean isRunning() {
		return mRunning;
	}

	/**
	 * Attaches the task to an activity, or detaches it with null. A task started from a fragment
	 * keeps showing its dialogs through that fragment once attached again.
	 */
	public void setActivity(Activity activity) {
		mActivity = activity;
		mAttached = (activity != null);
	}

	/**
	 * Attaches the task to a fragment, or detaches it with null.
	 */
	public void setFragment(Fragment fragment) {
		if (fragment != null) {
			mFragment = fragment;
		}
		mAttached = (fragment != null);
	}

	@Override
	protected void onPreExecute() {
		mRunning = true;
		switch (mRequest.getRequestType()) {
		// Sending the log by e-mail shows nothing, and the password of the Communicator is asked
		// for from whatever screen is showing, whose dialog ids mean something else.
		case RAMRRequest.RAMP_REQUEST_SEND_LOG_BY_EMAIL:
		case RAMRRequest.RAMP_REQUEST_CAS_PASSWORD_UPDATE:
			break;
		case RAMRRequest.RAMP_REQUEST_GROUP_UPDATE:
			((GroupsEditScreen.UpdateGroupRequest) mRequest).prepare();
			break;
		default:
			showDialog(DIALOG_PROGRESS);
			break;
		}
	}

	@Override
	protected Boolean doInBackground(RAMRRequest... requests) {
		RAMRRequest request = requests[0];
		boolean ok = false;
		switch (request.getRequestType()) {
		case RAMRRequest.RAMP_REQUEST_LOG_UPLOAD:
			LogfileRequest upload = (LogfileRequest) request;
			ok = upload.UploadLog();
			// The upload goes on until the engine reports it done (event 6) or failed (event 8).
			long waited = 0;
			while (ok && upload.isRunning() && !isCancelled() && waited < UPLOAD_WAIT_MS) {
				try {
					Thread.sleep(UPLOAD_POLL_MS);
				} catch (InterruptedException e) {
					break;
				}
				waited += UPLOAD_POLL_MS;
			}
			break;
		case RAMRRequest.RAMP_REQUEST_LOG_CLEAR:
			ok = ((LogfileRequest) request).ClearLog();
			break;
		case RAMRRequest.RAMP_REQUEST_PROVISION:
			ok = ((Provision) request).Reprovision();
			break;
		case RAMRRequest.RAMP_REQUEST_PROVISION_CONFIG:
			ok = ((Provision) request).ReprovisionConfig();
			break;
		case RAMRRequest.RAMP_REQUEST_SEND_LOG_BY_EMAIL:
			ok = ((LogfileRequest) request).SendLogByEmail();
			break;
		case RAMRRequest.RAMP_REQUEST_SYNC_CONFIGURATION:
			ok = ((ConfigSyncRequest) request).sync();
			break;
		case RAMRRequest.RAMP_REQUEST_DIRECTORY_USER_QUERY:
			ok = ((DirectoryUserQueryRequest) request).Query();
			break;
		case RAMRRequest.RAMP_REQUEST_CHECK_FOR_UPDATE:
			ok = ((UpdateRequest) request).checkForUpdate();
			break;
		case RAMRRequest.RAMP_REQUEST_PRESENCE_PASSWORD_UPDATE:
			PresencePasswordUpdateRequest presence = (PresencePasswordUpdateRequest) request;
			presence.update();
			ok = presence.getRequestResult();
			break;
		case RAMRRequest.RAMP_REQUEST_CAS_PASSWORD_UPDATE:
			CASPasswordUpdateRequest cas = (CASPasswordUpdateRequest) request;
			cas.update();
			ok = cas.getRequestResult();
			break;
		case RAMRRequest.RAMP_REQUEST_GROUP_UPDATE:
			((GroupsEditScreen.UpdateGroupRequest) request).process();
			ok = true;
			break;
		default:
			AxLog.w("RAMPRequestTask.doInBackground(): Unknown request type " + request.getRequestType() + ".\n");
			break;
		}
		return ok;
	}

	@Override
	protected void onPostExecute(Boolean ok) {
		finish(ok, false);
	}

	@Override
	protected void onCancelled() {
		finish(false, true);
	}

	private void finish(boolean ok, boolean cancelled) {
		mRunning = false;
		int type = mRequest.getRequestType();
		if (type == RAMRRequest.RAMP_REQUEST_GROUP_UPDATE) {
			// The group editor closes its own progress dialog.
			((GroupsEditScreen.UpdateGroupRequest) mRequest).finish();
			return;
		}
		// Only the requests that showed the progress dialog close it.
		if (type != RAMRRequest.RAMP_REQUEST_SEND_LOG_BY_EMAIL
				&& type != RAMRRequest.RAMP_REQUEST_CAS_PASSWORD_UPDATE) {
			removeDialog(DIALOG_PROGRESS);
		}

		int dialog = -1;
		switch (type) {
		case RAMRRequest.RAMP_REQUEST_LOG_UPLOAD:
			if (cancelled) {
				dialog = 3;
			} else {
				dialog = (((LogfileRequest) mRequest).getRequestResult() == 0) ? 1 : 4;
			}
			break;
		case RAMRRequest.RAMP_REQUEST_LOG_CLEAR:
			dialog = 2;
			break;
		case RAMRRequest.RAMP_REQUEST_PROVISION:
		case RAMRRequest.RAMP_REQUEST_PROVISION_CONFIG:
			if (!cancelled && mAttached && mActivity instanceof ProvisionActivity) {
				((ProvisionActivity) mActivity).onProvisionStepDone(ok);
			}
			break;
		case RAMRRequest.RAMP_REQUEST_SYNC_CONFIGURATION:
			if (cancelled) {
				dialog = 4;
			} else {
				dialog = (((ConfigSyncRequest) mRequest).getConfigSyncResult() == 0) ? 2 : 3;
			}
			break;
		case RAMRRequest.RAMP_REQUEST_DIRECTORY_USER_QUERY:
			// The entries are kept even when the screen is not showing.
			if (!cancelled && ok && mFragment instanceof AllContactsScreen) {
				((AllContactsScreen) mFragment).queryRequestSuccess();
			}
			break;
		case RAMRRequest.RAMP_REQUEST_CHECK_FOR_UPDATE:
			if (cancelled) {
				dialog = 9;
			} else {
				dialog = (((UpdateRequest) mRequest).getCheckUpdateResult() == 0) ? 8 : 7;
			}
			break;
		case RAMRRequest.RAMP_REQUEST_PRESENCE_PASSWORD_UPDATE:
			if (!cancelled && !ok) {
				dialog = 2;
			}
			break;
		case RAMRRequest.RAMP_REQUEST_CAS_PASSWORD_UPDATE:
			// The login dialog can be opened again once its request has ended.
			CASServerLoginDialog.isShown = false;
			Activity activity = (mFragment != null) ? mFragment.getActivity() : mActivity;
			if (!cancelled && !ok && mAttached && activity != null) {
				Toast.makeText(activity, R.string.alert_update_password_failed_confirm, Toast.LENGTH_LONG).show();
			}
			break;
		default:
			break;
		}
		if (dialog >= 0) {
			showDialog(dialog);
		}
	}

	private void showDialog(int id) {
		if (!mAttached) {
			return;
		}
		if (mFragment != null) {
			if (mFragment instanceof DialogFragmentWrapper.OnCreateDialogFragmentListener) {
				DialogFragmentWrapper.showDialog(mFragment.getFragmentManager(),
						(DialogFragmentWrapper.OnCreateDialogFragmentListener) mFragment, id);
			}
		} else if (mActivity != null && !mActivity.isFinishing()) {
			mActivity.showDialog(id);
		}
	}

	private void removeDialog(int id) {
		if (!mAttached) {
			return;
		}
		if (mFragment != null) {
			DialogFragmentWrapper.removeDialog(mFragment.getFragmentManager(), id);
		} else if (mActivity != null) {
			dismissAndRemoveDialog(mActivity, id);
		}
	}

	/**
	 * Closes and forgets a dialog the activity showed with showDialog. removeDialog alone leaves
	 * a shown dialog on screen on some hosts (Robolectric), so it is dismissed first.
	 */
	static void dismissAndRemoveDialog(Activity activity, int id) {
		try {
			activity.dismissDialog(id);
		} catch (IllegalArgumentException e) {
			// Never shown: nothing to close.
		}
		activity.removeDialog(id);
	}

}
