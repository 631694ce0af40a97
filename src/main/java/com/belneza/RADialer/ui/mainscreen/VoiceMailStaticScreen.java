/*
 * Shows a voicemail list inside a sliding screen, fills it from server command results, and can
 * filter it to one contact and auto-play a chosen entry. Server replies arrive in
 * commandResponseSuccess, which dispatches on the "cmd" code. A summary result is posted to the
 * handler as message 202, which rebuilds mVoicemailItems and updates the adapter. If the screen
 * was opened with the play flag, message 202 then posts HANDLER_MESSAGE_PLAY_VOICEMAIL, which
 * selects the stored index and starts playback. A refresh runs on resume or page selection; if the
 * screen is not yet resumed, it is deferred through mIsRefreshedOnResumed.
 */
package com.belneza.RADialer.ui.mainscreen;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.belneza.RADialer.DirectoryDatabase;
import com.belneza.RADialer.R;
import com.belneza.RADialer.RegisterService;
import com.belneza.RADialer.contact.ContactManager;
import com.belneza.RADialer.contact.ContactPhotoManager;
import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.ui.DialogFragmentWrapper;
import com.belneza.RADialer.ui.slidingmenu.framework.ActionBar;
import com.belneza.RADialer.ui.slidingmenu.framework.SlidingBaseActivity;
import com.belneza.cas.network.CASResult;
import com.belneza.cas.network.command.VoicemailCommand;

import java.util.Vector;

public class VoiceMailStaticScreen extends AbstractVoicemailScreen implements AdapterView.OnItemClickListener {

	/**
	 * Re-read from the bundle on every handler message; when true, updateRightIcon is skipped.
	 */
	private boolean mIsVMDetailContact = false;
	public static final String PLAY_VOICEMAIL = "play_voicemail";
	/**
	 * Must stay distinct from the codes 202 and 205 that the same handler also dispatches on.
	 */
	public static final int HANDLER_MESSAGE_PLAY_VOICEMAIL = 206;
	public static final String VOICEMAIL_PLAY_ITEM_INDEX = "voicemail_play_item_index";
	/**
	 * Position in mVoicemailItems to auto-play; it is checked against the list size only when the
	 * play message is handled.
	 */
	private int mVoicemailPlayItemIndex = 0;
	/**
	 * One-shot flag: it is cleared after the first non-empty refresh, so later refreshes do not
	 * replay.
	 */
	private boolean mPlayVoicemail = false;
	/**
	 * Set only when the play flag is present, and selects the contact-filtered rebuild in message
	 * 202.
	 */
	private boolean mFilterByContactName = false;
	private ContactPhotoManager mContactPhotoManager;
	private static final String TAG = "VoiceMailStaticScreen";
	private ListView mVMListView;
	

	public VoiceMailStaticScreen(Bundle savedInstanceState,
                                 int rstringScreenTitle, SlidingBaseActivity context) {
		super(savedInstanceState, VoiceMailStaticScreen.class,
				rstringScreenTitle, context);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (mBundleVoiceMail != null) {
			// For example, play_voicemail true with index 2 filters the list to contact_full_name
			// and plays its third row once the records load.
			mPlayVoicemail = mBundleVoiceMail.getBoolean(PLAY_VOICEMAIL, false);
			if (mPlayVoicemail) {
				mFilterByContactName = true;
				mContactName = mBundleVoiceMail.getString("contact_full_name");
				mVoicemailPlayItemIndex = mBundleVoiceMail.getInt(VOICEMAIL_PLAY_ITEM_INDEX);
			}
		}
		mContactPhotoManager = ContactPhotoManager.getInstance(mContext);
		// The handler must exist before any command reply arrives, because commandResponseSuccess
		// posts to it.
		initHandler();
	}
	
