/*
 * Shows the user's voicemail list fetched through CAS commands and lets the user page through it,
 * play an entry, call the caller back or delete an entry. Commands run in the background and
 * report to commandResponseSuccess. That method sends a page of records to the GUI handler as
 * message 202, or posts the next step to the UI thread. When a subscription completes (cmd 7), the
 * flags mPlaying and mDeleting, set earlier by streamPlay and deleteAction, choose whether the
 * stream is prepared, the entry is deleted or the status is fetched. Actions start only from state
 * 0, which the log messages call IDLE. The list, adapter, state and executing command are shared
 * with the parent screen.
 */
package com.belneza.RADialer.ui.mainscreen;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.belneza.RADialer.DirectoryDatabase;
import com.belneza.RADialer.R;
import com.belneza.RADialer.RADialer;
import com.belneza.RADialer.RADialerUIEngine;
import com.belneza.RADialer.RegisterService;
import com.belneza.RADialer.cas.CasManager;
import com.belneza.RADialer.cas.CasObserverImpl;
import com.belneza.RADialer.contact.ContactManager;
import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.ui.CallUsingPopUp;
import com.belneza.RADialer.ui.DialogFragmentWrapper;
import com.belneza.RADialer.ui.FontTextView;
import com.belneza.RADialer.ui.PullToRefreshListView;
import com.belneza.RADialer.ui.slidingmenu.framework.ActionBar;
import com.belneza.RADialer.ui.slidingmenu.framework.SlidingBaseActivity;
import com.belneza.RADialer.util.NewRelicHelpers;
import com.belneza.cas.network.CASResult;
import com.belneza.cas.network.command.MissedCallResetCommand;
import com.belneza.cas.network.command.VoicemailCommand;
import com.belneza.cas.network.command.VoicemailMoveCommand;

import java.util.Vector;

/**
 * The screen itself handles item clicks, long clicks and button clicks, so this one instance is
 * set as the listener for the list and for both action buttons in onCreateContentView.
 */
public class VoiceMailScreen extends AbstractVoicemailScreen implements AdapterView.OnItemClickListener, View.OnClickListener, AdapterView.OnItemLongClickListener
{
    private static final String TAG = "VoiceMailScreen";
    public static final String IS_VOICE_MAIL_IN_DETAIL_CONTACT = "is_vm_in_detail_contact";

    private PullToRefreshListView mVMListView;
    private LinearLayout mCallBackLayout;
    private FontTextView mCallBackText;
    private ImageView mCallBackIcon;
    private LinearLayout mDeleteLayout;
    private FontTextView mDeleteText;

    private CallUsingPopUp mCallUsingPopUp;
    /**
     * A page of 100 or more records leaves this false, so getMoreAction fetches another page. A
     * smaller page sets it true and stops paging.
     */
    private boolean allVoicemailsRetrieved; //first running the getVoiceMail command, depending on how many records were retrieved, we decide if we need to call it again for a second page

    /**
     * Set by deleteAction and cleared whenever setState(0) runs. When a subscription response (cmd
     * 7) arrives and no playback is pending, a true value sends the flow to delete() instead of a
     * status fetch.
     */
    private boolean mDeleting = false;
    /**
     * Also set by getStatus in state 4 and by a blocked pull refresh. The 202 handler,
     * refreshAction and stopSpinner each call onRefreshComplete and clear it.
     */
    private boolean mRefreshingByPull = false; //Set to true when refreshing VMs by pulling ListView down;
    private boolean mIsVMDetailContact = false; // true when the screen shows the voicemails of a single contact

    /**
     * A single observer instance is kept so that the object registered in onResume is the same one
     * unregistered in onPause.
     */
    private CasVmObserver casVmObserver = new CasVmObserver();

