/*
 * Backs the voicemail screens: it asks the CAS server for mailbox status, fills a shared list of
 * voicemail entries and plays the selected one. Status arrives through CasManager and
 * VmCasObserver into handleVmStatusUpdated, which can subscribe an offline mailbox, clear and
 * refetch the list, or start a pending play. Playback has two paths chosen by the server major
 * version. One is a streaming chain in which a getEvents result yields a wav URL, setHeard marks
 * it, and playVoicemailFromURL starts a StreamingMediaPlayer. The other is a server-side
 * VoicemailPlayCommand. At most one CAS command is tracked in mExecutingCommand, and mState gates
 * new refresh and play requests. The nested adapter renders rows and resolves caller ids on a
 * background thread.
 */
package com.belneza.RADialer.ui.mainscreen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belneza.RADialer.CallControlUIState;
import com.belneza.RADialer.DirectoryDatabase;
import com.belneza.RADialer.PhotoHolder;
import com.belneza.RADialer.PresenceUIEngine;
import com.belneza.RADialer.R;
import com.belneza.RADialer.RADialer;
import com.belneza.RADialer.RADialerUIEngine;
import com.belneza.RADialer.RegisterService;
import com.belneza.RADialer.StreamingMediaPlayer;
import com.belneza.RADialer.cas.CasManager;
import com.belneza.RADialer.cas.CasObserverImpl;
import com.belneza.RADialer.cas.CasVmStatus;
import com.belneza.RADialer.contact.ContactManager;
import com.belneza.RADialer.contact.ContactPhotoManager;
import com.belneza.RADialer.contact.util.PhoneNumberUtils;
import com.belneza.RADialer.dialog.DialogManager;
import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.jni.callcontrol.CcApi;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;
import com.belneza.RADialer.jni.rastunnel.RASTunnel;
import com.belneza.RADialer.ui.DialogFragmentWrapper;
import com.belneza.RADialer.ui.mainscreen.RecentScreen.ContactInfo;
import com.belneza.RADialer.ui.slidingmenu.framework.ActionBar;
import com.belneza.RADialer.ui.slidingmenu.framework.SlidingBaseActivity;
import com.belneza.RADialer.util.NewRelicHelpers;
import com.belneza.cas.network.CASException;
import com.belneza.cas.network.CASResult;
import com.belneza.cas.network.ICASResponseListener;
import com.belneza.cas.network.android.AndroidSessionHost;
import com.belneza.cas.network.command.GetEventsCommand;
import com.belneza.cas.network.command.MissedCallResetCommand;
import com.belneza.cas.network.command.NetworkCommand;
import com.belneza.cas.network.command.VoicemailCommand;
import com.belneza.cas.network.command.VoicemailCommand.VoicemailEntry;
import com.belneza.cas.network.command.VoicemailMoveCommand;
import com.belneza.cas.network.command.VoicemailPlayCommand;
import com.belneza.cas.network.command.VoicemailPrepareCommand;
import com.belneza.cas.network.command.VoicemailSetHeardCommand;
import com.belneza.cas.network.command.VoicemailSubscribeCommand;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Vector;

import org.webrtc.voiceengine.AudioDeviceAndroid;

/**
 * The class itself is the listener for presence, playback, dialog-creation, CAS-response and
 * contact-manager callbacks. Subclasses must supply streamPlay and mNeedToCheckLocalFeature, must
 * assign mAdapter and mHandler, and receive the CAS command responses that feed the process*Result
 * helpers below.
 */