	private void initHandler() {
		mHandler = new Handler() {
			

			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 205) { // stop progress dialog
					DialogFragmentWrapper.removeDialog(getFragmentManager(), 0);
					mDialogProgress = null;
				} else if (msg.what == HANDLER_MESSAGE_PLAY_VOICEMAIL) {
					// With index 3 and only 2 items, the error is logged and nothing is played.
					if (mVoicemailPlayItemIndex < mVoicemailItems.size()) {
						// Selection and checked row are set before playVoicemail is called, so the
						// highlighted row matches the index.
						mSelectedRowIndex = mVoicemailPlayItemIndex;
						mAdapter.setCheckedPosition(mVoicemailPlayItemIndex);
						mAdapter.notifyDataSetChanged();
						playVoicemail();
					} else {
						AxLog.e(TAG + ".handleMessage() mVoicemailPlayItemIndex ("
								+ mVoicemailPlayItemIndex + ") out of range ("  + mVoicemailItems.size() + ").\n");
					}
				} else if (msg.what == 202) { // refresh adapter with new records
					@SuppressWarnings("unchecked")
					Vector<VoicemailCommand.VoicemailEntry> hRecords = (Vector<VoicemailCommand.VoicemailEntry>)msg.obj;
					int numRecords = hRecords.size();
					if (mFilterByContactName) {
						refreshVMByPhonesInDetailContact(hRecords, numRecords);
					} else {
						refreshListAllVoiceMail(hRecords, numRecords);
					}
					mAdapter.setItems(mVoicemailItems);
					mAdapter.notifyDataSetChanged();

					// The dialog is dismissed and the toast shown only when the server returned
					// nothing and the rebuilt list is also empty.
					if(numRecords == 0 && mVoicemailItems.size() == 0) {
						DialogFragmentWrapper.removeDialog(getFragmentManager(), 0);
						mDialogProgress = null;
						Toast.makeText(mContext, "No voicemail records to show.", Toast.LENGTH_SHORT).show();
					} else if (mPlayVoicemail) {
						// Cleared before posting, so a later 202 refresh cannot trigger playback
						// again.
						mPlayVoicemail = false;
						Message message = mHandler.obtainMessage(HANDLER_MESSAGE_PLAY_VOICEMAIL);
						mHandler.sendMessage(message);
					}
				}
				// This runs after every message code, not only after 202.
				mIsVMDetailContact = mBundleVoiceMail != null && mBundleVoiceMail.getBoolean(
						"is_vm_in_detail_contact", false);
				if (mIsVMDetailContact == false) {
					updateRightIcon();
				}
			}
		};
	}
	
	@Override
	public void loadHeader() {
		super.createHeader(R.layout.screen_header_one_right_icon);
	}
	
	@Override
	public void setContentMenu(){
		super.setHomeAction(new ActionBar.MenuCallBack() {
			@Override
			public void doAction() {
				backToPreviousScreen();
			}
		});
		mActionBar.setTitle(R.id.tv_primary_title);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		AxLog.d("VoiceMailStaticScreen.onResume()\n");
		// A paused player is resumed instead of clearing the cache and reinitialising the screen.
		if (isPaused()) {
			resumePlayer();
		} else {
			if(mAdapter != null) {
				mAdapter.clearCache();
			}
			mContactPhotoManager.resume();
			
			mDirectoryDatabase = DirectoryDatabase.getInstance(getActivity());
			if(mPeUIEngine == null) getPeUIEngine(); //for not create new object in screen sliding
		}
		// Resets the state; commandResponseSuccess ignores replies while the state is -1 (cancel).
		setState(0);
		// Performs the refresh that onPageSelected deferred while the screen was not resumed.
		if (mIsRefreshedOnResumed) {
			refresh(true);
			mIsRefreshedOnResumed = false;
		}
	}
	
	@Override
	public void onPageSelected() {
		super.onPageSelected();
		if (mIsResumed) {
			refresh(true);
		} else {
			// The refresh runs in the next onResume instead.
			mIsRefreshedOnResumed = true;
		}

	}
	
	@Override
	public void onPause() {
		super.onPause();
		AxLog.d("VoiceMailStaticScreen.onPause()\n");
		mContactPhotoManager.pause();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	// set content view
	@Override
	protected View onCreateContentView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		AxLog.d("VoiceMailStaticScreen.onCreateContentView()\n");
		mRootView = inflater.inflate(R.layout.voicemail_static_layout, container, false);
		mRootView.setBackgroundColor(mContext.getResources().getColor(R.color.icon_bar_black));

		mVMListView = (ListView) mRootView.findViewById(R.id.ListSetCHM);
		// The adapter receives the same mVoicemailItems vector that the handler rebuilds and later
		// passes back through setItems.
		mAdapter = new VoiceMailStaticListAdapter(mContext, mVoicemailItems, -1);
		mVMListView.setAdapter(mAdapter);
		mVMListView.setOnItemClickListener(this);
		return mRootView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		int selectedIndex = position;
		// Clicks outside the current list range are logged and ignored.
		if (selectedIndex >= 0 && selectedIndex < mVoicemailItems.size()) {
			onVoicemailItemClicked(selectedIndex);
		} else {
			AxLog.w("VoiceMailStaticScreen.onItemClick(): Bug! Index out of bounds." +
					" selectedIndex=%d mVoicemailItems.size=%d\n", selectedIndex, mVoicemailItems.size());
		}
	}

	@Override
	protected void getVoicemail() {
		// Nothing to do on this screen
	}

	@Override
    public void onScreenSlidingCompleted() {
	}

	@Override
	protected boolean getStatus(boolean forceEvenIfAlreadyRunning, boolean overrideUserCanceled) {
		// The progress dialog appears only when the base getStatus reports that it acted.
		boolean result = super.getStatus(forceEvenIfAlreadyRunning, overrideUserCanceled);
		if (result) {
			showProgressDialog();
		}
		return result;
	}

	@Override
	protected void streamPlay() {
		// mPlaying must be set before prepare, because call-status replies (cmd 7) use it to
		// choose between preparing and re-polling.
		mPlaying = true;
		prepare();
	}

	@Override
	public void commandResponseSuccess(final CASResult result) {

		// Cleared first, so the command slot is freed even when the result is null.
		mExecutingCommand = null;
		boolean shouldCallStopSpinner = true;

		if (result == null) {
			return;
		}

		// A reply that arrives after a cancel is dropped and the state reset to 0, but the spinner
		// is still stopped below.
		if(mState == -1) { // if state is cancel
			AxLog.d("VoiceMailStaticScreen.commandResponseSuccess(): Ignored, state is CANCEL.\n");
			setState(0);

		} else {

			int cmd = (Integer) result.get("cmd");
			int cmdStatus = (Integer) result.get("cmdStatus");

			switch (cmd) {

			case 3: // voicemail summary
				// A non-zero status counts as failure; the dialog and toast work is posted with
				// runOnUiThread.
				if(cmdStatus != 0) {
					mContext.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							DialogFragmentWrapper.removeDialog(getFragmentManager(), 0);
							mDialogProgress = null;
							Toast.makeText(mContext, "Error retrieving voicemail, try again later.", Toast.LENGTH_SHORT).show();
						}
					});
				} else {
					@SuppressWarnings("unchecked")
					Vector<VoicemailCommand.VoicemailEntry> hRecords = (Vector<VoicemailCommand.VoicemailEntry>) result.get("vmRecords");
					// The records go to the handler as message 202 and are also passed to the
					// contact manager.
					Message message = mHandler.obtainMessage(202);
					message.obj = hRecords;
					mHandler.sendMessage(message);
					ContactManager contactManger = RegisterService.getService()
							.getContactManager();
					contactManger.updateCMChangeVM(hRecords);
				}
				break;

			case 15: // get events
				processGetEventsCommandResult(result);
				// no need to call stopSpinner()
				shouldCallStopSpinner = false;
				break;

			case 8: // set heard
				processVoicemailSetHeardCommandResult(cmdStatus);
				break;

			case 4: // play
				processVoicemailPlayCommandResult(cmdStatus);
				break;

			// Code 6 only triggers getEvents; the resulting events reply (code 15) does not stop
			// the spinner either.
			case 6:
				mContext.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getEvents();
					}
				});
				// no need to call stopSpinner()
				shouldCallStopSpinner = false;
				break;

			case 7: // call status
				// If playing with streaming supported, playback is prepared. If playing without
				// streaming, only the spinner stops. If not playing, the status is re-queried with
				// force set.
				if (mPlaying) {
					if (isVoicemailStreamSupported()) {
						mContext.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								prepare();
							}
						});

						// no need to call stopSpinner()
						shouldCallStopSpinner = false;
					}
				} else {

					mContext.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							getStatus(true, false);
						}
					});

					// no need to call stopSpinner()
					shouldCallStopSpinner = false;
				}
				break;
			}
		} // if state is cancel

		// Codes 15 and 6 clear this flag, and so do code 7 cases that queue further work; all
		// other replies end here.
		if (shouldCallStopSpinner) {
			stopSpinner();
		}

	}
	
	/**
	 * The contents are replaced in place, so the adapter still holds the same vector; the adapter
	 * is not notified here.
	 */
	public void setVoicemailList(Vector<VoicemailCommand.VoicemailEntry> list) {
		mVoicemailItems.removeAllElements();
		mVoicemailItems.addAll(list);
	}
	
	@Override
	boolean mNeedToCheckLocalFeature(){
		return true;  // true: check feature; false: don't check feature
	}
	
	/**
	 * Adds nothing to VoiceMailListAdapter; it exists as a screen-specific type.
	 */
	public class VoiceMailStaticListAdapter extends
			VoiceMailListAdapter {
		public VoiceMailStaticListAdapter(final Context context,
				final Vector<VoicemailCommand.VoicemailEntry> values,
				final int checkedPosition) {
			super(context, values, checkedPosition);
		}
	}

}