    public VoiceMailScreen(Bundle bundle, int titleResId, SlidingBaseActivity context)
    {
        super(bundle, VoiceMailScreen.class, titleResId, context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        AxLog.d("VoiceMailScreen.onCreate()\n");

        // Without a bundle the flag stays false and the screen shows the full voicemail list.
        if (mBundleVoiceMail != null)
        {
            mIsVMDetailContact = mBundleVoiceMail.getBoolean(IS_VOICE_MAIL_IN_DETAIL_CONTACT, false);
            if (mIsVMDetailContact)
            {
                mContactName = mBundleVoiceMail.getString("contact_full_name");
            }
        }
        // The handler is created on the thread running onCreate, so its messages are handled there
        // even though commandResponseSuccess sends them from a background command.
        initHandler();
        mCallUsingPopUp = new CallUsingPopUp(mContext, null);
    }

    private void initHandler()
    {
        mHandler = new Handler()
        {
            /**
             * Process incoming messages from command threads running in the
             * background.
             */
            @Override
            public void handleMessage(Message msg)
            {
                // Message 205 clears the list. Message 202 carries the vector of records from a
                // successful voicemail-list response.
                if (msg.what == 205)
                {
                    handleClearVoicemails();
                }
                else if (msg.what == 202)
                {
                    Vector<VoicemailCommand.VoicemailEntry> hRecords = (Vector<VoicemailCommand.VoicemailEntry>) msg.obj;
                    int numRecords = hRecords.size();
                    // Example: a reply of 100 records leaves more pages possible, so scrolling to
                    // the end calls getMoreAction again. A reply of 37 records marks the list as
                    // complete.
                    if (numRecords < 100) // max pageEntry records display is 100
                    {
                        allVoicemailsRetrieved = true;
                    }
                    else
                    {
                        allVoicemailsRetrieved = false;
                    }

                    // A refresh replaces the list, so old entries are dropped before the new
                    // records are merged. When mRefreshing is false, as in a paging fetch, the
                    // existing entries are kept and the new ones are added to them.
                    if (mRefreshing)
                    {
                        mVoicemailItems.removeAllElements();
                        mRefreshing = false;
                    }

                    // Detail-contact mode and the full list use different routines to merge the
                    // records into mVoicemailItems.
                    if(mIsVMDetailContact)
                    {
                        refreshVMByPhonesInDetailContact(hRecords, numRecords);
                    }
                    else
                    {
                        refreshListAllVoiceMail(hRecords, numRecords);
                    }

                    // The data has arrived, so the pull-down indicator is closed here if a pull
                    // started this fetch.
                    if (mRefreshingByPull)
                    {
                        mVMListView.onRefreshComplete();
                        mRefreshingByPull = false;
                    }

                    mAdapter.setItems(mVoicemailItems);
                    mAdapter.notifyDataSetChanged();
                    // With at least one row, the first row is checked and its index is copied to
                    // mSelectedRowIndex, which delete() and callBack() read. reloadActionButtons
                    // then sets the buttons for that row.
                    if (mAdapter.getCount() > 0)
                    {
                        cancelAction();
                        mAdapter.setDefaultChecked(0);
                        mSelectedRowIndex = mAdapter.getCheckedPosition();
                        reloadActionButtons();
                    }
                    else
                    {
                        // With no rows, the progress dialog is removed and its reference cleared,
                        // and a toast reports the empty list.
                        DialogFragmentWrapper.removeDialog(getFragmentManager(), 0);                   
                        mDialogProgress = null;
                        Toast.makeText(mContext, "No voicemail records to show.", Toast.LENGTH_SHORT).show();
                    }

                    // The right header icon exists only in full-list mode, because loadHeader
                    // creates no header for the detail-contact case.
                    if(!mIsVMDetailContact)
                        updateRightIcon();
                    
                    // Clearing the executing command lets a later delete() pass its isAlive check.
                    mExecutingCommand = null;
                }
            }
        };
    }

    @Override
    public void loadHeader()
    {
        // Detail-contact mode creates no header, and setContentMenu likewise skips the home action
        // and the title.
        if(!mIsVMDetailContact)
        {
            super.createHeader(R.layout.screen_header_one_right_icon);
        }
    }

    @Override
    public void setContentMenu()
    {
        if (!mIsVMDetailContact)
        {
            super.setHomeAction(new ActionBar.MenuCallBack()
            {
                @Override
                public void doAction()
                {
                    onClickHome();
                }
            });
            mActionBar.setTitle(R.id.tv_primary_title);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        AxLog.d("VoiceMailScreen.onResume()\n");

        if(!RADialer.isCasInteractionAllowed())
        {
            // CAS not reachable: show an empty list instead of stale voicemails
            mVoicemailItems = new Vector<VoicemailCommand.VoicemailEntry>();
            mAdapter = new AbstractVoicemailScreen.VoiceMailListAdapter(mContext, mVoicemailItems, -1);
            mVMListView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
        }

        // When isPaused() is true only the player resumes. Otherwise the adapter cache is cleared,
        // contact photos resume, the directory database is looked up and the UI engine is fetched
        // if missing.
        if (isPaused())
        {
            resumePlayer();
        }
        else
        {
            if (mAdapter != null)
            {
                mAdapter.clearCache();
            }
            mContactPhotoManager.resume();
            mDirectoryDatabase = DirectoryDatabase.getInstance(mContext);
            if (mPeUIEngine == null)
            {
                getPeUIEngine();
            }
        }
        // Detail-contact mode starts a refresh on every resume through onScreenSlidingCompleted,
        // which does nothing while paused.
        if (mIsVMDetailContact)
        {
            onScreenSlidingCompleted();
        }

        // The observer is registered here and removed in onPause, so CAS callbacks reach it only
        // while the screen is resumed.
        CasManager c = CasManager.getInstance();
        c.registerObserver(casVmObserver);

        // A page selection that happened before resume set this flag. The deferred update runs
        // now, once, and the flag is reset.
        if (mIsRefreshedOnResumed)
        {
            updateVoiceMail();
            mIsRefreshedOnResumed = false;
        }
    }

    /**
     * Runs only when the communicator is enabled. The last cached CAS voicemail status, if there
     * is one, is pushed through the observer's three callbacks, and then the list is refreshed.
     * Without a cached status, only the refresh runs.
     */
    private void updateVoiceMail()
    {
        if (RADialer.isBelnezaCommunicatorEnabled())
        {
            CasManager c = CasManager.getInstance();
            if (c.getLastVmStatus() != null)
            {
                casVmObserver.onUnheardVoicemailsChanged(c.getLastVmStatus().getUnheardVmCount());
                casVmObserver.onExtensionOnlyUserChanged(c.getLastVmStatus().isExtensionOnlyUser());
                casVmObserver.onExternalVmChanged(c.getLastVmStatus().isExternalVm());
            }
            refresh(true);
        }
    }

    @Override
    public void onPageSelected()
    {
        super.onPageSelected();

        // If the screen is not resumed yet, the update is deferred by setting
        // mIsRefreshedOnResumed, which onResume checks.
        if (mIsResumed)
        {
            updateVoiceMail();
        }
        else
        {
            mIsRefreshedOnResumed = true;
        }
    }

    @Override
    protected void clearVoiceMailList()
    {
        super.clearVoiceMailList();

        // Swapping the adapter touches views, so it is posted to the UI thread. A new vector and a
        // new adapter replace the old ones instead of clearing them in place.
        mContext.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                mVoicemailItems = new Vector<VoicemailCommand.VoicemailEntry>();
                mAdapter = new VoiceMailListAdapter(mContext, mVoicemailItems, -1);
                mVMListView.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onPause()
    {
        super.onPause();

        AxLog.d("VoiceMailScreen.onPause()\n");

        CasManager c = CasManager.getInstance();
        c.unregisterObserver(casVmObserver);
    }

    @Override
    public void onPageDeselected()
    {
        super.onPageDeselected();

        // Leaving the page dismisses any open call-using popup.
        if(mCallUsingPopUp != null)
            mCallUsingPopUp.dismiss();
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        AxLog.d("VoiceMailScreen.onCreateContentView()\n");

        mRootView = inflater.inflate(R.layout.voicemail_layout, container, false);
        mRootView.setBackgroundColor(mContext.getResources().getColor(R.color.icon_bar_black));
        mVMListView = (PullToRefreshListView) mRootView.findViewById(R.id.ListSetCHM);
        mVMListView.setBackgroundColor(mContext.getResources().getColor(R.color.bg_item_click));
        // The list starts with the current mVoicemailItems. Later resets swap in new adapters
        // rather than reusing this one.
        mAdapter = new VoiceMailListAdapter(mContext, mVoicemailItems, -1);
        mVMListView.setAdapter(mAdapter);
        mVMListView.setOnItemClickListener(this);
        // The scroll listener drives paging through getMoreAction.
        mVMListView.setOnScrollListener(scrollListener);
        mVMListView.setOnItemLongClickListener(this);
        
        mVMListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // When CAS is unreachable, mRefreshingByPull is set first so that stopSpinner's
                // UI-thread step closes the pull indicator and clears the flag. The state returns
                // to 0 so later actions are accepted.
                if (RADialer.isCasInteractionAllowed(false) == false)
                {
                    AxLog.w("VoicemailScreen.onRefresh(): Failed. CAS interaction currently not allowed.\n");
                    mRefreshingByPull = true;
                    stopSpinner();
                    showCenterToast(mContext.getString(R.string.cas_not_accessible));
                    setState(0);
                    return;
                }

                AxLog.d("VoiceMailScreen.onCreateContentView.OnRefreshListener.onRefresh(): Pull-down refresh.\n");
                // Playback is stopped before the list is reloaded. Passing true to refreshAction
                // overrides an earlier user cancel.
                shutdownPlayer();
                mRefreshingByPull = true;
                setState(0);
                refreshAction(true);
            }
        });

        // call back button
        mCallBackLayout = (LinearLayout) mRootView.findViewById(R.id.vm_callback_layout);
        // Both buttons start disabled until a row is checked. reloadActionButtons, deselect and
        // the play and pause notifications change them later.
        mCallBackLayout.setOnClickListener(this);
        mCallBackLayout.setEnabled(false);

        mCallBackText = (FontTextView) mRootView.findViewById(R.id.vm_callback_text);
        mCallBackText.setEnabled(false);

        mCallBackIcon = (ImageView) mRootView.findViewById(R.id.vm_callback_icon);
        mCallBackIcon.setEnabled(false);

        // delete button
        mDeleteLayout = (LinearLayout) mRootView.findViewById(R.id.vm_delete_layout);
        mDeleteLayout.setOnClickListener(this);
        mDeleteLayout.setEnabled(false);

        mDeleteText = (FontTextView) mRootView.findViewById(R.id.vm_delete_text);
        mDeleteText.setEnabled(false);

        return mRootView;
    }