public abstract class AbstractVoicemailScreen extends
		AbstractCasScreen implements
		PresenceUIEngine.PeUIEngineListener, PlaybackNotifications,
		PresenceUIEngine.PeLoginListener,
		DialogFragmentWrapper.OnCreateDialogFragmentListener,
		ICASResponseListener, RADialerUIEngine.ContactManagerListener {
	
	private final String TAG = "AbstractVoicemailScreen";
	
	/**
	 * Bundle key holding a string array list of contact phone numbers;
	 * refreshVMByPhonesInDetailContact keeps only voicemails from these numbers.
	 */
	public static final String CONTACT_PHONE = "contactPhoneNumber";
	/**
	 * Bundle key holding the contact's full name, used as a fallback match when no number matches.
	 */
	public static final String CONTACT_FULL_NAME = "contact_full_name";
	
	/**
	 * Dialog id handed to DialogFragmentWrapper; onCreateDialog ignores the id it receives and
	 * always builds the progress spinner.
	 */
	public static final int DIALOG_PROGRESS = 0;
	public static final int HANDLER_MESSAGE_REFRESH_VOICE_MAIL = 202;
	/**
	 * clear() posts this code to mHandler with an empty Vector in msg.obj, so the Handler a
	 * subclass puts in mHandler must handle it and be set before clear() runs.
	 */
	public static final int HANDLER_MESSAGE_CLEAR_VOICEMAIL = 205;
	
	/**
	 * Server major-version thresholds; isVoicemailStreamSupported compares against the middle
	 * value, so 18 and above stream while 17 uses the server play command.
	 */
	protected static int SHOREWARE_UB_VERSION = 17;
	protected static int SHOREWARE_VB_VERSION = 18;
	protected static int SHOREWARE_WB_VERSION = 19;

	/**
	 * Filled only from a status whose mailbox is online; until then it stays 0, so streaming reads
	 * as unsupported.
	 */
	protected int mShoreWareMajorVersion = 0;
	/**
	 * Number of entries requested per VoicemailCommand page in getVoicemail.
	 */
	protected static final int kVoicemailChunkSize = 100;
	
	protected final int STREAM_BLUETOOTH_TYPE = 6;
	
	/**
	 * Consecutive getEvents retries. processGetEventsCommandResult allows up to
	 * MAX_GET_EVENT_RETRY of them and resets the count whenever a result is not retried.
	 */
	private int countGetEventRetry = 0;
	private final int MAX_GET_EVENT_RETRY = 3;
	
	/**
	 * Modes of operation for this screen.
	 */
	protected static final int STATE_IDLE = 0;
	/**
	 * refreshAction and playAction act only from STATE_IDLE; the other values mark what is in
	 * flight and are named in logs by STATE_str.
	 */
	protected static final int STATE_PLAY = 1;
	protected static final int STATE_CALL_BACK = 2;
	protected static final int STATE_DELETE = 3;
	protected static final int STATE_REFRESH = 4;
	protected static final int STATE_GET_MORE = 5;
	protected static final int STATE_CANCEL = -1;

	protected int mState = STATE_IDLE;
	/**
	 * One tunnel instance is handed to every StreamingMediaPlayer this screen creates.
	 */
	protected RASTunnel mTunnel = new RASTunnel();

	/**
	 * Set true when playVoicemail starts. Cleared by setState(STATE_IDLE), by a pause, and once
	 * streaming has been started or has failed to start.
	 */
	protected boolean mPlaying = false;
	protected boolean mSubscribing = false;
	
	protected boolean mIsResumed = false;
	protected boolean mIsRefreshedOnResumed = false;
	protected VoiceMailListAdapter mAdapter;
	/**
	 * Row whose audio is loaded, or -1 after shutdownPlayer. playVoicemail compares it with
	 * mSelectedRowIndex to choose between starting a new stream and pausing or resuming. Starting
	 * at 0 means a first play of row 0 finds no player and starts streaming.
	 */
	protected int mPlayingRowIndex = 0;
	/**
	 * Desired speaker output; checkSpeakerState applies it unless a wired headset is plugged in.
	 */
	protected boolean mPlayOnSpeaker = true;
	protected boolean calling = false;
	/**
	 * True during a reset refresh. It makes handleVmStatusUpdated clear the list and refetch from
	 * the start, makes getVoicemail skip paging, and makes refresh ignore further calls.
	 */
	protected boolean mRefreshing = false;
	/**
	 * The same Vector is handed to the adapter through setItems. getVoicemail uses the message id
	 * of its last entry as the paging cursor.
	 */
	protected Vector<VoicemailEntry> mVoicemailItems = new Vector<VoicemailEntry>();	
	protected AndroidSessionHost sessionHost = null;
	/**
	 * The single CAS command currently tracked. Each request method checks whether it is alive
	 * before starting its own, cancelAction aborts it, and commandResponseFail does nothing when
	 * it is null.
	 */
	protected NetworkCommand mExecutingCommand = null;
	protected MissedCallResetCommand mMissedCallResetCommand = null;
	protected VoicemailCommand mVoicemailCommand = null;
	protected VoicemailMoveCommand mVoicemailMoveCommand = null;
	protected VoicemailPlayCommand mVoicemailPlayCommand = null;
	protected VoicemailSubscribeCommand mVoicemailSubscribeCommand = null;
	protected VoicemailPrepareCommand mVoicemailPrepareCommand = null;
	protected GetEventsCommand mGetEventsCommand = null;
	protected VoicemailSetHeardCommand mVoicemailSetHeardCommand = null;
	protected int mUnheardVoicemails = 0;
	protected StreamingMediaPlayer mStreamingMediaPlayer = null;
	
	private ContactManager mContactManager;
	protected String mMobileDN = null;
	protected String mPlayingVMWavURL = null;
	//Id of the voicemail being prepared for playback.
	protected String mPlayingVMMessageID = "";
	//Id of the voicemail being deleted.
	protected String mDeletingVMMessageID = "";
	/**
	 * Set when the user asks to play. Without streaming, handleVmStatusUpdated consumes it to run
	 * play() once fresh status has arrived.
	 */
	protected boolean mPlaySelected = false;
	/**
	 * Set by onCreateDialog and cleared by stopSpinner; while it is non-null, showProgressDialog
	 * will not show another spinner.
	 */
	protected ProgressDialog mDialogProgress = null;

	/**
	 * Index into mVoicemailItems of the selected row, or -1 for none. The play and heard requests
	 * read the entry at this index.
	 */
	protected int mSelectedRowIndex = -1;
	protected ContactPhotoManager mContactPhotoManager;
	
	protected Bundle mBundleVoiceMail;
	
	protected String mContactName;

	protected DirectoryDatabase mDirectoryDatabase = null;
	
	protected Handler mHandler;
	/**
	 * Interface to the PresenceUIEngine (PE).
	 */
	protected PresenceUIEngine mPeUIEngine;
	protected RADialerUIEngine mRaUIEngine;

	/**
	 * Registered with CasManager in onResume and removed in onPause, so status and errors reach
	 * this screen only while it is resumed.
	 */
	protected VmCasObserver casObserver = new VmCasObserver();

	AudioManager audioManager = null;

	//method allows clearing the voicemail list in a subclass
	protected void clearVoiceMailList(){}
	
	//receiver for headset connection
	BroadcastReceiver m_receiver = null;
	
	/**
	 * setRetainInstance keeps the fragment and its fields across activity recreation. The bundle
	 * is kept for the contact filter and can be replaced later by updateBundle.
	 */
	protected AbstractVoicemailScreen(Bundle bundle, Class<?> clazz, int resId,
			SlidingBaseActivity context) {
		super(clazz, resId, context);
		setRetainInstance(true);
		mBundleVoiceMail = bundle;
	}

	protected class VmCasObserver extends CasObserverImpl {

		@Override
		public void onStatusCommandCompletedSuccessfully() {
			// Status is read back from the CasManager singleton rather than passed in, so the last
			// stored status is what gets handled.
			CasManager cas = CasManager.getInstance();
			CasVmStatus vmStatus = cas.getLastVmStatus();

			handleVmStatusUpdated(vmStatus);
		}

		@Override
		public void onCasError(String message, Exception ex) {
			// Prefers the given message and falls back to the exception's message. If both are
			// null, handleCasError shows no toast but still returns to idle and stops the spinner.
			String exMessage = message;
			if (exMessage == null && ex != null) {
				exMessage = ex.getMessage();
			}
			handleCasError(exMessage);
		}

		@Override
		public void onMobileAccessNotAllowed() {
			AxLog.d("AbstractVoicemailScreen.VmCasObserver.onMobileAccessNotAllowed()\n");
			// The list is emptied before the error is shown, so entries from an earlier session
			// are not left visible.
			clearVoiceMailList();
			String errorMsg = mContext.getString(R.string.err_no_mobile_access);
			handleCasError(errorMsg);
		}
	};

	/**
	 * Turns a state value into its constant name for log lines; any value outside the seven states
	 * gives "(unrecognized)".
	 */
	protected static String STATE_str(int state) {
		String name = "(unrecognized)";

		switch (state) {
			case STATE_CANCEL:
				name = "STATE_CANCEL";
				break;
			case STATE_IDLE:
				name = "STATE_IDLE";
				break;
			case STATE_PLAY:
				name = "STATE_PLAY";
				break;
			case STATE_CALL_BACK:
				name = "STATE_CALL_BACK";
				break;
			case STATE_DELETE:
				name = "STATE_DELETE";
				break;
			case STATE_REFRESH:
				name = "STATE_REFRESH";
				break;
			case STATE_GET_MORE:
				name = "STATE_GET_MORE";
				break;
		}
		return name;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {	
		
			// The audio manager is fetched before super.onCreate; checkSpeakerState fetches it
			// again lazily if this left it null.
			audioManager = (AudioManager) mContext
					.getSystemService(Context.AUDIO_SERVICE);
		
		super.onCreate(savedInstanceState);
		AxLog.d("AbstractVoicemailScreen.onCreate()\n");

		// A retained instance keeps its session host, so it is looked up only the first time.
		if (sessionHost == null)
			sessionHost = AndroidSessionHost.getInstance();

		mSelectedRowIndex = -1;
		mContactPhotoManager = ContactPhotoManager.getInstance(mContext);

		// mContactManager is set only for a cosmo server and stays null otherwise.
		if (configMgr.isServerCosmo()) {
			mContactManager = RegisterService.getService().getContactManager();
		}
		// Obtain an instance of the PresenceUIEngine.
		getPeUIEngine();
		
		// getPeUIEngine just filled mRaUIEngine. If no RegisterService existed it stays null and
		// no contact-manager callbacks arrive. onResume uses mPeUIEngine without a null check, so
		// the service must exist by then.
		if(mRaUIEngine != null) {
			mRaUIEngine.addContactManagerObserver(this);
		}
		
		// The null check stops a second registration when onCreate runs again on the retained
		// instance; onDestroy unregisters the receiver and nulls the field.
		if(m_receiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_HEADSET_PLUG);
			m_receiver = new HeadSetPlugReceiver();
			mContext.registerReceiver(m_receiver, filter);
		}
	}

	/**
	 * Refreshes when the SMR connection is established and aborts any
	 * executing CAS operation when it is lost.
	 * 
	 * @param registered
	 *            True if the SMR connection is available, false otherwise.
	 */
	@Override
	protected void onRegistrationChanged(boolean registered) {
		super.onRegistrationChanged(registered);
		if (registered) {
			AxLog.i("AbstractVoicemailScreen.onRegistrationChanged(): SMR connection established, refreshing.\n");
		
			// A non-reset refresh requests status only, without clearing the list, and
			// refreshAction ignores it if the screen is not idle.
			refreshAction(false);
		} else {
			AxLog.i("AbstractVoicemailScreen.onRegistrationChanged(): SMR connection lost, aborting any currently executing CAS operation. mExecutingCommand=%s\n", mExecutingCommand);

			// If we lost our SMR connection, then abort any currently executing CAS command. 
			cancelAction();
			shutdownPlayer();
			// Cleared after the abort so the next refresh is not skipped by refresh's mRefreshing
			// guard.
			mRefreshing = false;
		}
	}
	
	@Override
	public void loadHeader() {
	}

	@Override
	public void setContentMenu() {
	}

	@Override
	public void onResume() {
		super.onResume();
		
		AxLog.d("AbstractVoicemailScreen.onResume()\n");		
		
		// Observers are added on every resume and removed in onPause, so presence and login events
		// redraw the list only while the screen is visible.
		mPeUIEngine.addLoginObserver(this);
		// Register to be notified when the PE detected a presence related event
		// so we can modify the presence state display accordingly.
		mPeUIEngine.addUIEngineObserver(this);
		
		CasManager cas = CasManager.getInstance();
		cas.registerObserver(casObserver);

		// Marks the screen as resumed; onPause clears it again.
		mIsResumed = true;				

	}

	/**
	 * Cleans up when this screen is paused.
	 */
	@Override
	public void onPause() {
		super.onPause();

		mIsResumed = false;
		AxLog.d("AbstractVoicemailScreen.onPause()\n");

		// Aborts the command before releasing the player, so a pending play or prepare cannot
		// start audio on a paused screen.
		cancelAction();
		shutdownPlayer();

		// The directory database is closed and the reference dropped on every pause.
		if (mDirectoryDatabase != null) {
			mDirectoryDatabase.close();
		}

		CasManager cas = CasManager.getInstance();
		cas.unregisterObserver(casObserver);

		if(mPeUIEngine != null){
			mPeUIEngine.removeLoginObserver(this);
			mPeUIEngine.removeUIEngineObserver(this);
		}

		// Photo loading is paused together with the screen.
		mContactPhotoManager.pause();
		mDirectoryDatabase = null;
	}

	@Override
	public void onDestroyView() {
		AxLog.d("AbstractVoicemailScreen.onDestroyView()\n");
		super.onDestroyView();
		// Stops the adapter's caller-id lookup thread; mAdapter must have been created by the
		// subclass before the view is destroyed.
		mAdapter.stopRequestProcessing();
	}

	public void onDestroy() {
		AxLog.d("AbstractVoiceMailScreen.onDestroy()\n");
		
		super.onDestroy();
		
		// Unregisters the headset receiver registered in onCreate and nulls it so a later onCreate
		// can register again.
		if(m_receiver != null) {
			mContext.unregisterReceiver(m_receiver);
			m_receiver = null;
		}
		
		// Releases any player still held, in case onPause did not run first.
		shutdownPlayer();
		
		if(mRaUIEngine != null) {
			mRaUIEngine.removeContactManagerObserver(this);
		}
	}
	
	protected void handleClearVoicemails() {
		// Empties the shared vector in place. setItems then resolves the checked and playing ids
		// against an empty list, so both positions become -1.
		mVoicemailItems.removeAllElements();
		mAdapter.setItems(mVoicemailItems);
		mAdapter.notifyDataSetChanged();
	}
	
	public void onScreenSlidingCompleted(){
		
	}

	/**
	 * Returns no view; concrete screens override it with their own layout.
	 */
	protected View onCreateContentView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		return null;
	}

	/**
	 * Stops and releases the streaming media player and resets the playing state.
	 */
	public void shutdownPlayer() 
	{
		AxLog.d("AbstractVoicemailScreen.shutdownPlayer(): mStreamingMediaPlayer=%s mPlayingVMWavURL=%s mPlayingRowIndex=%s\n", 
				mStreamingMediaPlayer, mPlayingVMWavURL, mPlayingRowIndex);

		if (mStreamingMediaPlayer != null) 
		{
			// Stops the download too, so the dropped stream neither plays nor reports later.
			mStreamingMediaPlayer.interrupt();
			// Stops only a player that is actually playing; release always runs so the native
			// resources are freed either way.
			if (mStreamingMediaPlayer.isPlaying())
				mStreamingMediaPlayer.stop();
			mStreamingMediaPlayer.release();
			mStreamingMediaPlayer = null;
			
			// The speakerphone is switched off only when this screen had routed to it.
			if(mPlayOnSpeaker)
				audioManager.setSpeakerphoneOn(false);
			
			// Clearing the playing position makes the row draw the play icon again and clears the
			// keep-screen-on flag on the next getView.
			mAdapter.setPlayingPosition(-1);
            mAdapter.notifyDataSetInvalidated();
			
		}
		
		// Reset even when no player existed, so the next play of the same row restarts the stream
		// instead of trying to resume.
		mPlayingVMWavURL = null;
		mPlayingRowIndex = -1;
	}

	/**
	 * Obtain an instance of the PresenceUIEngine.
	 */
	protected void getPeUIEngine() {
		// Fills mRaUIEngine and mPeUIEngine from the running RegisterService; both stay unchanged
		// if the service or UI engine is absent.
		RegisterService rs = RegisterService.getService();
		if (rs != null) {
			mRaUIEngine = rs.getUIEngine();
			if (mRaUIEngine != null) {
				mPeUIEngine = mRaUIEngine.getPeUIEngine();
			}
		}
	}

	/**
	 * Shared error path: toast if there is text, return to idle, and remove the spinner.
	 */
	protected void handleCasError(String errorMessage) {
		if (errorMessage != null)
			showErrorToast(errorMessage);
		setState(STATE_IDLE);	
		stopSpinner();								
	}

	/**
	 * Only the idle state clears mPlaying and mRefreshing; the other states keep whatever flags
	 * were set.
	 */
	protected void setState(int state) 
	{
		mState = state;
		if (state == STATE_IDLE) {
			mPlaying = false;
			mRefreshing = false;
		}
	}
	
	/**
	 * Also forces the idle state. Dialog removal is posted to the UI thread so it can be called
	 * from command callbacks, and mDialogProgress is cleared there so a new spinner can be shown.
	 */
	protected void stopSpinner() {
		setState(STATE_IDLE);
		if (mDialogProgress != null) {
			mContext.runOnUiThread(new Runnable() {
				public void run() {
					DialogFragmentWrapper.removeDialog(getFragmentManager(), DIALOG_PROGRESS);
					mDialogProgress = null;
				}
			});
		}
	}

	/**
	 * User pressed the "Refresh" button.
	 */
	public boolean refreshAction(boolean reset) {
		// Returns false, and does nothing, when another operation holds the state. A true result
		// only means the refresh was started.
		boolean executed = true;

		if (mState == STATE_IDLE) {
			setState(STATE_REFRESH);
			refresh(reset);
		} else {
			AxLog.w("AbstractVoicemailScreen.refreshAction(): Ignored, not in IDLE state. mState=%s(%d)\n", STATE_str(mState), mState);
			executed = false;
		}

		return executed;
	}

	protected void refresh(boolean reset) {
		// A reset refresh sets mRefreshing, which makes handleVmStatusUpdated clear the list and
		// refetch; a plain refresh only updates status. The tracked command is dropped because
		// status goes through CasManager and not through mExecutingCommand.
		if (!mRefreshing) {
			if (reset) {
				mRefreshing = true;
				deselect();
			}
			mExecutingCommand = null;
			getStatus(true, reset);
		}
	}

	/**
	 * Hook for subclasses to clear their selection at the start of a reset refresh.
	 */
	protected void deselect() {
	}

	/**
	 * Aborts any executing CAS command and returns to the idle state.
	 */
	protected void cancelAction() 
	{
		if (mExecutingCommand != null) 
		{
			// Aborting a play command also clears the global wait-for-voicemail flag that
			// onVoicemailItemClicked set, so a later play request is not blocked.
			if (mExecutingCommand == mVoicemailPlayCommand)
			{
				RADialerUIEngine reactionalUiEngine = RegisterService.getService().getUIEngine();
				reactionalUiEngine.setWaitForVoicemail(false);
			}
				
			AxLog.d("AbstractVoicemailScreen.cancelAction(): Aborting currently executing CAS command. mExecutingCommand=%s\n", mExecutingCommand);
			
			mExecutingCommand.abort();
			mExecutingCommand = null;
		}		
		
		// State and spinner are reset even when no command was running.
		setState(STATE_IDLE);
		stopSpinner();								
	}

	/**
	 * Called when the user selects a row from the voicemail list.
	 * 
	 * Selecting a different row changes the selection; selecting the
	 * already selected row attempts to play it.
	 */
	protected void onVoicemailItemClicked(int selectedRowIndex) {
		
		/*If the row ids are different, then this is by definition
		a change in selection, and not an attempt to play a voicemail.*/
		if(mSelectedRowIndex != selectedRowIndex) {
			// Example: tapping row 2 and then row 3 changes the selection and stops playback;
			// tapping row 2 twice is a play request.
			mSelectedRowIndex = selectedRowIndex;
			
			// Cancel any executing commands, and shutdown mPlayer.
			cancelAction();
			shutdownPlayer();
			mAdapter.setCheckedPosition(selectedRowIndex);
			mAdapter.notifyDataSetChanged();
		} else {
			/*Attempt to play the voicemail, as the selected row was
			already selected by the user. Notifications are not played.*/
			if(!mAdapter.isVoicemailNotification(selectedRowIndex)) {
				if(isVoicemailStreamSupported()) {
					// Only the streaming path blocks play during a call, because the audio would
					// play locally.
					if(!isCallInProgress()) {
						//Set the flag indicating that a play request has been made.
						//Attempt to start the play sequence.
						mPlaySelected = true;
						playAction();
					} else {
						showCenterToast(getString(R.string.vm_play_when_call_in_progress));
					}
				} else {
					RADialerUIEngine reactionalUiEngine = RegisterService.getService().getUIEngine();
					
					// The wait flag is shared across screens through the UI engine, so a second
					// non-streaming request is refused while one is pending. It is set true only
					// when idle, because playAction ignores the request otherwise.
					if(reactionalUiEngine.isWaitForVoicemail()) {
						showCenterToast(getString(R.string.vm_play_in_progress));
					} else {
						reactionalUiEngine.setWaitForVoicemail(mState == STATE_IDLE);
						mPlaySelected = true;
						playAction();
					}
				}
				
			}
		}
	}

	protected void getVoicemail() 
	{
		// A running missed-call reset is aborted to make room for the list fetch. A running play,
		// move or voicemail fetch wins and this request is dropped. Any other live command is
		// replaced without an abort.
		if (mExecutingCommand != null && mExecutingCommand.isAlive()) {
			if (mExecutingCommand == mMissedCallResetCommand) {
				AxLog.d("AbstractVoicemailScreen.getVoicemail(): Aborting currently executing command. mExecutingCommand=%s\n", mExecutingCommand);
				mExecutingCommand.abort();		// Abort currently executing missed call reset command.
				
			} else if (mExecutingCommand == mVoicemailPlayCommand || mExecutingCommand == mVoicemailMoveCommand || mExecutingCommand == mVoicemailCommand) {
				AxLog.d("AbstractVoicemailScreen.getVoicemail(): Ignored, another command is executing. mExecutingCommand=%s\n", mExecutingCommand);
				mRefreshing = false;
				return;
			}
		}
		
		mVoicemailCommand = new VoicemailCommand();
		mExecutingCommand = mVoicemailCommand;

		// Paging: with entries loaded and no reset in progress, the request continues after the
		// last entry's message id. Example: with 100 entries loaded, the next 100 are asked for
		// after entry 99. Otherwise it fetches the first chunk.
		if (mVoicemailItems.size() > 0 && !mRefreshing) {
			VoicemailEntry hRecord = mVoicemailItems.elementAt(mVoicemailItems.size() - 1);
			String lastTime = hRecord.getMsgId();
			mVoicemailCommand.getVoicemail(sessionHost, this, lastTime, kVoicemailChunkSize);
		} else {
			mVoicemailCommand.getVoicemail(sessionHost, this, kVoicemailChunkSize);
		}
	}
	
	/**
	 * User pressed the "Play" button.
	 */
	protected void playAction() 
	{
	
		// Play requests made while another operation holds the state are logged and dropped.
		if (mState == STATE_IDLE) {
			playVoicemail();
		} else {
			AxLog.w("AbstractVoicemailScreen.playAction(): Ignored, not in IDLE state. mState=%s(%d)\n", STATE_str(mState), mState);
		}
		
	}
	
	/**
	 * Main sequence for voicemail play-back.
	 */
	protected void playVoicemail() {	
		
		// mSelectedRowIndex must be a valid row here; -1 would make elementAt throw.
		String messageID = mVoicemailItems.elementAt(mSelectedRowIndex).getMsgId();
		NewRelicHelpers.recordPlayVoicemailAttemptFromVoicemailScreen(messageID, isVoicemailStreamSupported());
		
		// Marks a play as in progress; the streaming path clears it once streaming starts, and a
		// pause clears it below.
		mPlaying = true;

			if (isVoicemailStreamSupported()) {
				/**
				 * Play button has been pressed
				 * PlayingRowIndex != SelectedRowIndex then a previous vm is not playing
				 * Execute play sequence, which will result in a play.					 
				 */
				if(mSelectedRowIndex != mPlayingRowIndex) {
					shutdownPlayer();
					setState(STATE_PLAY);
					streamPlay();	
				} 
				/**
				 * Play button has been pressed
				 * PlayingRowIndex == SelectedRowIndex then a previous vm is playing, 
				 * or is paused (media player not null) or the previous vm 
				 * has completed and user is pressing play again. (media player is null)
				 */
				else {

					// A live player on the same row toggles: a playing stream is paused, a paused
					// one is resumed.
					if(mStreamingMediaPlayer != null) {
						try {
							if(mStreamingMediaPlayer.isPlaying()) {
								pausePlayer();
								mPlaying = false;
							} else {
								resumePlayer();
							}
						} catch(Exception ex) {
							AxLog.w("AbstractVoicemailScreen.playVoicemail(): Streaming media player failed. e=%s\n", ex);
						}
					} else {
						// The same row was played to completion or shut down, so the stream is
						// requested again.
						setState(STATE_PLAY);
						streamPlay();
					}
				}
				
	        } else {
				// Without streaming, a fresh status is requested first. handleVmStatusUpdated then
				// sees mPlaySelected and calls play().
				setState(STATE_PLAY);
				getStatus(true, true);
			}
		
		// Recorded after dispatch, so the next tap on this row takes the pause or resume branch.
		mPlayingRowIndex = mSelectedRowIndex;
	}
	
	/**
	 * Checks whether the active call is in a state that counts as in progress.
	 * 
	 * @return True if a call is in progress, false otherwise.
	 */
	protected boolean isCallInProgress() {
		
		// Only the five listed call-state values count as a call in progress; any other value, or
		// no active call, reads as idle. RegisterService and its UI engine must exist, since
		// neither is null-checked.
		boolean callInProgress = false;
		
		RADialerUIEngine me_rs = RegisterService.getService().getUIEngine(); 
		CallControlUIState me_UIState = me_rs.getUIState();
		CcApi.callStateObject me_call = me_UIState.getActiveCall();
	
		if (me_call != null)
		{
			if (me_call.state == 1
					|| me_call.state == 3
					|| me_call.state == 2
					|| me_call.state == 5
					|| me_call.state == 6) {			
				callInProgress = true;
			}
		}
		return callInProgress;
	}
	
	/**
	 * Requests playing a voicemail from URL.
	 */
	protected void play() 
	{
		// A play command still running is aborted and replaced; any other live command makes this
		// request a no-op.
		if (mExecutingCommand != null && mExecutingCommand.isAlive()) {
			if (mExecutingCommand != mVoicemailPlayCommand) {
				AxLog.w("AbstractVoicemailScreen.play(): Ignored, another command is currently executing. mExecutingCommand=%s\n", mExecutingCommand);
				return;

			} else {
				AxLog.d("VoiceMailScreen.play(): Aborting currently executing play command.\n");
				mExecutingCommand.abort();
			}
		}

		mVoicemailPlayCommand = new VoicemailPlayCommand();
		mExecutingCommand = mVoicemailPlayCommand;

		//TODO - Do we need to keep this?
		showProgressDialog();
		// The server plays the message identified here to mMobileDN, the number taken from the
		// last online status.
		String messageID = mVoicemailItems.elementAt(mSelectedRowIndex).getMsgId();

		mVoicemailPlayCommand.play(sessionHost, this, mMobileDN, messageID);
	}

	/**
	 * Streaming entry point supplied by subclasses; playVoicemail calls it with the state already
	 * set to STATE_PLAY.
	 */
	protected abstract void streamPlay();

	protected void playVoicemailFromURL() {
		// mPlayingVMWavURL is filled by processGetEventsCommandResult, so this can only succeed
		// after a getEvents result that carried the URL.
		if (mPlayingVMWavURL == null) {
			AxLog.w("AbstractVoicemailScreen.playVoicemailFromURL(): Failed. mPlayingVMWavURL=null\n");
		} else
		{
			mContext.runOnUiThread(new Runnable() {
				public void run() {
					// The player is created on the UI thread with this screen as its listener, so
					// onPlaying, onPlayingComplete and onPlayerError come back here.
					mStreamingMediaPlayer = new StreamingMediaPlayer(mContext, AbstractVoicemailScreen.this, mTunnel);
					try {
						// Audio routing is applied before streaming starts, so the first audio
						// goes to the chosen output.
						checkSpeakerState();
						mStreamingMediaPlayer.startStreaming(mPlayingVMWavURL);
						// Cleared on success and on failure alike; the adapter's playing row is
						// set later by the onPlaying callback.
						mPlaying = false;
					} catch (IOException ex) { 
						AxLog.w("AbstractVoicemailScreen.playVoicemailFromURL(): Failed to start audio streaming. e=%s\n", ex);
						mPlaying = false;
					}
				}
			});
		}		
	}

	/**
	 * Requests subscribing to voicemail.
	 */
	protected void subscribe() {
		// A subscribe still running is aborted and restarted; any other live command wins and this
		// call returns without subscribing.
		if (mExecutingCommand != null && mExecutingCommand.isAlive()) {
			if (mExecutingCommand != mVoicemailSubscribeCommand) {
				AxLog.w("AbstractVoicemailScreen.subscribe(): Ignored, another command is currently executing. mExecutingCommand=%s\n", mExecutingCommand);
				return;

			} else {
				AxLog.d("AbstractVoicemailScreen.subscribe(): Another VM subscribe command is currently executing. Aborting it.\n");
				mExecutingCommand.abort();
			}
		}

		// Set true before sending; it is not cleared in this class.
		mSubscribing = true;
		mVoicemailSubscribeCommand = new VoicemailSubscribeCommand();
		mExecutingCommand = mVoicemailSubscribeCommand;

		//TODO - Do we need to keep this?
		showProgressDialog();
		mVoicemailSubscribeCommand.subscribe(sessionHost, this);
	}	
	
	/**
	 * Requests preparing a voicemail for play from URL.
	 */
	protected void prepare() 
	{
		if (mExecutingCommand != null && mExecutingCommand.isAlive()) {
			if (mExecutingCommand != mVoicemailPrepareCommand) {
				AxLog.w("AbstractVoicemailScreen.prepare(): Ignored, another command is currently executing. mExecutingCommand=%s\n", mExecutingCommand);
				return;

			} else {
				AxLog.d("AbstractVoicemailScreen.prepare(): Another prepare command is currently executing. Aborting it.\n");
				mExecutingCommand.abort();
			}
		}

		// A prepare still running is aborted and restarted, while any other live command makes
		// this a no-op.
		mVoicemailPrepareCommand = new VoicemailPrepareCommand();
		mExecutingCommand = mVoicemailPrepareCommand;

		//TODO - Do we need to keep this?
		showProgressDialog();

		//This is also noted in play(), maybe use this reference instead of making it, and eliminate the other one?
		mPlayingVMMessageID = mVoicemailItems.elementAt(mSelectedRowIndex).getMsgId();
		mVoicemailPrepareCommand.prepareVoicemail(sessionHost, this, mPlayingVMMessageID);		
	}

	/**
	 * Requests pending voicemail events.
	 */
	protected void getEvents() 
	{
		if (mExecutingCommand != null && mExecutingCommand.isAlive()) {
			if (mExecutingCommand != mGetEventsCommand) {

			} else {
			}
		}

		// Always starts a new events command, replacing whatever is tracked;
		// processGetEventsCommandResult reads the URL and modified-message keys from its result.
		mGetEventsCommand = new GetEventsCommand();
		mExecutingCommand = mGetEventsCommand;

		//TODO - Do we need to keep this?
		showProgressDialog();
		mGetEventsCommand.getEvents(sessionHost, this);
	}
	
	/**
	 * Marks the selected voicemail as heard to prepare it for playing from URL.
	 */
	protected void setHeard() {
		
		// Any live command causes this request to be dropped with a warning.
		if (mExecutingCommand != null && mExecutingCommand.isAlive()) {
			AxLog.w("AbstractVoicemailScreen.setHeard(): Ignored, another command is executing. mExecutingCommand=%s\n", mExecutingCommand);
		} else {
			mVoicemailSetHeardCommand = new VoicemailSetHeardCommand();
			mExecutingCommand = mVoicemailSetHeardCommand;
	
			//TODO - Do we need to keep this?
			showProgressDialog();
			
			// The heard request is sent only when a row is selected. A result of 0 reaches
			// processVoicemailSetHeardCommandResult, which starts playback from the URL.
			if (mSelectedRowIndex != -1) {
				String messageID = mVoicemailItems.elementAt(mSelectedRowIndex).getMsgId();
				mVoicemailSetHeardCommand.setHeard(sessionHost, this, messageID);
			}
		}		
	}

	public void commandResponseFail(final CASException e) {
		AxLog.w("AbstractVoicemailScreen.commandResponseFail(): e=%s\n", e);

		final String errorStr = e.getMessage();

		// Failures are ignored when the fragment is detached or no command is tracked.
		if (getActivity() != null && mExecutingCommand != null )
		{
			mContext.runOnUiThread(new Runnable() {
				public void run()
				{
					// A failed play command releases the global wait flag so the user can try
					// again.
					if (mExecutingCommand == mVoicemailPlayCommand) {
						RADialerUIEngine reactionalUiEngine = RegisterService.getService().getUIEngine();
						reactionalUiEngine.setWaitForVoicemail(false);
					}
					
					stopSpinner();
					
					// The server text is shown unless it is missing or is just the literal
					// NullPointerException class name; in those cases only the stack trace is
					// printed.
					if (errorStr != null 
							&& !errorStr.equalsIgnoreCase("java.lang.NullPointerException")) {
						showCenterToast(errorStr);
					} else{
						e.printStackTrace();
					}
					// Dropping the command and going idle lets the next request start.
					mExecutingCommand = null;
					setState(STATE_IDLE);
				}
			});
		}
	}

	@Override
	public void onPlaying() {
		// The player reports that audio has started; marking the row as playing swaps its icon to
		// pause and keeps the screen on.
		mAdapter.setPlayingPosition(mPlayingRowIndex);
		mAdapter.notifyDataSetInvalidated();
	}

	@Override
	public void onPlayingComplete() {
		// Finished playback releases the player and resets the row, so the next tap restarts the
		// stream.
		shutdownPlayer();
	}

	@Override
	public void onPlayerError(String errorStr) {
		// Releases the player before showing the player's own error text.
		shutdownPlayer();
		showCenterToast(errorStr);
	}

	protected boolean isPaused() 
	{
		boolean isPaused = false;

		// With no player the answer is false.
		if(mStreamingMediaPlayer != null) {
			if(mStreamingMediaPlayer.isPaused()) {
				isPaused = true;
			}
		}

		return isPaused;
	}
	
	protected void pausePlayer() 
	{
		// The playing position is cleared even if the player was already paused, so the row shows
		// the play icon.
		if(mStreamingMediaPlayer != null) {
			if(mStreamingMediaPlayer.isPlaying()) {
				mStreamingMediaPlayer.pause();
			}
			
			mAdapter.setPlayingPosition(-1);
            mAdapter.notifyDataSetInvalidated();
		}
	}
	
	protected void resumePlayer() 
	{
		// Resumes only with a player and a valid row; the row is shown as playing again and audio
		// routing is reapplied.
		if(mStreamingMediaPlayer != null && mPlayingRowIndex >= 0) {
			if(mStreamingMediaPlayer.isPaused()) {
				mStreamingMediaPlayer.resume();
			}
			
			mAdapter.setPlayingPosition(mPlayingRowIndex);
            mAdapter.notifyDataSetInvalidated();
            
            checkSpeakerState();
		}
	}
	
	protected void checkSpeakerState() 
	{
		// Routing is skipped during a call so the call's audio path is left alone.
		if(mContext != null && mRaUIEngine != null) {
			if(!isCallInProgress()) {	
				if(audioManager == null)
					audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
					
				if(audioManager != null) {
					boolean isBluetoothAvail = AudioDeviceAndroid.isBluetoothAvailable();
					boolean isHandSetPluged = audioManager.isWiredHeadsetOn();
					AxLog.i("AbstractVoicemailScreen.checkSpeakerState(): isBlueToothAvailable = " + isBluetoothAvail + " isWiredHeadsetOn = " + isHandSetPluged + " mPlayOnSpeaker = " + mPlayOnSpeaker);
					
					// A wired headset always turns the speakerphone off; otherwise the speaker
					// follows mPlayOnSpeaker.
					audioManager.setSpeakerphoneOn(isHandSetPluged ? false : mPlayOnSpeaker);
					
					// Bluetooth SCO is used only when there is no headset, the speaker is off and
					// Bluetooth is available. Example: speaker toggled off with a headset
					// connected over Bluetooth starts SCO in MODE_NORMAL. With the speaker on, the
					// else branch keeps MODE_IN_COMMUNICATION and the voice-call stream.
					if (!isHandSetPluged && !mPlayOnSpeaker && isBluetoothAvail) {
						audioManager.startBluetoothSco();
						audioManager.setBluetoothScoOn(true);
						audioManager.setMode(AudioManager.MODE_NORMAL);
						mContext.setVolumeControlStream(STREAM_BLUETOOTH_TYPE);
					} else {
						// SCO is switched off only when the speaker is also off; with the speaker
						// on, the SCO state is left as it was.
						if (!mPlayOnSpeaker)
							audioManager.setBluetoothScoOn(false);
						
						audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
						mContext.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
					}
				}
			}
		}
	}
	
	/**
	 * Switches the play on speaker state.
	 */
	protected void toggleSpeaker() 
	{		
		// Flips the preference, reapplies routing at once and redraws the action-bar icon to
		// match.
		mPlayOnSpeaker = !mPlayOnSpeaker;

		AxLog.d("AbstractVoicemailScreen.toggleSpeakerPhone(): Setting new value. mPlayOnSpeaker=%s\n", mPlayOnSpeaker);
		
		checkSpeakerState();
		updateRightIcon();
	}
	
	/**
	 * Places a call to voicemail.
	 * 
	 * Both private and group modes are handled.
	 */
	protected void callVoicemail() 	
	{
		boolean isPrivateMode = false;
		if (configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_PRIVATE_MODE) == 1) {
			isPrivateMode = true;
		}

		AxLog.i("AbstractVoicemailScreen.callVoicemail(): Voicemail button pressed. isPrivateMode=%s\n", isPrivateMode);	
		String vmMailboxNumber;
		if(isPrivateMode) {
			// Private mode:
			vmMailboxNumber = configMgr.getStringValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_MAILBOX_NUMBER);
		} else {
			// Group mode:
			vmMailboxNumber = configMgr.getStringValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_CC_LINE1_EVM_NUMBER);
		}

		// An empty or null number shows a dialog naming which mode lacks a voicemail number, and
		// no call is placed.
		if(TextUtils.isEmpty(vmMailboxNumber)) {
			if(isPrivateMode) {
				showEmptyVoiceMailNumberDialog(R.string.cellular_vm_empty);
			} else {
				showEmptyVoiceMailNumberDialog(R.string.enterprise_vm_empty);
			}
		} else {
			int callNum = 0;
			if(RegisterService.getService() != null && mRaUIEngine != null && mRaUIEngine.getUIState() != null) {	
				callNum = mRaUIEngine.getUIState().getNumCalls();
			}

			//set boolean to determine if another call can be added
			boolean ignoreCall = false;
			// ignoreCall true means another call may be added. Example: one call up and adding
			// allowed dials voicemail; one call up without permission shows the max-calls toast.
			if(callNum > 0) {
				if(RegisterService.getService() != null && mRaUIEngine != null && mRaUIEngine.getUIState() != null && mRaUIEngine.getUIState().isAddCallAllowed()) {
					ignoreCall = true;
				} else {
					ignoreCall = false;
				}
			}

			// With no UI engine, the toast is shown instead of placing a call.
			if(mRaUIEngine != null && (callNum == 0 || ignoreCall)) {
				mRaUIEngine.makeCall(vmMailboxNumber);
				NewRelicHelpers.recordCallAttemptFromVoicemailScreen(vmMailboxNumber);
			} else {
				showCenterToast(getString(R.string.vm_max_call_reached));
			}
		}
	}

	/**
	 * Displays a dialog informing that there is no voicemail number configured.
	 * 
	 * @param stringId
	 *            id of the display string.
	 */
	protected void showEmptyVoiceMailNumberDialog(int stringId) {
		AlertDialog.Builder build = new AlertDialog.Builder(mContext)
					.setTitle(R.string.app_name)
					.setIcon(R.drawable.alert_dialog_icon)
					.setMessage(stringId)
					.setPositiveButton(
							R.string.alert_dialog_cancel_ok, null);
		Dialog dialog = build.create();
		// The dialog is registered with DialogManager before it is shown.
		DialogManager.getInstance().addDialog(dialog);
		dialog.show();
	}

	protected void updateRightIcon() {
		// Reports 1 for a plugged wired headset and 0 otherwise, matching the state extra from
		// HeadSetPlugReceiver.
		if(audioManager != null)
			updateRightIcon(audioManager.isWiredHeadsetOn() ? 1 : 0);
	}
	
	/**
	 * Updates the display of the speaker toggle button according to its current state.
	 */
	protected void updateRightIcon(final int connectionstate) {
		if (mActionBar != null) {
			View v = mActionBar.getView();
			if (v != null) {
				View iconView = v.findViewById(R.id.img_right_icon);
				// With voicemails listed, the right icon is the speaker toggle, refused during a
				// call and hidden while a headset is plugged (state 1). With an empty list it
				// becomes a button that dials voicemail.
				if (mVoicemailItems != null && mVoicemailItems.size() > 0) {
					mActionBar.setMenuImageViewCallBack(R.id.img_right_icon, mPlayOnSpeaker ? R.drawable.actionbar_speaker_icon : R.drawable.actionbar_speaker_off_icon, new ActionBar.MenuCallBack() {
						public void doAction() {							
							if(isCallInProgress()) {
								showCenterToast(getString(R.string.vm_speaker_call_in_progress));
							} else {
								toggleSpeaker();
							}
						}						
					});
					if(iconView != null) {
						//hide speaker button if headset is plugged in
						if(connectionstate == 1) {
							iconView.setVisibility(View.GONE);
						} else {
							iconView.setVisibility(View.VISIBLE);
						}
						
						
					}
				} else {
					mActionBar.setMenuImageViewCallBack(R.id.img_right_icon, R.drawable.ic_tab_voicemail, new ActionBar.MenuCallBack() {
						public void doAction() {
							callVoicemail();
						}						
					});
					if(iconView != null) {
						iconView.setVisibility(View.VISIBLE);
					}
				}
				v.invalidate();
			}		
		}
	}

	protected void handleVmStatusUpdated(CasVmStatus vmStatus) {
		// Checks run in order: missing status, extension-only user, external voicemail, offline
		// mailbox, then the normal online case.
		if (vmStatus == null) {
			AxLog.w("AbstractVoicemailScreen.handleVmStatusUpdated(): Failed. vmStatus=null\n");
		
		} else if (vmStatus.isExtensionOnlyUser()) {
			handleExtensionOnlyUser();
		
		} else if (vmStatus.isExternalVm()) {		
			handleExternalVM();		

		} else if (!vmStatus.isMailboxOnline()) {
			AxLog.d("AbstractVoicemailScreen.handleVmStatusUpdated(): Mailbox is offline, subscribing to try to bring it online.\n");
			
			/*If the subscribe is attempted right away, it is sometimes unsuccessful.
			Thus, some time is given before the subscribe is sent out.*/
			mContext.runOnUiThread(new Runnable() {
				public void run() {
					Handler h = new Handler();
					
					// The Handler is created inside the UI-thread runnable, so the subscribe runs
					// on the main looper one second later.
					h.postDelayed(new Runnable()
					{
						public void run() {
							subscribe();
						}
					}, 1000);
				}
			});
		} else {
			// These values drive later decisions: the version picks the play path, and the mobile
			// number is where play() sends audio.
			mShoreWareMajorVersion = vmStatus.getShorewareMajorVersion();
			mMobileDN = vmStatus.getMobileDn();
			mUnheardVoicemails = vmStatus.getUnheardVmCount();

			boolean stopspinner = true;
			
			// A reset refresh clears the list and fetches from the start; mRefreshing is cleared
			// first so getVoicemail does not page from old entries.
			if (mRefreshing) {
				clear();
				mRefreshing = false;
				mContext.runOnUiThread(new Runnable() {	
					public void run() {
						getVoicemail();
					}
				});
				//the voicemail request continues, so keep the spinner running
				stopspinner = false;
			} else if (!isVoicemailStreamSupported() && mPlaySelected) {
				/* When streaming is not allowed, any play request must be executed only once
				 * the refresh with the status update has been secured.*/				
				mContext.runOnUiThread(new Runnable() {
					public void run() {
						mPlaySelected = false;
						play();
					}
				});
				//the play request continues, so keep the spinner running
				stopspinner = false;
			}

			// Only when nothing else continues does the screen go idle and drop the spinner.
			if(stopspinner) {
				setState(STATE_IDLE);
				stopSpinner();
			}			
		}
	}

	protected boolean getStatus(boolean force, boolean resetIcon) {
		boolean result = false;

		CasManager cas = CasManager.getInstance();
		// force and resetIcon pass straight through; the result only says whether the status
		// command started, and the reply arrives later via VmCasObserver.
		result = cas.updateStatus(force, resetIcon, mNeedToCheckLocalFeature());

		if (!result) {
			AxLog.w("AbstractVoicemailScreen.getStatus(): Failed to start CAS status command.\n");

			setState(STATE_IDLE);
			stopSpinner();						
		}
		return result;
	}

	/**
	 * Supplied by subclasses and passed to CasManager.updateStatus on each status request.
	 */
	abstract boolean mNeedToCheckLocalFeature();

	public void refreshVMByPhonesInDetailContact(Vector<VoicemailEntry> hRecords, int count) {
		// mBundleVoiceMail must be non-null here. Matches are appended to mVoicemailItems without
		// clearing it, and count must not exceed hRecords.size().
		ArrayList<String> phoneNumbers = mBundleVoiceMail.getStringArrayList(CONTACT_PHONE);
		mContactName = mBundleVoiceMail.getString(CONTACT_FULL_NAME);
		
		// With no phone list, only the name comparison can match.
		int phoneNumbersSize = phoneNumbers == null ? 0 : phoneNumbers.size();
		
		for (int i = 0; i < count; i++) {
			String normalizedNumberVM;
			boolean matchingByNameSupported = true;
			boolean add = false;
			VoicemailEntry hRecord = hRecords.elementAt(i);
			String recordCallerName = hRecord.getCallerName();
			String recordCallerNumber = hRecord.getCallerNumber();
			
			normalizedNumberVM = PhoneNumberUtils.normalize(recordCallerNumber);
			if (normalizedNumberVM != null) {
				matchingByNameSupported = true;
			} else {
				matchingByNameSupported = false;
			}
			
			// Entries whose caller number does not normalize are skipped entirely, even if the
			// caller name would match.
			if (matchingByNameSupported) {
				for (int j = 0; j < phoneNumbersSize; j++) {
					String phonenumber = phoneNumbers.get(j);
					
					String normalizedNumber = PhoneNumberUtils.normalize(phonenumber);
					if (normalizedNumber != null)
						matchingByNameSupported = true;
					else
						matchingByNameSupported = false;
					
					// Example: caller number and a contact number that normalize to the same
					// string add the entry and stop the search.
					if (matchingByNameSupported && normalizedNumber != null && !TextUtils.isEmpty(normalizedNumber)) {
						if (normalizedNumberVM.equals(normalizedNumber)) {
							add = true;
							break;
						}
					}
				}
				// if no number matched, try to compare by name
				if (!add) {
					// The name fallback needs both names non-empty and equal after trimming; the
					// comparison is case-sensitive.
					if (!TextUtils.isEmpty(recordCallerName) && !TextUtils.isEmpty(mContactName) && recordCallerName.trim().compareTo(mContactName.trim()) == 0) 
						add = true;
				}
				if (add) 
					mVoicemailItems.addElement(hRecord);
			}
		}
	}


	public void refreshListAllVoiceMail(Vector<VoicemailEntry> hRecords, int count) {
		// Appends the first count entries unfiltered, so callers clear the list first if they want
		// a replacement.
		for (int i = 0; i < count; i++) {
			VoicemailEntry hRecord = hRecords.elementAt(i);
			mVoicemailItems.addElement(hRecord);
		}
	}

	protected void showToast(String title) {
		final String msg = title;
		// Posted to the UI thread so it can be called from command callbacks.
		mContext.runOnUiThread(new Runnable() {
			public void run() {
				Toast toast = Toast.makeText(mContext, msg, Toast.LENGTH_SHORT);
				toast.show();
			}
		});
	}
	
	protected void showCenterToast(String title) {
		final String msg = title;
		mContext.runOnUiThread(new Runnable() {
			public void run() {
				Toast toast = Toast.makeText(mContext, msg, Toast.LENGTH_SHORT);
				// Same as showToast but centered on screen.
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});
	}

	protected void showProgressDialog() {
		// The spinner is shown only if none is up and the current page in the view manager is a
		// voicemail screen, so a background screen never shows it.
		if (mDialogProgress == null && RADialer.viewManager != null && RADialer.viewManager.getCurrentPageFragment() instanceof AbstractVoicemailScreen)
			DialogFragmentWrapper.showDialog(getFragmentManager(), this, DIALOG_PROGRESS);
	}
	// ------------------------------------------------------------------
	// Start VoicemailAdapter
	// ------------------------------------------------------------------

	public class VoiceMailListAdapter extends BaseAdapter implements Runnable, ViewTreeObserver.OnPreDrawListener{
		/**
		 * Holds the same Vector passed in, so changes the screen makes are visible here after
		 * notifyDataSetChanged.
		 */
		private Vector<VoicemailEntry> mVMItems;
		/**
		 * Caller-id cache keyed by number. ContactInfo.EMPTY marks a lookup that is queued or
		 * found nothing, so a number is queued only once.
		 */
		private HashMap<String, ContactInfo> mContactInfo;
		/**
		 * Column order must match the *_COLUMN_INDEX constants below, which queryContactInfo uses
		 * to read the cursor.
		 */
		protected final String[] PHONES_PROJECTION = new String[] {
			      /*Phone._ID*/"_id",
			      /*Phone.DISPLAY_NAME*/"display_name",
			      /*Phone.TYPE*/"type", 
			      /*Phone.LABEL*/"label", 
			      /*Phone.NUMBER*/"number"};
		protected static final int PERSON_ID_COLUMN_INDEX = 0;
		protected static final int NAME_COLUMN_INDEX = 1;
		protected static final int PHONE_TYPE_COLUMN_INDEX = 2;
		protected static final int LABEL_COLUMN_INDEX = 3;
		protected static final int MATCHED_NUMBER_COLUMN_INDEX = 4;
		/**
		 * Work queue shared by the UI thread in enqueueRequest and the lookup thread in run,
		 * guarded by its own monitor.
		 */
		private final LinkedList<String> mRequests;
		/**
		 * Volatile so the lookup thread sees stopRequestProcessing's flag without taking a lock.
		 */
		private volatile boolean mDone;
		private static final int REDRAW = 1;
		private static final int START_THREAD = 2;
		private Context mContext;
		
		private boolean mFirst;
		private ViewTreeObserver.OnPreDrawListener mPreDrawListener;
		private LayoutInflater inflator;
		
		/**
		 * Rows played since the last setItems, keyed by position, so a played row loses its bold
		 * style before the server's heard flag comes back; setItems replaces it because positions
		 * change.
		 */
		private SparseBooleanArray mHeardSinceRefresh;
		
		// Redraws the list or starts the caller id lookup thread.
		private Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// REDRAW comes from the lookup thread once new contacts are found; START_THREAD
				// comes from onPreDraw one second after the first row is drawn.
				switch (msg.what) {
				case REDRAW:
					VoiceMailListAdapter.this.notifyDataSetChanged();
					break;
				case START_THREAD:
					VoiceMailListAdapter.this.startRequestProcessing();
					break;
				}
			}
		};
		
		public VoiceMailListAdapter(Context context, Vector<VoicemailEntry> vmItems , int checkedPosition) {
			mContext = context;
			inflator = (LayoutInflater)mContext.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
			mVMItems = vmItems;
			// The checked position is set directly here, so its message id stays empty until
			// setCheckedPosition is called.
			mCheckedPosition = checkedPosition;
			mContactInfo = new HashMap<String, ContactInfo>();
			mRequests = new LinkedList<String>();
			mHeardSinceRefresh = new SparseBooleanArray();
		}
		
		public int getCount() {
			return mVMItems.size();
		}
		
		public VoicemailEntry getItem(int position) {
			// Out-of-range positions return null instead of throwing.
			if (position >=0 && position < mVMItems.size()) {
				return mVMItems.elementAt(position);
			}
			else {
				return null;
			}
		}		
		
		public long getItemId(int position) {
			// Every row reports id 0; rows are tracked by position and message id.
			return 0;
		}
		
		
		class MainListHolder {
			private ImageView vm_play;
			private TextView vm_subject;
			private TextView vm_name;
			private TextView vm_number;
			private TextView vm_date;
			private TextView vm_time;
		}

		/**
		 * Each position is paired with its message id so setItems can find the same voicemail
		 * again in a new list.
		 */
		private int mCheckedPosition = -1;
		private String mCheckedVmId = "";
		private int mPlayingPosition = -1;
		private String mPlayingVmId = "";

		/**
		 * Retrieves a selected row from the voicemail list.
		 */
		public int getCheckedPosition(){ return mCheckedPosition; }

		public void setCheckedPosition(int checkedposition){
			// An out-of-range position stores an empty id, which setItems will not match.
			mCheckedPosition = checkedposition;
			//update the corresponding record
			mCheckedVmId = getVmIdByPosition(mCheckedPosition);
		}
		
		// set default selection for UI
		public void setDefaultChecked(int selectedRowIndex) {
			// Applies the default only when no valid row is checked, so an existing selection is
			// kept.
			if(mCheckedPosition < 0 || mCheckedPosition >= mVMItems.size()) {
				setCheckedPosition(selectedRowIndex);
			}
		}

		public String getVmIdByPosition(int index){		
			// Out-of-range indexes give an empty string rather than throwing.
			if(index >= 0 && index < mVMItems.size()){
				VoicemailEntry entry = mVMItems.get(index);
				return entry.getMsgId();
			}
			else
				return "";
		}

		public int getPositionByVmId(String vmid){
			// Linear search by message id; returns -1 when absent.
			int count = mVMItems.size();
			for(int i = 0; i<count; i++){

				if(mVMItems.get(i).getMsgId().equals(vmid))
					return i;
			}
			return -1;
		}

		public void setItems(Vector<VoicemailEntry> items) {
			mVMItems = items;
			//update the checkedposition
			mHeardSinceRefresh = new SparseBooleanArray();
			// Example: the checked voicemail is at position 3 and sits at position 5 in the new
			// list, so the checked position becomes 5; if it is gone, -1.
			mCheckedPosition = getPositionByVmId(mCheckedVmId);
			mPlayingPosition = getPositionByVmId(mPlayingVmId);
		}

		/* 
		 * Set the playingPosition.
		 */
		public void setPlayingPosition(int position){
			// A non-negative position is also recorded as heard since refresh, so its bold styling
			// clears at once.
			mPlayingPosition = position;
			mPlayingVmId = getVmIdByPosition(mPlayingPosition);
			if(position >= 0){
				mHeardSinceRefresh.put(position, true);
			}
		}

		/*
		 * Get the playingPosition
		 */
		public int getPlayingPosition(){
			return mPlayingPosition;
		}
		
		/**
		 * @param selectedRowIndex
		 * @return whether the voicemail at the given row is flagged as heard
		 */
		public boolean isItemHeard(int selectedRowIndex) {
			VoicemailEntry vme = mVMItems.elementAt(selectedRowIndex);
			int flag = vme.getFlags();
			// Bit 0 of the entry flags is read as the heard flag.
			boolean isHeard = (flag & 1) == 1;
			return isHeard;
		}
		
		
		@Override 
		public View getView(final int selectedRowIndex, View convertView, ViewGroup parent) 
		{
		    // A new row view is inflated on every call; convertView is not reused.
		    VoicemailEntry vme = mVMItems.elementAt(selectedRowIndex);
		    
		    String callerName = vme.getCallerName();
		    String callerNumber = vme.getCallerNumber();
		    String duration = vme.getDuration();
		    String time = vme.getTime();
			int flag = vme.getFlags();
			boolean isHeard = (flag & 1) == 1;
		    String subject = vme.getSubject();
		    
		    boolean isVoiceMailNotification = isVoicemailNotification(selectedRowIndex);

		    View v;
		    
		    MainListHolder mHolder = new MainListHolder();
		    
		    //if voice mail then set voice mail item layout
		    if (!isVoiceMailNotification) 
		    {
		    	// Voicemail rows use the cosmo layout on that server and the standard layout
		    	// otherwise; notification rows use their own layout with subject and date only.
		    	if(configMgr.isServerCosmo()) {
			    	v = inflator.inflate(R.layout.new_voicemail, null);
			    } else {
			    	v = inflator.inflate(R.layout.voicemail_item_layout, null);
			    }
                mHolder.vm_name = (TextView) v.findViewById(R.id.vm_name);
                mHolder.vm_number = (TextView) v.findViewById(R.id.vm_number);
                mHolder.vm_date = (TextView) v.findViewById(R.id.vm_date);
                mHolder.vm_time = (TextView) v.findViewById(R.id.vm_time);	
                mHolder.vm_play = (ImageView) v.findViewById(R.id.vm_play);	
		    } 
		    else 
		    {
		    //else set voice mail notification item layout
		    	v = inflator.inflate(R.layout.voicemail_notice_layout, null);
                mHolder.vm_subject = (TextView) v.findViewById(R.id.vm_subject);	
                mHolder.vm_date = (TextView) v.findViewById(R.id.vm_date);
		    }
		    
		    // The selector background is set first and replaced by a solid color further down,
		    // depending on whether the row is checked.
		    v.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.voicemail_selector));
		    v.setTag(mHolder);         
		    
		    
		    // date of the voicemail
		    mHolder.vm_date.setText(time);
		    
		    if(isVoiceMailNotification) 
		    {
		    	if(mHolder.vm_subject != null && subject != null)
		    		mHolder.vm_subject.setText(subject);
		    }
		    else
		    {
		    	if(mHolder.vm_name != null && callerName != null)
		    		mHolder.vm_name.setText(callerName);
		    	if(mHolder.vm_number != null && callerNumber != null)
		    		mHolder.vm_number.setText(callerNumber);
		    	
		    	// for all
		    	String name = translateField(callerName);
		    	if (name != null) {
		    		if (mHolder.vm_name != null)
		    			mHolder.vm_name.setText(name);
		    	}


		    	String number = translateField(callerNumber);

		    	if (mHolder.vm_number != null) {
		    		if (number != null) {
		    			mHolder.vm_number.setText(number);
		    		} else {
		    			// The photo is loaded only for ordinary numbers on a non-cosmo server.
		    			if(configMgr.isServerCosmo()) {
		    				 
		    			} else {
		    				PhotoHolder photoHolder = new PhotoHolder();
		    				photoHolder.imgStatus = (ImageView) v.findViewById(R.id.img_status);
		    				photoHolder.imgLocation = (ImageView) v.findViewById(R.id.img_location);
		    				photoHolder.qcbContactPhoto = (ImageView) v.findViewById(R.id.contact_photo);
		    				loadPhoto(photoHolder, callerNumber, callerName);
		    			}
		    		}
		    	}
	    		
	    		/* when only the caller number is known,
	             * show it in the name field and clear the number field
	             */
	    		if (callerName.length() == 0 && callerNumber.length() != 0) {

	    			// Example: an empty name with number 5551234 puts the number in the name field
	    			// and blanks the number field.
	    			if (mHolder.vm_name != null) {
	    				if (number != null) {
	    					mHolder.vm_name.setText(number);
	    				} else {
	    					mHolder.vm_name.setText(callerNumber);
	    				}
	    			}

	    			if (mHolder.vm_number != null) {
	    				mHolder.vm_number.setText("");
	    			}
	    		}

		    	
		    	// time (length of time)
		    	if(mHolder.vm_time != null)
		    		mHolder.vm_time.setText(" " + duration);
		    	
		    	// The name view's id is set to the row index. The name is white and bold until the
		    	// entry is heard or played since refresh, then gray and normal.
		    	if(mHolder.vm_name != null){
			    	mHolder.vm_name.setId(selectedRowIndex);
			    	
			    	if(!isHeard && !isHeardSinceRefresh(selectedRowIndex)){
			    		mHolder.vm_name.setTextColor(Color.parseColor("#ffffff"));
			    		mHolder.vm_name.setTypeface(null, Typeface.BOLD);
			    	} else {
			    		mHolder.vm_name.setTextColor(Color.parseColor("#808080"));
			    		mHolder.vm_name.setTypeface(null, Typeface.NORMAL);
			    	}
		    	}
		    }

		    // we only need to deal with this when view in selected mode
		    if(selectedRowIndex == mCheckedPosition) {
			    // Only the checked row shows the play control. Its icon shows pause when it is
			    // also the playing row, and drawing it sets or clears the keep-screen-on flag.
			    if(!isVoiceMailNotification && mHolder.vm_play != null) {
					mHolder.vm_play.setVisibility(View.VISIBLE);
					
					if (selectedRowIndex == mPlayingPosition) {
						mHolder.vm_play.setImageResource(R.drawable.vm_pause);
						notifyWhenPlayVM();
					} else {
						mHolder.vm_play.setImageResource(R.drawable.vm_play);
						notifyWhenPauseVM();
					}
					
			    }	
				
				// Highlight color for the checked row; other rows get a transparent background and
				// lose any pressed or selected look.
				v.setBackgroundColor(mContext.getResources().getColor(R.color.bg_item_click));
			} else {
				v.setPressed(false);
		    	v.setSelected(false);
		    	v.setBackgroundColor(mContext.getResources().getColor(R.color.transparent)); 
				
				if (!isVoiceMailNotification && mHolder.vm_play != null) {
					mHolder.vm_play.setVisibility(View.INVISIBLE);
				}			
			}
	
		    
		   // The pre-draw listener is attached only once, to the first view built.
		   // mPreDrawListener is never reset, so the lookup thread is started once per adapter.
		   if (mPreDrawListener == null) {
	           mFirst = true;
	           mPreDrawListener = this;
	           v.getViewTreeObserver().addOnPreDrawListener(this);
	       }	         
		    
		    return v;	    
		}
		
		/**
		 * Checks to see if a voicemail item is actually only a voicemail notification.
		 * @return boolean indicating whether item is voicemail notification.
		 */
		protected boolean isVoicemailNotification(int selectedRowIndex) {
			boolean isVmNotification = false;
			
			// Negative indexes or a missing list count as not a notification.
			if(selectedRowIndex < 0 || mVMItems == null || mVMItems.size() < selectedRowIndex) {
				return isVmNotification;
			}
			
			VoicemailEntry vme = mVMItems.elementAt(selectedRowIndex);
			// An entry whose duration string equals the formatted zero duration is treated as a
			// notification, not a playable message.
			if(vme.getDuration().equals(NetworkCommand.getDuration(0L))) {
				isVmNotification = true;
			}
			
			return isVmNotification;
	    }
		
		
		protected void loadPhoto(PhotoHolder photoHolder, String number, String callerName) {
			// Photo binding is skipped on a cosmo server.
			if(!configMgr.isServerCosmo())
				mContactPhotoManager.bindPhoto(photoHolder, callerName, number);
		}
		 @Override
        public boolean onPreDraw() {
            // The lookup thread starts one second after the first draw, and mFirst stops it being
            // scheduled again; returning true lets drawing continue.
            if (mFirst) {
              //put one second latency to make ui better
                mHandler.sendEmptyMessageDelayed(START_THREAD, 1000);
                mFirst = false;
            }
            return true;
        }
		 
        private boolean isHeardSinceRefresh(int position)
        {
        	// Positions never marked read as false.
        	Boolean heard = mHeardSinceRefresh.get(position);
        	return heard != null ? heard.booleanValue() : false;
        }

		protected ContactInfo getContactInfo(String number) {
			// Returns the cached entry or EMPTY right away. An unknown non-null number is cached
			// as EMPTY and queued, so the lookup thread fills it in later; a null number is
			// neither cached nor queued.
			ContactInfo contactinfo = mContactInfo.get(number);
			if(contactinfo == null) {
				//Perform look up asynchronously.
				contactinfo = ContactInfo.EMPTY;
				if(number != null) {
					mContactInfo.put(number, contactinfo);
					enqueueRequest(number);
				}
			}
			return contactinfo;
		}
		
		private void enqueueRequest(String number) {
			// notifyAll wakes the lookup thread from its timed wait so the number is handled at
			// once.
			synchronized (mRequests) {
				mRequests.add(number);
				mRequests.notifyAll();
			}
		}
		
		 /**
		  * Returns true when a real contact is already cached or has just been found. The number
		  * is URL-encoded into the PhoneLookup filter URI and only the first row is used; a miss
		  * leaves EMPTY, so that number is not looked up again until the cache is cleared.
		  */
		 private boolean queryContactInfo(String query) {
		        boolean needNotify =false; 
			//Check to see if we have it already
			ContactInfo contactinfo = mContactInfo.get(query);
			if (contactinfo != null && contactinfo != ContactInfo.EMPTY) {
				needNotify = true;
			} else {
				//Is not in cache
				boolean updated = false;
		        Cursor phonesCursor = RegisterService.getService().getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, 
		            		Uri.encode(query)), PHONES_PROJECTION, null, null, null);

				if(phonesCursor != null) {
					if (phonesCursor.moveToFirst()) {
						contactinfo = new ContactInfo();

						contactinfo.personId = phonesCursor.getLong(PERSON_ID_COLUMN_INDEX);
						contactinfo.name = phonesCursor.getString(NAME_COLUMN_INDEX);
						contactinfo.type = phonesCursor.getInt(PHONE_TYPE_COLUMN_INDEX);
						contactinfo.label = phonesCursor.getString(LABEL_COLUMN_INDEX);
						contactinfo.number = phonesCursor.getString(MATCHED_NUMBER_COLUMN_INDEX);

						updated = true;
					}
					// The cursor is closed whether or not a row matched.
					phonesCursor.close();	
				}
				
				if (updated) {
					mContactInfo.put(query, contactinfo);
					needNotify = true;
				}
			}
			return needNotify;
		}
		 
		 /**
		  * Drains the queue one number at a time outside the lock. When the queue is empty it
		  * sends one REDRAW if anything was found since the last one, then waits up to a second.
		  * The loop exits once mDone is set.
		  */
		 public void run() {
		        String request = null;
		        boolean needNotify = false;
		        while (!mDone) {
		            synchronized (mRequests) {
		                if (!mRequests.isEmpty()) {
		                    request = mRequests.removeFirst();
		                } else {
		                    if (needNotify) {
		                        needNotify = false;
		                        mHandler.sendEmptyMessage(REDRAW);
		                    }
		                    try {
		                        mRequests.wait(1000);
		                    } catch (InterruptedException ie) {
		                    // Ignore
		                    }
		                }
		            }

		            if (request != null) {
		                if(request != null && request.length() > 0 && queryContactInfo(request)) {
		                    needNotify = true;
		                }
		                request = null;
		            }
		        }
		    }
		 
		 private Thread mCallerIdThread;
		 /**
		  * Runs the lookup loop on a new minimum-priority thread; mDone is reset first so a
		  * restarted adapter keeps working.
		  */
		 public void startRequestProcessing() {
		       mDone = false;
		       mCallerIdThread = new Thread(this);
		       mCallerIdThread.setPriority(Thread.MIN_PRIORITY);
		       mCallerIdThread.start();
		 }
		 
		 public void stopRequestProcessing() {
		       // Setting the flag stops the loop; interrupt wakes the thread if it is waiting on
		       // the queue.
		       mDone = true;
		       if (mCallerIdThread != null) mCallerIdThread.interrupt();
		  }
		 
		 public void clearCache() {
		        // Drops every cached contact, including EMPTY markers, so all numbers are looked
		        // up again.
		        synchronized (mContactInfo) {
		            mContactInfo.clear();
		        }
		    }

		/**
		 * Maps special caller name and number values to display text.
		 * @return the display text, or null if the field needs no translation.
		 */
		private String translateField(String field) {
			// Exact, case-sensitive token match. The name placeholder becomes an empty string,
			// known tokens become display text, and anything else returns null so the caller keeps
			// the raw value.
			String translated = null;
			if (field.equals("_NamePlaceholder_")) {
				translated = "";
			} else if (field.equals("private")) {
				translated = "Private";
			} else if (field.equals("Caller ID Unknown")) {
				translated = "Caller ID Unknown";
			} else if (field.equals("Caller ID Blocked")) {
				translated = "Caller ID Blocked";
			} else if (field.equals("Caller Out of Area")) {
				translated = "Caller Out of Area";
			} else if (field.equals("Caller ID Unavail")) {
				translated = "Caller ID Unavailable";
			} else if (field.equals("Caller ID Unavailable")) {
				translated = "Caller ID Unavailable";
			} else if (field.equals("Anonymous Phone")) {
				translated = "Anonymous Phone";
			} else if (field.equals("AADN")) {
				translated = "Auto-Attendant";
			} else if (field.equals("BkpAADN")) {
				translated = "Backup Auto-Attendant";
			} else if (field.equals("Backup AA")) {
				translated = "Backup Auto-Attendant";
			} else if (field.equals("VmDN")) {
				translated = "Voice Mail";
			} else if (field.equals("VMLoginDN")) {
				translated = "Voice Mail Login";
			} else if (field.equals("NightBellDN")) {
				translated = "Night Bell";
			} else if (field.equals("PagingDN")) {
				translated = "Overhead Paging";
			} else if (field.equals("AccSvcDN")) {
				translated = "Account Code Service";
			} else if (field.equals("LocalAccSvcDN")) {
				translated = "Local Account Code Extension";
			} else if (field.equals("ConfDN")) {
				translated = "System Conference";
			} else if (field.equals("SipDN")) {
				translated = "SIP Server Extension";
			}
			return translated;
		}
	}

	// ------------------------------------------------------------------
	// End VoicemailAdapter
	// ------------------------------------------------------------------

	
	public void onLoginEvent(int reason) {
		// Login and presence events redraw the list through the adapter, if it exists.
		notifyDataSetChanged();
	}

	@Override
	public void onPeDataChangedListener(int classType, Object pnmInstance) {
		// Refresh the list when the presence information changes.
		notifyDataSetChanged();
	}

    @Override
    public void onPresenceStateChanged(int new_state) {

    	notifyDataSetChanged();
	}
	
	@Override
    public void onPresenceStatePaused(boolean isPaused){
    	notifyDataSetChanged();
	}
	
	protected void notifyDataSetChanged() {
		if (mAdapter != null){
			mAdapter.notifyDataSetChanged();
		}
	}
	
	protected void processVoicemailPlayCommandResult(int ret)
	{
		// Two result codes release the wait flag and show a matching error toast on the UI thread;
		// every other code is left to the caller.
		switch ( ret ) {
		case -4:
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					RADialerUIEngine raUIEngine = RegisterService.getService().getUIEngine();
					raUIEngine.setWaitForVoicemail(false);
					
					showCenterToast(getString(R.string.vm_data_request_failed));
				}
			});
			break;
			
		case 402:
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					RADialerUIEngine raUIEngine = RegisterService.getService().getUIEngine();
					raUIEngine.setWaitForVoicemail(false);
					
					showCenterToast(getString(R.string.vm_invalid_extension));
				}
			});
			break;
		}
	}
	
	protected void processVoicemailSetHeardCommandResult(int ret)
	{
		// Only a 0 result continues to playback from the stored wav URL; other results stop the
		// chain here.
		if (ret == 0) {
			AxLog.d("AbstractVoicemailScreen.processVoicemailSetHeardCommandResult(): Voicemail successfully marked as heard, proceeding to play it.\n");
			mContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					playVoicemailFromURL();
				}
			});
		}
	}
	
	protected void processGetEventsCommandResult(CASResult response)
	{
		// Reads the URL and the modified-message data from the events result; any of the three
		// keys may be absent, giving null.
		String voicemailWavURL = (String)response.get("voicemailURL");
		Boolean modified = (Boolean)response.get("voicemailModified");
		String voicemailModifiedMessages = (String)response.get("voicemailModifiedMessages");
		
		/* If the URL for the playing voicemail was received, mark it as heard.
		 * 
		 * Else if the deleting voicemail was reported as modified, refresh.
		 * 
		 * Else retry getEvents until the retry limit is reached, then fail.
		 */
		boolean doRetry = false;
		
		// The URL counts only if it contains the id stored by prepare, so an event for another
		// message is not played.
		if (voicemailWavURL != null && mPlayingVMMessageID != null && isMessageIDInURL(mPlayingVMMessageID, voicemailWavURL)) {
			AxLog.d("AbstractVoicemailScreen.processGetEventsCommandResult(): Voicemail Wav URL successfully retrieved. Setting it as heard. wavURL=%s\n", voicemailWavURL);
			mPlayingVMWavURL = voicemailWavURL;
			mContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setHeard();
				}
			});
		} else if (modified != null && modified && voicemailModifiedMessages != null && mDeletingVMMessageID != null && isMessageIDModified(mDeletingVMMessageID, voicemailModifiedMessages)) {
			// This repeats the check that selected this branch, so it is always true and the
			// refresh runs as a reset refresh.
			final boolean fullRefresh = isMessageIDModified(mDeletingVMMessageID, voicemailModifiedMessages);
			mContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					refresh(fullRefresh);
				}
			});
		} else if (countGetEventRetry < MAX_GET_EVENT_RETRY) {
			doRetry = true;
			mContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getEvents();
				}
			});
			
		} else {
			showToast(mContext.getString(R.string.vm_play_failed));
			AxLog.w("AbstractVoicemailScreen.processGetEventsCommandResult(): Failed! Max getEvents() retries reached\n");
			stopSpinner();
		}	

		// Example: three results in a row with no match retry and raise the count to 3; the fourth
		// shows the play-failed toast and resets it to 0.
		if(doRetry) {
			countGetEventRetry++;
		} else {
			countGetEventRetry = 0;
		}
		
		
	}
	
	private boolean isMessageIDInURL(String messageID, String url) {
		boolean containsMessageID = false;
		
		// Plain substring test; messageID and url must be non-null.
		if(url.indexOf(messageID) != -1) {
			containsMessageID = true;
		}
		
		return containsMessageID;
	}
	
	private boolean isMessageIDModified(String messageID, String modifiedMessageIDs) {
		boolean isModified = false;
		
		// Empty or null inputs never match; otherwise a substring search of the modified-id list.
		if(!TextUtils.isEmpty(messageID) && !TextUtils.isEmpty(modifiedMessageIDs) && modifiedMessageIDs.indexOf(messageID) != -1) {
			isModified = true;
		}
		
		return isModified;
	}
	
	protected void handleExtensionOnlyUser() {
		// Runs on the UI thread: stops the spinner, shows the message, cancels any reset refresh,
		// and empties the list through clear().
		mContext.runOnUiThread(new Runnable(){
			public void run(){
				stopSpinner();
				setState(STATE_IDLE);
				showErrorToast("Voicemail not available for Extension Only user.");
				mRefreshing = false;
				clear();
			}

		});
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
		// The id is ignored. Storing the dialog in mDialogProgress stops showProgressDialog from
		// showing a second one until stopSpinner clears it.
		mDialogProgress = new ProgressDialog(mContext);
		if (mDialogProgress != null) {
			mDialogProgress.setTitle(R.string.loading);
			mDialogProgress.setMessage(getString(R.string.alert_dialog_please_wait));
			mDialogProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}

		return mDialogProgress;
	}
	
	public boolean isPlaySelected() {
		// True while a play request is still waiting to be executed.
		return mPlaySelected;
	}
	
	/**
	 * Determines based on the main version if streaming voicemails is supported. 
	 * @return a boolean 
	 */
	protected boolean isVoicemailStreamSupported() {
		// Example: 19 gives true, 17 gives false, and 0, before any online status, gives false.
		return mShoreWareMajorVersion >= SHOREWARE_VB_VERSION;
	}
	
	@Override
	public void onPageDeselected() {
		super.onPageDeselected();
		AxLog.d("AbstractVoiceMailScreen.onPageDeselected()\n");
		// Leaving the page aborts any command, releases the player and restores normal audio.
		stopPlayer();
		resetAudioMode();
	}
	
	private void resetAudioMode(){
		//restore the normal audio mode when no call is active
		if(audioManager != null && !isCallInProgress()){
			audioManager.setMode(AudioManager.MODE_NORMAL);
			mContext.setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
		}

	}
	protected void stopPlayer() {
		// Command first, then player, the same order onPause uses.
		cancelAction();
		shutdownPlayer();
	}
	
	protected void clear() {

		// Clears through mHandler rather than directly, so the list change happens on the
		// handler's thread.
		Vector<VoicemailEntry> emptyList = new Vector<VoicemailEntry>();
		Message clearMsg = mHandler.obtainMessage(HANDLER_MESSAGE_CLEAR_VOICEMAIL);
		clearMsg.obj = emptyList;
		mHandler.sendMessage(clearMsg);
	}

	/**
	 * Handles the external VM case by displaying an appropriate message.
	 */
	protected void handleExternalVM() {
		// Same cleanup as the extension-only case, with its own message.
		mContext.runOnUiThread(new Runnable() {
			public void run() {
				stopSpinner();
				setState(STATE_IDLE);
				showErrorToast("Voicemail not available for External Voicemail.");
				mRefreshing = false;
				clear();
			}

		});
		
	}
	

	/**
	 * Registered in onCreate for headset plug broadcasts. It updates the speaker icon at once and
	 * reapplies routing 500 ms later.
	 */
	class HeadSetPlugReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)) {
				// The platform's state extra is 1 when a headset is plugged and 0 when unplugged;
				// a missing extra defaults to 0.
				int state = intent.getIntExtra("state", 0);
				
				updateRightIcon(state);
				
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						checkSpeakerState();
					}
					}, 500);
			}
		}

	}

	@Override
	public void onChangeContactManager(int reasonCode) {
		final int code = reasonCode;
		
		// Posted through the app's main activity because the callback may arrive off the UI
		// thread. Reason code 1 also refreshes the photo cache before the redraw.
		RADialer.getContext().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				if(code == 1) {
					mContactPhotoManager.refreshCache();
				}
				
				notifyDataSetChanged();
			}				
		});		
	}
	
	/**
	 * Updates bundle values. EG a slide back to this screen.
	 * @param newBundle
	 */
	public void updateBundle(Bundle newBundle){
		// Replaces the contact filter source; the next refreshVMByPhonesInDetailContact call uses
		// the new numbers and name.
		mBundleVoiceMail = newBundle;
	}
	
	protected void notifyWhenPlayVM() {
		// Called from getView when the checked row is playing, so the screen stays on during
		// playback.
		if(mContext != null)
			mContext.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	protected void notifyWhenPauseVM() {
		// Called from getView when the checked row is not playing, so the screen can sleep again.
		if(mContext != null)
			mContext.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
}