    //For handling the loading of more records of voice mail when scrolling the voice mail list
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener()
    {
        // Scroll state changes are ignored; paging depends only on onScroll.
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {

        }

        // Fires whenever the last loaded record is on screen. Example: with 100 records, a first
        // visible item of 95 and 6 visible rows gives 101, which is at least 100, so another page
        // is requested. getMoreAction's state check stops repeated callbacks from starting
        // duplicate fetches.
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {
            if (mVoicemailItems.size() > 0 && (firstVisibleItem + visibleItemCount >= mVoicemailItems.size()))
            {
                getMoreAction();
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
    {
        // position of header view is 0, should ignore it
        if (position == 0)
           return;

        // The list's header takes position 0, so positions are shifted by one. For example,
        // position 3 selects voicemail index 2.
        int selectedIndex = position-1;
        if (selectedIndex >= 0 && selectedIndex < mVoicemailItems.size())
        {
               onVoicemailItemClicked(selectedIndex);
        }
        else
        {
            AxLog.w("VoiceMailScreen.onItemClick(): Bug! Index out of bounds. index=%d mVoicemailItems.selectedIndex=%d\n", selectedIndex, mVoicemailItems.size());
        }
    }

    // enable call back only if the selected number can be called back
    public void reloadActionButtons()
    {
        // Reads the row checked in the adapter, not mSelectedRowIndex. Callback needs a number
        // that can be called back, no call in progress and a row that is not a voicemail
        // notification. Delete is enabled for any checked row.
        int selectedIndex = mAdapter.getCheckedPosition();
        VoicemailCommand.VoicemailEntry item = mAdapter.getItem(selectedIndex);

        String number = item.getCallerNumber();
        boolean isValidNumber = VoicemailCommand.canCallBack(number);
        if (isValidNumber && !isCallInProgress() && !mAdapter.isVoicemailNotification(selectedIndex))
        {
            mCallBackLayout.setEnabled(true);
            mCallBackText.setEnabled(true);
            mCallBackIcon.setEnabled(true);
        }
        else
        {
            mCallBackLayout.setEnabled(false);
            mCallBackText.setEnabled(false);
            mCallBackIcon.setEnabled(false);
        }
        mDeleteLayout.setEnabled(true);
        mDeleteText.setEnabled(true);
    }
    
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.vm_callback_layout:
                // Callback proceeds when there are no calls, or when the UI state allows adding
                // one. If the service, the engine or the UI state is missing, totalCalls stays 0
                // and the callback goes ahead. Example: one active call with adding not allowed
                // shows the max-call toast instead.
                int totalCalls = 0;
                boolean isAddCallAllowed = false;
                if (RegisterService.getService() != null && mRaUIEngine != null && (mRaUIEngine.getUIState() != null))
                {
                    totalCalls = mRaUIEngine.getUIState().getNumCalls();                                            
                }
                if(totalCalls > 0)
                {
                    if (RegisterService.getService() != null && mRaUIEngine != null && (mRaUIEngine.getUIState() != null))
                    {
                        isAddCallAllowed = mRaUIEngine.getUIState().isAddCallAllowed();
                    }  
                    else
                    {
                        isAddCallAllowed = false;
                    }
                }
                
                if(totalCalls == 0 || isAddCallAllowed)
                {
                    callBackAction();
                }
                else
                {
                    showCenterToast(getString(R.string.vm_max_call_reached));
                }
                break;
            case R.id.vm_delete_layout:
                deleteAction();
                break;
            default:
                break;
        }
    }

    /**
     * Not user initiated. Performed when scrolling to the bottom of the ListView.
     */
    private void getMoreAction()
    {
        // Runs only from state 0. State 5 is set before the fetch, so scroll callbacks that arrive
        // meanwhile are ignored. Nothing is fetched once allVoicemailsRetrieved is true.
        if (mState != 0)
        {
            AxLog.w("VoiceMailScreen.getMoreAction(): Ignored, not in IDLE state. mState=%s(%d)\n", STATE_str(mState), mState);
            return;
        }

        if (!allVoicemailsRetrieved)
        {
            setState(5);
            shutdownPlayer();
            getVoicemail();
        }
    }

    @Override
    protected void getVoicemail()
    {
        // In state 4, which the logs call STATE_REFRESH, the progress dialog is skipped because
        // the pull-down indicator shows progress instead.
        super.getVoicemail();
        if (mState != 4)
        {
            showProgressDialog();
        }
    }

    /**
     * User initiated by pressing the delete button.
     */
    private void deleteAction()
    {
        // Deletion takes two steps. State 3 is set, playback stops, mDeleting records the intent
        // and subscribe() is sent. The subscription response (cmd 7) then calls delete() on the UI
        // thread.
        if (mState != 0)
        {
            AxLog.w("VoiceMailScreen.deleteAction(): Ignored, not in IDLE state. mState=%s(%d)\n", STATE_str(mState), mState);
            return;
        }

        setState(3);
        shutdownPlayer();
        mDeleting = true;
        subscribe();
    }

    private void delete()
    {
        // A command that is still running blocks the move. Otherwise the move command becomes
        // mExecutingCommand, which commandResponseSuccess clears when any response arrives.
        if (mExecutingCommand != null && mExecutingCommand.isAlive())
        {
            AxLog.w("VoiceMailScreen.delete(): Ignored. Another command is currently executing. mExecutingCommand=%s\n", mExecutingCommand);
            return;
        }

        mVoicemailMoveCommand = new VoicemailMoveCommand();
        mExecutingCommand = mVoicemailMoveCommand;
        showProgressDialog();
        // The row's message id is kept in mDeletingVMMessageID and the move is sent with argument
        // 3. With an index of -1, or one past the end of the list, no move is sent.
        if (mSelectedRowIndex != -1)
        {
            if (mSelectedRowIndex < mVoicemailItems.size())
            {
                mDeletingVMMessageID = mVoicemailItems.elementAt(mSelectedRowIndex).getMsgId();
                mVoicemailMoveCommand.moveVoicemail(sessionHost, this, 3, mDeletingVMMessageID);
            }
        }
    }

    private void callBackAction()
    {
        // Like the other actions, this runs only from state 0. State 2 is set and playback is
        // stopped before dialing.
        if (mState != 0)
        {
            AxLog.w("VoiceMailScreen.callBackAction(): Ignored, not in IDLE state. mState=%s(%d)\n", STATE_str(mState), mState);
            return;
        }

        setState(2);
        shutdownPlayer();
        callBack();
    }

    private void callBack()
    {
        AxLog.w("VoiceMailScreen.callBack() - mVoicemailItems.size:%d - mSelectedRowIndex:%d\n", mVoicemailItems.size(), mSelectedRowIndex);
        // Dialing needs the registered service and its UI engine. Missed calls are reset whenever
        // the index is valid, even if no call could be placed.
        if (mSelectedRowIndex >= 0 && mVoicemailItems.size() > mSelectedRowIndex)
        {
            String phoneNumber = mVoicemailItems.elementAt(mSelectedRowIndex).getCallerNumber();

            RegisterService mService = RegisterService.getService();
            if (mService != null)
            {
                RADialerUIEngine uiEngine = mService.getUIEngine();
                if (uiEngine != null)
                {
                    NewRelicHelpers.recordCallAttemptFromVoicemailScreen(phoneNumber);
                    uiEngine.makeAudioCall(phoneNumber);
                }
            }

            // Sends the reset command. Its success response (cmd 14) triggers refresh(false),
            // which reloads the list.
            resetMissedCalls();
        }
    }

    @Override
    public boolean refreshAction(boolean overrideUserCanceled)
    {
        // A refresh that did not start must still end a pull gesture, so the indicator is closed
        // and the flag cleared here.
        boolean result = super.refreshAction(overrideUserCanceled);
        if (!result && mRefreshingByPull)
        {
            mVMListView.onRefreshComplete();
            mRefreshingByPull = false;
        }
        return result;
    }

    @Override
    protected boolean getStatus(boolean forceEvenIfAlreadyRunning, boolean overrideUserCanceled)
    {
        // When the status fetch starts in state 4, the pull indicator is shown on the UI thread
        // and mRefreshingByPull is set, so that the 202 handler or stopSpinner later closes it. In
        // any other state the progress dialog appears instead.
        boolean result = super.getStatus(forceEvenIfAlreadyRunning, overrideUserCanceled);
        if (result)
        {
            if (mState == 4)
            {
                // Show the pull-down refresh indicator instead of the progress dialog
                mContext.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (mVMListView != null)
                        {
                            mVMListView.prepareForRefresh();
                            mRefreshingByPull = true;
                        }
                        else
                        {
                            AxLog.d("VoiceMailScreen.getStatus(): STATE_REFRESH. VMListView is NULL\n");
                        }
                    }
                });
            }
            else
            {
                showProgressDialog();
            }
        }
        return result;
    }

    // Start playing media; the stream is prepared once the subscription response arrives.
    @Override
    protected void streamPlay()
    {
        // mPlaying makes the subscription response (cmd 7) call prepare() rather than delete() or
        // a status fetch.
        mPlaying = true;
        subscribe();
    }

    private void resetMissedCalls()
    {
        // This replaces mExecutingCommand. It runs right after an audio call is placed from
        // callBack.
        mMissedCallResetCommand = new MissedCallResetCommand();
        mExecutingCommand = mMissedCallResetCommand;
        mMissedCallResetCommand.clearMissedCalls(sessionHost, this);
    }

    @Override
    public void commandResponseSuccess(CASResult response)
    {
        // Cleared first so that the follow-up steps posted below can start their own commands.
        mExecutingCommand = null;
        // Cases that chain into another command set this to false to keep the spinner running. All
        // other cases stop it at the end.
        boolean stopSpinner = true;

        if (response != null)
        {
            // In state -1, which the log calls CANCEL, a late response is dropped and the state
            // goes back to 0.
            if (mState == -1)
            {
                AxLog.d("VoiceMailScreen.commandResponseSuccess(): Ignored, state is CANCEL.\n");
                setState(0);
            }
            else
            {
                int cmd = (Integer) response.get("cmd");
                int cmdStatus = (Integer) response.get("cmdStatus");

                Log.d(TAG, "commandResponseSuccess with cmd:" + cmd + " - cmdStatus:" + cmdStatus);
                switch (cmd)
                {
                    // On success, the records go to the UI handler as message 202 and are also
                    // passed to the contact manager on this thread. A non-zero status only shows a
                    // toast.
                    case 3:// voicemail list
                        if (cmdStatus == 0)
                        {
                            Vector<VoicemailCommand.VoicemailEntry> hRecords = (Vector<VoicemailCommand.VoicemailEntry>) response.get("vmRecords");
                            // Hand the records over to the GUI thread
                            Message message = mHandler.obtainMessage(202);
                            message.obj = hRecords;
                            mHandler.sendMessage(message);
                            ContactManager contactManager = RegisterService.getService().getContactManager();
                            contactManager.updateCMChangeVM(hRecords);
                        }
                        else
                        {
                            mContext.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Toast.makeText(mContext, "Error retrieving voicemail, try again later.", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        break;

                    case 4:// play
                        processVoicemailPlayCommandResult(cmdStatus);
                        break;

                    // Cases 5 and 6 both continue with getEvents() on the UI thread. Case 5 does
                    // so only on status 0, case 6 whatever the status.
                    case 5:
                        if (cmdStatus == 0)
                        {
                            mContext.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    getEvents();
                                }
                            });

                            stopSpinner = false;
                        }
                        break;

                    case 6:
                        mContext.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                getEvents();
                            }
                        });
                        stopSpinner = false;
                        break;

                    // The follow-up depends on flags set before subscribing. mPlaying prepares the
                    // stream, mDeleting runs delete(), and otherwise a forced status fetch runs.
                    // If playback is pending but streaming is not supported, nothing follows and
                    // the spinner stops.
                    case 7:// subscription done: play, delete or get status
                        if (mPlaying)
                        {
                            // Only stream if streaming is allowed
                            if (isVoicemailStreamSupported())
                            {
                                mContext.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        prepare();
                                    }
                                });

                                stopSpinner = false;
                            }
                        }
                        else if (mDeleting)
                        {
                            mContext.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    delete();
                                }
                            });

                            stopSpinner = false;
                        }
                        else
                        {
                            mContext.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    getStatus(true, false);

                                }
                            });

                            stopSpinner = false;
                        }
                        break;

                    case 8:// set heard
                        processVoicemailSetHeardCommandResult(cmdStatus);
                        break;

                    // After a callback resets missed calls, the list is refreshed on the UI
                    // thread. A failed reset lets the spinner stop.
                    case 14:// missed calls reset
                        if (cmdStatus == 0)
                        {
                            mContext.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    refresh(false);
                                }
                            });

                            stopSpinner = false;
                        }
                        break;

                    // The events result is processed here and the spinner is left running.
                    case 15:// events
                        processGetEventsCommandResult(response);
                        stopSpinner = false;
                        break;
                    default:
                        break;
                }
            }
            // The spinner is stopped only for a non-null response. A null response changes nothing
            // except clearing mExecutingCommand.
            if (stopSpinner)
            {
                stopSpinner();
            }
        }
    }

    @Override
    protected void stopSpinner()
    {
        // commandResponseSuccess calls this from the command's thread, so closing the pull
        // indicator is posted to the UI thread.
        super.stopSpinner();

        mContext.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (mRefreshingByPull)
                {
                    mVMListView.onRefreshComplete();
                    mRefreshingByPull = false;
                }
            }
        });
    }

    @Override
    protected void deselect()
    {
        // Deselecting disables both buttons, which returns them to their state from
        // onCreateContentView.
        super.deselect();
        mCallBackLayout.setEnabled(false);
        mCallBackText.setEnabled(false);
        mCallBackIcon.setEnabled(false);
        mDeleteLayout.setEnabled(false);
        mDeleteText.setEnabled(false);
    }

    /*
     * Tracks the state of the voicemails being displayed; returning to idle ends a pending delete.
     */
    @Override
    protected void setState(int state)
    {
        // Every path back to 0, including a blocked pull refresh or a cancelled response, clears
        // the delete intent. A later subscription response is then not treated as a delete.
        super.setState(state);
        if (state == 0)
        {
            mDeleting = false;
        }
    }

    @Override
    public void onScreenSlidingCompleted()
    {
        AxLog.d("VoiceMailScreen.onScreenSlidingCompleted()\n");
        // Refreshes without overriding a user cancel, unlike the pull-down path, which passes
        // true.
        if (!isPaused())
        {
            if (RADialer.isBelnezaCommunicatorEnabled())
            {
                refreshAction(false);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
    {
        boolean result = false;
        // Uses the same header offset as onItemClick. Returning true only for a handled row tells
        // the list the long click was consumed.
        if (arg2 == 0)
            return result;
        int selectedIndex = arg2-1;
        if (selectedIndex >= 0 && selectedIndex < mVoicemailItems.size())
        {
            
            onVoicemailItemClicked(selectedIndex);
            result = true;
        }
        else
        {
            AxLog.w("VoiceMailScreen.onItemClick(): Bug! Index out of bounds. index=%d mVoicemailItems.selectedIndex=%d\n", selectedIndex, mVoicemailItems.size());
        }
        
        return result;
    }
    
    @Override
    protected void notifyWhenPlayVM()
    {
        // While a voicemail plays, callback is disabled and the delete button is left as it was.
        super.notifyWhenPlayVM();

        mCallBackLayout.setEnabled(false);
        mCallBackText.setEnabled(false);
        mCallBackIcon.setEnabled(false);
    }

    @Override
    protected void notifyWhenPauseVM()
    {
        // On pause, both buttons are set again for the checked row.
        super.notifyWhenPauseVM();
        reloadActionButtons();
    }

    @Override
    boolean mNeedToCheckLocalFeature()
    {
        // Returns false from the start of a pull refresh until onRefreshComplete clears the flag.
        return !mRefreshingByPull;
    }

    /**
     * Receives CAS voicemail status changes while registered, and updateVoiceMail also calls it
     * directly with the cached status. Each callback checks that getActivity() is not null before
     * posting to the UI thread.
     */
    private class CasVmObserver extends CasObserverImpl
    {
        @Override
        public void onExtensionOnlyUserChanged(boolean newVal)
        {
            if (VoiceMailScreen.this.getActivity() != null)
            {
                VoiceMailScreen.this.getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                    }
                });
            }
        }

        @Override
        public void onExternalVmChanged(boolean exVm)
        {
            if (VoiceMailScreen.this.getActivity() != null)
            {
                VoiceMailScreen.this.getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                    }
                });
            }
        }
    }
}
