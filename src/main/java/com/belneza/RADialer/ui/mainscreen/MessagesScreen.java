/*
 * Shows the chat sessions stored in the IM database and lets the user open, close or delete them.
 * The screen has two modes, chosen by the messages filter type held in the shared
 * RADialerUIEngine. The normal mode shows a list backed by IMSessionAdapter. Delete mode replaces
 * it with a multi-choice list backed by DeleteConversationItemAdapter, plus a select-all check box
 * and Delete/Cancel buttons. doRefreshMessagesScreen is the common path: it reads the filter type,
 * switches the layouts and loads a fresh cursor of all sessions into the matching list. Long
 * presses and the Delete button open dialogs through DialogFragmentWrapper, which calls back
 * onCreateDialog with one of three dialog ids. The session picked by a long press is carried to
 * the dialog's click handler in mSelectedIMSessionDBID. Contact manager changes and a completed
 * slide also trigger a refresh.
 */
package com.belneza.RADialer.ui.mainscreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belneza.RADialer.DirectoryDatabase;
import com.belneza.RADialer.IMDatabase.IMDatabase;
import com.belneza.RADialer.IMDatabase.IMMessage;
import com.belneza.RADialer.IMDatabase.IMSession;
import com.belneza.RADialer.IMDatabase.Participant;
import com.belneza.RADialer.IMDatabase.common.MySimpleDateFormat;
import com.belneza.RADialer.PhotoHolder;
import com.belneza.RADialer.PresenceUIEngine;
import com.belneza.RADialer.R;
import com.belneza.RADialer.RADialer;
import com.belneza.RADialer.RADialerUIEngine;
import com.belneza.RADialer.contact.ContactItem;
import com.belneza.RADialer.contact.ContactManager;
import com.belneza.RADialer.contact.ContactPhotoManager;
import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.peEngine.PeError;
import com.belneza.RADialer.ui.DialogFragmentWrapper;
import com.belneza.RADialer.ui.PeUIBuddy;
import com.belneza.RADialer.ui.slidingmenu.framework.ActionBar;
import com.belneza.RADialer.ui.slidingmenu.framework.RADialerMainScreenAbstract;
import com.belneza.RADialer.ui.slidingmenu.framework.ScreenManager;
import com.belneza.RADialer.ui.slidingmenu.framework.SlidingBaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Serves as its own listener for list clicks, long clicks, button clicks, dialog creation, contact
 * manager changes and presence errors, so each callback branches on view or dialog id.
 */
public class MessagesScreen extends RADialerMainScreenAbstract implements
        DialogFragmentWrapper.OnCreateDialogFragmentListener, RADialerUIEngine.ContactManagerListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener,
        PresenceUIEngine.PeErrorListener {

    /**
     * Dialog ids passed to DialogFragmentWrapper.showDialog and handed back to onCreateDialog; the
     * same ids are used with removeDialog in onPageDeselected.
     */
    private static final int DIALOG_ACTIVE_IM_SESSION_ACTION = 0;
    private static final int DIALOG_HISTORY_IM_SESSION_ACTION = 1;
    private static final int DIALOG_DELETE_ALL_IM_CONVERSATION_ACTION = 2;
    /**
     * Filter type values stored in RADialerUIEngine; inDeleteMode treats only
     * FILTER_TYPE_DELETE_HISTORY_IM_CONVERSATIONS as delete mode.
     */
    public static final int FILTER_TYPE_IM_CONVERSATIONS = 0;
    public static final int FILTER_TYPE_DELETE_HISTORY_IM_CONVERSATIONS = 1;

    private ListView mIMSessionListView;
    /**
     * Database id of the session picked by the last long press, read by the dialog click handlers;
     * each handler resets it to -1 after acting on any item.
     */
    private long mSelectedIMSessionDBID = -1;
    private PresenceUIEngine mPeUIEngine;
    private ContactPhotoManager mContactPhotoManager;
    private LinearLayout mDeleteIMSessionsHeaderLayout;
    private LinearLayout mIMSessionLayout;
    private RADialerUIEngine mUIEngine;
    private DirectoryDatabase mDirectoryDatabase = null;
    private Dialog deleteCallHistoryDialog = null;
    /**
     * Row count cached by updateConversationCount each time it runs on a non-null cursor.
     */
    private int mConversationCount = 0;
    private ListView mDeleteHistoryIMSessionListView;
    private LinearLayout mDeleteHistoryIMSessionLayout;
    private CheckBox cbSelectAllDeleteHistoryIMSession;
    private Button btnDeleteHistoryIMSession;
    private Button btnCancelHistoryImSession;

    /**
     * Turns a dialog id into its constant name for log lines; any other id yields
     * "(unrecognized)".
     */
    String DIALOG_STR(int id) {
        String str = "(unrecognized)";
        switch (id) {
            case DIALOG_ACTIVE_IM_SESSION_ACTION: str = "DIALOG_ACTIVE_IM_SESSION_ACTION"; break;
            case DIALOG_HISTORY_IM_SESSION_ACTION: str = "DIALOG_HISTORY_IM_SESSION_ACTION"; break;
            case DIALOG_DELETE_ALL_IM_CONVERSATION_ACTION: str = "DIALOG_DELETE_ALL_IM_CONVERSATION_ACTION"; break;
        }
        return str;
    }

    public MessagesScreen(int titleRes, SlidingBaseActivity context) {
        super(MessagesScreen.class, titleRes, context);
        // A retained fragment keeps this object, and with it fields such as
        // mSelectedIMSessionDBID, when the activity is recreated.
        this.setRetainInstance(true);
    };

    @Override
    public void loadHeader() {
        // Uses the header layout with two right-hand icons, which setContentMenu then wires up.
        super.createHeader(R.layout.screen_header_two_right_icon);
    }

    @Override
    public void setContentMenu() {
        AxLog.d("MessagesScreen.setContentMenu()\n");
        super.setHomeAction(new ActionBar.MenuCallBack() {

            @Override
            public void doAction() {
                AxLog.i("MessagesScreen.setContentMenu.doAction(): Home menu button clicked.\n");
                onClickHome();
            }
        });

        // The first right icon opens the participant picker for a new conversation and logs how
        // long that call took.
        mActionBar.setMenuImageViewCallBack(R.id.img_right_icon_one, R.drawable.add_icon,
                new ActionBar.MenuCallBack() {

                    @Override
                    public void doAction() {
                        AxLog.i("MessagesScreen.setContentMenu.doAction(): New Conversation menu button clicked.\n");
                        long startTime = System.nanoTime();
                        openParticipantPickerView();
                        long endTime = System.nanoTime();
                        // The nanosecond difference is divided by 1,000,000 to get milliseconds
                        // and truncated for the log. For example, 2,500,000 ns becomes 2.5 and is
                        // logged as "2".
                        double difference = endTime - startTime;
                        /* nanoseconds to milliseconds */
                        difference /= 1000000;
                        AxLog.d("MessagesScreen.setContentMenu.doAction(): openParticipantPickerView completed. elapsed=%sms",
                                Long.toString((long) difference));
                    }
                });

        // The second right icon enters delete mode only when the database holds at least one
        // session. With zero sessions it just refreshes, so delete mode is never shown for an
        // empty list.
        mActionBar.setMenuImageViewCallBack(R.id.img_right_icon_two,
                android.R.drawable.ic_menu_close_clear_cancel,
                new ActionBar.MenuCallBack() {

                    @Override
                    public void doAction() {
                        AxLog.i("MessagesScreen.setContentMenu.doAction(): Delete menu button clicked.\n");
                        if (updateConversationCount() > 0) {
                            enterDeleteMode();
                        } else {
                            doRefreshMessagesScreen();
                        }
                    }
                });

        mActionBar.setTitle(R.id.tv_primary_title);
    }


    /**
     * Delete mode lives in the engine singleton, not in this fragment, so a view rebuilt by
     * onCreateContentView comes back in the same mode.
     */
    protected boolean inDeleteMode() {
        return (RADialerUIEngine.getInstance().getCurrentMessagesFilterType() == FILTER_TYPE_DELETE_HISTORY_IM_CONVERSATIONS);
    }

    protected void enterDeleteMode() {
        // The guard skips a redundant refresh when delete mode is already on.
        if (!inDeleteMode()) {
            RADialerUIEngine.getInstance().setCurrentMessagesFilterType(FILTER_TYPE_DELETE_HISTORY_IM_CONVERSATIONS);
            doRefreshMessagesScreen();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mContactPhotoManager = ContactPhotoManager.getInstance(mContext);
        mUIEngine = RADialerUIEngine.getInstance();

        if (mUIEngine != null) {
            mUIEngine.addContactManagerObserver(this);
            mPeUIEngine = mUIEngine.getPeUIEngine();
        } else {
            AxLog.e("MessagesScreen.onCreate(): UI Engine is not available.\n");
        }

        mDirectoryDatabase = DirectoryDatabase.getInstance(mContext);
    }


    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Release cursors still held by the adapters of a previous view.
        closeCursor();

        mRootView = inflater.inflate(R.layout.messages_list, container, false);
        mDeleteIMSessionsHeaderLayout = (LinearLayout) mRootView.findViewById(R.id.layout_delete_im_sessions_header);
        mIMSessionLayout = (LinearLayout) mRootView.findViewById(R.id.layout_imsession);
        mDeleteHistoryIMSessionLayout = (LinearLayout) mRootView.findViewById(R.id.linearLayoutDeleteIMSession);
        mIMSessionListView = (ListView) mRootView.findViewById(R.id.im_session_list_view);
        mDeleteHistoryIMSessionListView = (ListView) mRootView.findViewById(R.id.delete_imsession_list_view);
        // Multiple-choice mode makes the list track checked positions and ids, which the
        // select-all logic, deleteMessages and showDeleteIMSessionList all read.
        mDeleteHistoryIMSessionListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        mIMSessionListView.setOnItemClickListener(this);
        // Both lists share onItemClick, which tells them apart by view id; only the normal list
        // gets long-click handling.
        mDeleteHistoryIMSessionListView.setOnItemClickListener(this);
        mIMSessionListView.setOnItemLongClickListener(this);

        btnDeleteHistoryIMSession = (Button) mRootView.findViewById(R.id.btnDeleteIMSession);
        btnCancelHistoryImSession = (Button) mRootView.findViewById(R.id.btnCancelIMSession);
        cbSelectAllDeleteHistoryIMSession = (CheckBox) mRootView.findViewById(R.id.cbSelectAllDeleteIMSession);

        btnDeleteHistoryIMSession.setOnClickListener(MessagesScreen.this);
        btnCancelHistoryImSession.setOnClickListener(this);

        // Delete stays disabled until updateButtonDeleteHistoryIMSession finds at least one
        // checked row.
        btnDeleteHistoryIMSession.setEnabled(false);

        mContext.setDefaultKeyMode(Activity.DEFAULT_KEYS_DIALER);
        // The root view takes focus so that the key listener below receives the back key.
        mRootView.setFocusableInTouchMode(true);
        mRootView.requestFocus();
        mRootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean result = false;
                // The listener acts only on the release of back while in delete mode, returning
                // true to consume it. In every other case it returns false and the key goes on to
                // normal handling, such as leaving the screen.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (inDeleteMode()) {
                        result = true;
                        AxLog.i("MessagesScreen.OnKeyListener.onKey(): Back key pressed. Canceling Delete mode.\n");
                        exitDeleteMode();
                    }
                }
                return result;
            }
        });

        // Filling the lists here, according to the stored filter type, restores the current mode
        // in the new view.
        doRefreshMessagesScreen();
        return mRootView;
    }

    @Override
    public void onResume() {
        // The photo manager is resumed before the fragment resumes and paused after it pauses, so
        // it is active only while the fragment is.
        mContactPhotoManager.resume();
        super.onResume();
    };

    @Override
    public void onPause() {
        super.onPause();
        mContactPhotoManager.pause();
    }

    @Override
    public void onPageDeselected() {
        super.onPageDeselected();
        // Removes the history and delete-all dialogs when the page is left; the active-session
        // dialog id is not removed here.
        DialogFragmentWrapper.removeDialog(getFragmentManager(),DIALOG_HISTORY_IM_SESSION_ACTION);
        DialogFragmentWrapper.removeDialog(getFragmentManager(),DIALOG_DELETE_ALL_IM_CONVERSATION_ACTION);
    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Teardown unregisters the contact observer added in onCreate, closes the directory
        // database and closes the cursors held by the list adapters.
        if (mUIEngine != null) {
            mUIEngine.removeContactManagerObserver(this);
        }

        if (mDirectoryDatabase != null) {
            mDirectoryDatabase.close();
        }
        mDirectoryDatabase = null;

        closeCursor();

        if (deleteCallHistoryDialog != null) {
            deleteCallHistoryDialog.dismiss();
        }
    };

    /**
     * Always returns the PresenceUIEngine singleton rather than the mPeUIEngine field taken from
     * mUIEngine; only setParticipantNames uses it.
     */
    private PresenceUIEngine getPeUIEngine() {
        return PresenceUIEngine.getInstance();
    }

    private void openParticipantPickerView() {

        int newConversationScreenTitleRes = R.string.participant_picker_screen_title;
        ParticipantPickerScreen conversationScreen = new ParticipantPickerScreen(newConversationScreenTitleRes, mContext);
        // Replaces the current content with a new participant picker screen registered under the
        // tag "ParticipantPicker".
        mContext.switchContentView(conversationScreen, "ParticipantPicker", true, true, false);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The list's view id chooses the action. A row in the normal list opens its chat, while a
        // row in the delete list only updates the delete controls.
        int viewID = adapterView.getId();

        IMSessionAdapter adapter;
        Cursor cursor;
        switch (viewID) {
            case R.id.im_session_list_view:
                adapter = (IMSessionAdapter) adapterView.getAdapter();
                cursor = adapter.getCursor();
                // The adapter's cursor is moved to the tapped row before an IMSession is built
                // from it, so the session matches the row the user touched.
                cursor.moveToPosition(position);
                IMSession imSession = new IMSession(cursor);
                long imSessionDBID = imSession.getDatabaseID();
                openChatScreen(imSessionDBID);
                break;

            case R.id.delete_imsession_list_view:
                // In multiple-choice mode the tap has already toggled the row's check, so only the
                // select-all box and the Delete button need syncing.
                updateDeleteHistoryIMSessionViews();
                break;

        }// end switch
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning true consumes the long press. Any list other than the normal session list
        // returns false.
        boolean result = true;

        if (parent.getId() == R.id.im_session_list_view) {
            IMSessionAdapter adapter = (IMSessionAdapter) parent.getAdapter();
            Cursor cursor = adapter.getCursor();
            cursor.moveToPosition(position);
            IMSession imSession = new IMSession(cursor);
            mSelectedIMSessionDBID = imSession.getDatabaseID();
            // An inactive session gets the history dialog and an active one gets the
            // active-session dialog; the chosen id is logged and then shown.
            int dialogId = (!imSession.isActiveIMSession())
                    ? DIALOG_HISTORY_IM_SESSION_ACTION
                        : DIALOG_ACTIVE_IM_SESSION_ACTION;
            AxLog.i("MessagesScreen.onItemLongClick(): Showing dialog. dialogId=%s(%d)\n", DIALOG_STR(dialogId), dialogId);
            DialogFragmentWrapper.showDialog(getFragmentManager(), this, dialogId);
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.btnDeleteIMSession:
                // With select-all checked, the user must confirm a wipe of every conversation.
                // Otherwise only the checked rows are deleted, straight away and with no
                // confirmation.
                if (cbSelectAllDeleteHistoryIMSession.isChecked()) {
                    DialogFragmentWrapper.showDialog(getFragmentManager(), this, DIALOG_DELETE_ALL_IM_CONVERSATION_ACTION);
                } else {
                    deleteMessages();
                }
                break;

            case R.id.btnCancelIMSession:
                exitDeleteMode();
                break;
        }
    }

    /**
     * Choices are cleared before the refresh because showDeleteIMSessionList restores checks from
     * getCheckedItemIds. Without this, the next delete mode would start with the old rows still
     * checked.
     */
    protected void exitDeleteMode() {
        RADialerUIEngine.getInstance().setCurrentMessagesFilterType(FILTER_TYPE_IM_CONVERSATIONS);
        cbSelectAllDeleteHistoryIMSession.setChecked(false);
        mDeleteHistoryIMSessionListView.clearChoices();
        doRefreshMessagesScreen();
    }

    /**
     * Returns null for an unknown id, and for the active-session dialog when mPeUIEngine is
     * missing.
     */
    @Override
    public Dialog onCreateDialog(int id) {
        Dialog retDialog = null;
        switch (id) {
            case DIALOG_ACTIVE_IM_SESSION_ACTION:
                if (mPeUIEngine == null) {
                    AxLog.e("MessagesScreen.onCreateDialog(): Failed. mPeUIEngine=null id=%s(%d)\n", DIALOG_STR(id), id);
                } else {
                    // While the presence engine is paused, an active session gets the reduced menu
                    // built from the history items instead of the active ones.
                    retDialog = (!mPeUIEngine.isPausePeUIEngine())
                            ? createActiveIMSessionActionDialog()
                                : createPausedActiveIMSessionActionDialog();
                }
                break;

            case DIALOG_HISTORY_IM_SESSION_ACTION:
                retDialog = createHistoryIMSessionActionDialog();
                break;

            case DIALOG_DELETE_ALL_IM_CONVERSATION_ACTION:
                retDialog = createDeleteAllIMConversationDialog();
                break;

        }

        return retDialog;
    }


    /**
     * Builds the menu for an active session: item 0 opens the chat, item 1 closes the session and
     * refreshes the cached count, and item 2 closes and deletes it and then notifies the engine.
     */
    private Dialog createActiveIMSessionActionDialog() {
        return new AlertDialog.Builder(mContext)
                .setTitle(R.string.active_im_section_label)
                .setNegativeButton(android.R.string.cancel, null)
                .setItems(R.array.active_im_session_dialog_items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                AxLog.i("MessagesScreen.createActiveIMSessionActionDialog.OnClickListener(): Opening chat screen. mSelectedIMSessionDBID=%d\n", mSelectedIMSessionDBID);
                                openChatScreen(mSelectedIMSessionDBID);
                                break;

                            case 1:
                                AxLog.i("MessagesScreen.createActiveIMSessionActionDialog.OnClickListener(): Closing IM session. mSelectedIMSessionDBID=%d\n", mSelectedIMSessionDBID);
                                closeIMSession(mSelectedIMSessionDBID);
                                updateConversationCount();
                                break;

                            case 2:
                                AxLog.i("MessagesScreen.createActiveIMSessionActionDialog.OnClickListener(): Closing and deleting IM session. mSelectedIMSessionDBID=%d\n", mSelectedIMSessionDBID);
                                closeAndDeleteIMSession(mSelectedIMSessionDBID);
                                mPeUIEngine.notifyIMDataChanged(4, mSelectedIMSessionDBID);
                                break;
                        }
                        mSelectedIMSessionDBID = -1;
                    }
                }).create();
    }

    /**
     * Builds a confirmation dialog; only OK runs deleteAllMessages, and cancel does nothing.
     */
    private Dialog createDeleteAllIMConversationDialog() {
        return new AlertDialog.Builder(mContext)
                .setTitle(R.string.im_messages_clear_all)
                .setMessage(R.string.clear_im_messages_confirmation)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteAllMessages();
                    }
                })
                .create();
    }

    /**
     * Builds the menu for an active session while the engine is paused: item 0 opens the chat, and
     * item 1 deletes the session from the database and notifies the engine.
     */
    private Dialog createPausedActiveIMSessionActionDialog() {
        return new AlertDialog.Builder(mContext)
                .setTitle(R.string.active_im_section_label)
                .setNegativeButton(android.R.string.cancel, null)
                .setItems(R.array.history_im_session_dialog_items,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        AxLog.i("MessagesScreen.createPausedActiveIMSessionActionDialog.OnClickListener(): Opening chat screen. mSelectedIMSessionDBID=%d\n", mSelectedIMSessionDBID);
                                        openChatScreen(mSelectedIMSessionDBID);
                                        break;

                                    case 1:
                                        AxLog.i("MessagesScreen.createPausedActiveIMSessionActionDialog.OnClickListener(): Deleting IM session. mSelectedIMSessionDBID=%d\n", mSelectedIMSessionDBID);
                                        deleteIMSession(mSelectedIMSessionDBID);
                                        mPeUIEngine.notifyIMDataChanged(4, mSelectedIMSessionDBID);
                                        break;
                                }
                                mSelectedIMSessionDBID = -1;
                            }

                        }
                        ).create();
    }

    /**
     * Looks up the selected session first, because a conference session gets a shorter menu; the
     * database is closed before the dialog is built.
     */
    private Dialog createHistoryIMSessionActionDialog() {

        IMDatabase imdb = IMDatabase.getInstance();
        final IMSession session = imdb.getIMSessionByDBID(mSelectedIMSessionDBID);
        imdb.closeDatabase();

        String[] optionsArray = getResources().getStringArray(R.array.history_im_session_dialog_items);

        // For a conference, only the second string of the array is kept. For example, items [open,
        // delete] become [delete], so a click on index 0 means delete.
        if (session != null && session.isConference()) {
            optionsArray = new String[] { optionsArray[1] };
        }

        return new AlertDialog.Builder(mContext)
                .setTitle(R.string.history_im_section_label)
                .setNegativeButton(android.R.string.cancel, null)
                .setItems(optionsArray,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        // Index 0 therefore has two meanings: delete for a
                                        // conference, open chat for any other session, including
                                        // one the lookup did not find.
                                        if (session != null && session.isConference()) {
                                            AxLog.i("MessagesScreen.createHistoryIMSessionActionDialog.OnClickListener(): Deleting IM conference session. mSelectedIMSessionDBID=%d\n", mSelectedIMSessionDBID);
                                            deleteIMSession(mSelectedIMSessionDBID);
                                            mPeUIEngine.notifyIMDataChanged(4, mSelectedIMSessionDBID);
                                        } else {
                                            AxLog.i("MessagesScreen.createHistoryIMSessionActionDialog.OnClickListener(): Opening chat screen. mSelectedIMSessionDBID=%d\n", mSelectedIMSessionDBID);
                                            openChatScreen(mSelectedIMSessionDBID);
                                        }
                                        break;

                                    case 1:
                                        AxLog.i("MessagesScreen.createHistoryIMSessionActionDialog.OnClickListener(): Deleting IM session. mSelectedIMSessionDBID=%d\n", mSelectedIMSessionDBID);
                                        deleteIMSession(mSelectedIMSessionDBID);
                                        mPeUIEngine.notifyIMDataChanged(4, mSelectedIMSessionDBID);
                                        break;
                                }
                                mSelectedIMSessionDBID = -1;
                            }
                        }
                        ).create();
    }

    /**
     * The select-all listener is detached first and attached again only in delete mode, so the box
     * drives row checks only while the delete list is on screen.
     */
    private void doRefreshMessagesScreen() {
        int filterType =  RADialerUIEngine.getInstance().getCurrentMessagesFilterType();

        setViewsVisibility(filterType);

        cbSelectAllDeleteHistoryIMSession.setOnCheckedChangeListener(null);

        if (inDeleteMode()) {
            cbSelectAllDeleteHistoryIMSession.setOnCheckedChangeListener(onSelectAllCBCheckedChange);
            showDeleteIMSessionList();
        } else {
            showIMSessionList();
        }
    }

    /**
     * Visibility comes from inDeleteMode, not from the filterType argument. Delete mode shows the
     * delete header, delete layout and select-all box; normal mode shows the session list and its
     * layout.
     */
    private void setViewsVisibility(int filterType) {

        int activeIMSessionListVisibility = View.GONE;
        int deleteHistoryIMSessionLayoutVisibility = View.GONE;
        int cbSelectAllDeleteHistoryIMSessionVisible = View.GONE;
        int deleteIMSessionHeaderLayoutVisible = View.GONE;
        int imSessionLayoutVisible = View.GONE;

        if (inDeleteMode()) {
            activeIMSessionListVisibility = View.GONE;
            cbSelectAllDeleteHistoryIMSessionVisible = View.VISIBLE;
            deleteHistoryIMSessionLayoutVisibility = View.VISIBLE;
            deleteIMSessionHeaderLayoutVisible = View.VISIBLE;
            imSessionLayoutVisible = View.GONE;
        } else {
            activeIMSessionListVisibility = View.VISIBLE;
            cbSelectAllDeleteHistoryIMSessionVisible = View.GONE;
            deleteHistoryIMSessionLayoutVisibility = View.GONE;
            deleteIMSessionHeaderLayoutVisible = View.GONE;
            imSessionLayoutVisible = View.VISIBLE;
        }

        mDeleteIMSessionsHeaderLayout.setVisibility(deleteIMSessionHeaderLayoutVisible);
        mIMSessionListView.setVisibility(activeIMSessionListVisibility);
        mDeleteHistoryIMSessionLayout.setVisibility(deleteHistoryIMSessionLayoutVisibility);
        cbSelectAllDeleteHistoryIMSession.setVisibility(cbSelectAllDeleteHistoryIMSessionVisible);
        mIMSessionLayout.setVisibility(imSessionLayoutVisible);
    }

    /**
     * Closes the cursors of both lists, then attaches a new adapter over a fresh query of all
     * sessions. That cursor belongs to the adapter until the next closeCursor.
     */
    private void showIMSessionList() {

        closeCursor();

        IMDatabase imdb = IMDatabase.getInstance();
        Cursor cursor = imdb.getAllIMSessions();
        mIMSessionListView.setAdapter(new IMSessionAdapter(mContext, cursor));
        imdb.closeDatabase();
    }

    /**
     * Closes the cursors of both lists' adapters but leaves the adapters attached. It relies on
     * each list only ever holding the adapter type cast here.
     */
    private void closeCursor() {

        if (mIMSessionListView != null) {
            IMSessionAdapter adapter = (IMSessionAdapter) mIMSessionListView.getAdapter();
            if (adapter != null) {
                Cursor c = adapter.getCursor();
                c.close();
            }
        }

        if (mDeleteHistoryIMSessionListView != null) {
            DeleteConversationItemAdapter adapter = (DeleteConversationItemAdapter) mDeleteHistoryIMSessionListView.getAdapter();
            if (adapter != null) {
                Cursor c = adapter.getCursor();
                c.close();
            }
        }
    }

    /**
     * Counts true values among keys 0 to size()-1 of the checked-positions array and compares that
     * count with the cursor's row count. For example, 3 rows with positions 0, 1 and 2 checked
     * gives 3 == 3, so the result is true. It returns false when there is no adapter or cursor.
     */
    public boolean isSelectAllDeleteHistoryIMSessions() {
        boolean bret = false;

        SparseBooleanArray checkedArray = mDeleteHistoryIMSessionListView.getCheckedItemPositions();

        DeleteConversationItemAdapter adapter = (DeleteConversationItemAdapter) mDeleteHistoryIMSessionListView.getAdapter();
        if (adapter != null) {
            Cursor cursor = adapter.getCursor();
            if (cursor != null) {
                int total = checkedArray.size();
                int checkeditem = 0;

                for (int i = 0; i < total; i++) {
                    if (checkedArray.get(i)) {
                        checkeditem++;
                    }
                }

                if (cursor.getCount() == checkeditem) {
                    bret = true;
                }
            }
        }

        return bret;
    }

    /**
     * Returns true when no checked position holds true, which includes an empty array.
     */
    public boolean isUnSelectAllDeleteHistoryIMSessions() {

        boolean bret = false;

        SparseBooleanArray checkedArray = mDeleteHistoryIMSessionListView.getCheckedItemPositions();

        if (checkedArray.indexOfValue(true) < 0)
            bret = true;

        return bret;
    }

    /**
     * The listener is removed while the box is set in code, so that mirroring the row state does
     * not fire the select-all handler and check or uncheck every row.
     */
    public void updateCheckBoxSeleckAllDeleteHistoryImSession() {
        cbSelectAllDeleteHistoryIMSession.setOnCheckedChangeListener(null);
        cbSelectAllDeleteHistoryIMSession.setChecked(isSelectAllDeleteHistoryIMSessions());
        cbSelectAllDeleteHistoryIMSession.setOnCheckedChangeListener(onSelectAllCBCheckedChange);
    }

    /**
     * Delete is enabled exactly when at least one row is checked.
     */
    public void updateButtonDeleteHistoryIMSession() {
        btnDeleteHistoryIMSession.setEnabled(!isUnSelectAllDeleteHistoryIMSessions());
    }

    public void updateDeleteHistoryIMSessionViews() {
        updateCheckBoxSeleckAllDeleteHistoryImSession();
        updateButtonDeleteHistoryIMSession();
    }

    /**
     * Keeps the user's selection across a reload. The checked row ids are read and sorted for
     * binarySearch, and after the new adapter is attached each position whose id is in that set is
     * checked again. For example, checked ids {7, 3} sort to {3, 7}, and the row with id 7 is
     * re-checked wherever it now sits.
     */
    private void showDeleteIMSessionList() {
        long[] mCheckedDeleteIM = mDeleteHistoryIMSessionListView.getCheckedItemIds();
        Arrays.sort(mCheckedDeleteIM);

        DeleteConversationItemAdapter oldAdapter = (DeleteConversationItemAdapter) mDeleteHistoryIMSessionListView.getAdapter();
        // The old adapter is detached before its cursor is closed, so the list is never left bound
        // to a closed cursor.
        mDeleteHistoryIMSessionListView.setAdapter(null);
        if (oldAdapter != null && oldAdapter.getCursor() != null) {
            oldAdapter.getCursor().close();
        }
        IMDatabase imdb = IMDatabase.getInstance();
        Cursor cursor = imdb.getAllIMSessions();
        // A null cursor leaves the delete list with no adapter; the database is closed either way.
        if(cursor != null) {
            DeleteConversationItemAdapter itemAdapter = new DeleteConversationItemAdapter(mContext);
            itemAdapter.changeCursor(cursor);
            mDeleteHistoryIMSessionListView.setAdapter(itemAdapter);

            int mDeleteItemId = mDeleteHistoryIMSessionListView.getCount();
            for(int i = 0 ; i < mDeleteItemId ; i++) {
                if (Arrays.binarySearch(mCheckedDeleteIM, mDeleteHistoryIMSessionListView.getItemIdAtPosition(i)) >= 0)
                    mDeleteHistoryIMSessionListView.setItemChecked(i, true);
            }
            updateDeleteHistoryIMSessionViews();
        }
        imdb.closeDatabase();
    }

    /**
     * Counts all sessions. The finally block closes both the cursor and the database even though
     * the count is returned from inside the try. A null cursor returns 0 and leaves
     * mConversationCount unchanged.
     */
    private int updateConversationCount() {
        IMDatabase imdb = IMDatabase.getInstance();
        Cursor cursor = imdb.getAllIMSessions();
        if (cursor != null) {
            try {
                mConversationCount = cursor.getCount();
                return mConversationCount;
            } finally {
                cursor.close();
                imdb.closeDatabase();
            }
        }
        return 0;

    }

    /**
     * Fills a normal-list row from the session's participants. Which holder fields exist depends
     * on the layout that newView chose for the same server check.
     */
    private void setParticipantInfo(long imSessionID, IMSessionItemHolder holder) {
        IMDatabase imdb = IMDatabase.getInstance();
        List<Participant> participants = imdb.getAllStatusParticipantsBySessionDBID(imSessionID);
        imdb.closeDatabase();

        int numberOfParticipants = participants.size();
        // On this server type only the presence icon is set. With one participant, known buddy IM
        // states 0 to 5 show the chat icon and any other state shows the offline icon. With
        // several participants the background is cleared. With none, or an unknown buddy, the icon
        // keeps whatever it last held.
        if(configMgr.isServerCosmo()) {
            if (numberOfParticipants == 1) {
                PeUIBuddy pb = mPeUIEngine.getPeUIBuddyByParticipant(participants.get(0));
                if ( pb != null) {
                    int imState = pb.getImState();
                    switch(imState) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            holder.userImStatus.setBackgroundResource(R.drawable.ic_action_icon_chat_presence);
                            break;
                        default:
                            holder.userImStatus.setBackgroundResource(R.drawable.ic_action_icon_chat_presence_offline);
                            break;
                    }
                }

            } else if (numberOfParticipants > 1) {
                holder.userImStatus.setBackgroundResource(0);
            }
        } else {
            // Otherwise a photo is bound. A single participant uses the buddy's display name if a
            // buddy exists, then the contact found by contact id, then an empty string. Several
            // participants get the conference photo.
            if (numberOfParticipants == 1) {
                Participant p = participants.get(0);

                PeUIBuddy pb = mPeUIEngine.getPeUIBuddyByParticipant(p);
                if(pb != null) {
                    mContactPhotoManager.bindPhoto(holder.photoHolder, pb.getDisplayName());
                } else {
                    if (p.getContactId() != null) {
                        ContactManager manager = ContactManager.getInstance();
                        ContactItem contactItem = manager.findContactByContactId(p.getContactId());
                        if (contactItem != null) {
                            mContactPhotoManager.bindPhoto(holder.photoHolder, contactItem);
                        } else {
                            mContactPhotoManager.bindPhoto(holder.photoHolder, "");
                        }
                    } else {
                        mContactPhotoManager.bindPhoto(holder.photoHolder, "");
                    }
                }
            } else if (numberOfParticipants > 1) {
                mContactPhotoManager.bindConferenceSessionPhoto(holder.photoHolder);
            } else {
                mContactPhotoManager.bindPhoto(holder.photoHolder, "");
            }
        }

        // Names are shortened and set in every branch, after the icon or photo.
        String participantNames = PresenceUIEngine.shortenParticipantNames(participants);
        holder.participantsNamesTextView.setText(participantNames);
    }

    /**
     * The delete list shows only names, so this skips the photo and presence work done by
     * setParticipantInfo.
     */
    private void setParticipantNames(long imSessionID, TextView tvName) {
        IMDatabase imdb = IMDatabase.getInstance();
        List<Participant> participants = imdb.getAllStatusParticipantsBySessionDBID(imSessionID);
        imdb.closeDatabase();

        String participantNames = getPeUIEngine().shortenParticipantNames(participants);
        tvName.setText(participantNames);
    }

    /**
     * Shows the last message's text, time and new flag. With no messages it shows empty text,
     * formats the session's own date and hides the new marker. Both dates are formatted relative
     * to the current time.
     */
    private void setLastMessage(long msessionID, String sessionDate, TextView tvMessage, TextView tvDate, View vNewMessages) {
        IMDatabase imdb = IMDatabase.getInstance();
        IMMessage im = imdb.getLastMessage(msessionID);
        imdb.closeDatabase();

        String dateTimeString = "";
        String lastMessage = "";

        boolean newMessage = false;
        if (im != null) {
            lastMessage = getMessageContent(im);

            dateTimeString = im.getDate();
            newMessage = im.isNew();
            Date lastMessageDate = MySimpleDateFormat.stringToDate(dateTimeString);
            dateTimeString = MySimpleDateFormat.dateToRAIMMessageDateTimeString(lastMessageDate, new Date());

            // system messages carry sender ids below -3 and are shown in italics
            if (im.getFromID() < -3L) {
                tvMessage.setTypeface(null, Typeface.ITALIC);
            } else {
                tvMessage.setTypeface(null, Typeface.NORMAL);
            }

        } else {
            Date lastMessageDate = MySimpleDateFormat.stringToDate(sessionDate);
            dateTimeString = MySimpleDateFormat.dateToRAIMMessageDateTimeString(lastMessageDate, new Date());
        }

        tvMessage.setText(lastMessage);
        tvDate.setText(dateTimeString);
        // INVISIBLE, unlike GONE, keeps the marker's space so rows stay aligned.
        vNewMessages.setVisibility(newMessage ? View.VISIBLE : View.INVISIBLE );
    }

    /**
     * Turns a message into display text. A sender id of -7 is checked first and uses the
     * removed-from-conversation string even when the content is empty. Empty content then gives
     * "". Non-system messages keep their content as it is.
     */
    public String getMessageContent(IMMessage im) {

        String content  = im.getContent();
        long fromID = im.getFromID();

        if (fromID == -7L) {
            content = getString(R.string.self_party_removed_from_conversation);
        } else if (TextUtils.isEmpty(content) == true) {
            content = "";
        } else {
            if (IMMessage.isSystemMessage(fromID) == true) {
                // For system messages, -4 puts the content before the not-available string, and
                // content equal to "-3" gives the joined-conversation string. Any other content is
                // read as a list of participant ids.
                if (fromID == -4L) {
                    content = String.format("%s " + getString(R.string.party_not_available), content);
                } else if (content.equals(String.valueOf(-3L)) == true) {
                    content = getString(R.string.self_party_joined_from_conversation);
                } else {
                    // content holds a comma separated list of participant database ids
                    String formatedPartyNames = "";
                    // The text is split on exactly ", ". A piece that is not a number makes
                    // Long.valueOf throw NumberFormatException.
                    String[] partyIDstring = content.split(", ");

                    int count = 0;
                    IMDatabase imdb = IMDatabase.getInstance();
                    for (String id : partyIDstring) {

                        // The separator goes before every entry after the first, even when the
                        // previous lookup found no participant. For example, "12, 15" with id 12
                        // missing yields ", " followed by the name for 15.
                        if (count > 0) {
                            formatedPartyNames += ", ";
                        }
                        Participant par = imdb.getParticipantByDBID(Long.valueOf(id));
                        if (par != null) {
                            formatedPartyNames += par.getDisplayName();
                        }
                        ++ count;
                    }
                    imdb.closeDatabase();
                    content = formatedPartyNames;

                    // Sender -5 appends the left-conversation string to the names; any other
                    // system sender appends the joined string.
                    if (fromID == -5L) {
                        content = String.format("%s " + getString(R.string.party_left_conversation), content);
                    } else {
                        content = String.format("%s " + getString(R.string.party_joint_conversation), content);
                    }
                }
            }
        }


        return content;
    }

    private void openChatScreen(long sessionDBID) {

        // Opening a chat is left to ScreenManager, whether from a row tap or a dialog item.
        ScreenManager.getInstance().openChatScreen(mContext, sessionDBID,true);
    }

    /**
     * Clears the typing indicator by database id, then closes the session by its UI id; the
     * database row is kept. An unknown id only clears the indicator.
     */
    private void closeIMSession(long sessionDBID) {

        IMDatabase imdb = IMDatabase.getInstance();
        IMSession session = imdb.getIMSessionByDBID(sessionDBID);
        imdb.closeDatabase();

        if (mPeUIEngine != null) {
            mPeUIEngine.removeTypingStringByDBID(sessionDBID);
            if (session != null) {
                mPeUIEngine.closeIMSession(session.getUiID());
            }
        }
    }

    /**
     * Like closeIMSession but also asks the engine to delete the session. It logs and stops when
     * the engine or the session is missing.
     */
    private void closeAndDeleteIMSession(long sessionDBID) {
        IMDatabase imdb = IMDatabase.getInstance();
        IMSession session = imdb.getIMSessionByDBID(sessionDBID);
        imdb.closeDatabase();
        if (mPeUIEngine == null) {
            AxLog.e("MessagesScreen.closeAndDeleteIMSession(): Failed. mPeUIEngine=null imSessionDBID=%d\n", sessionDBID);
        } else {
            mPeUIEngine.removeTypingStringByDBID(sessionDBID);
            if (session == null) {
                AxLog.w("MessagesScreen.closeAndDeleteIMSession(): Session not found in IM database. imSessionDBID=%d\n", sessionDBID);
            } else {
                mPeUIEngine.closeAndDeleteIMSession(session, sessionDBID);
            }
        }
    }

    /**
     * Deletes the row and refreshes straight away; callers notify the presence engine afterwards.
     */
    private void deleteIMSession(long sessionDBID) {
        IMDatabase imdb = IMDatabase.getInstance();
        imdb.deleteIMSession(sessionDBID);
        imdb.closeDatabase();

        doRefreshMessagesScreen();
    }

    /**
     * Makes the normal list bind its rows again so icons and photos reflect new presence or
     * contact data; it does nothing when there is no view or adapter.
     */
    private void notifyBuddyImStateChange() {
        if (mIMSessionListView != null) {
            IMSessionAdapter adapter = (IMSessionAdapter) mIMSessionListView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Per-row view cache stored as the view tag. photoHolder is set only for one layout and
     * userImStatus only for the other.
     */
    private class IMSessionItemHolder {
        TextView participantsNamesTextView;
        TextView lastRAIMMessageTextView;
        PhotoHolder photoHolder;
        TextView lastRAIMMessageDateTimeTextView;
        View newMessagesView;
        ImageView userImStatus;
    }


    /**
     * Keeps its own reference to the cursor given at construction, and getView reads that field
     * rather than getCursor.
     */
    private class IMSessionAdapter extends CursorAdapter {

        private Cursor cursor;

        public IMSessionAdapter(Context context, Cursor c) {
            super(context, c);
            cursor = c;
        }

        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        /**
         * Moves the cursor to the row, reuses convertView when one is given and binds again on
         * every call. With no cursor it returns null.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = null;

            if (cursor == null) {
                return null;
            }

            cursor.moveToPosition(position);
            if (convertView == null) {
                v = newView(MessagesScreen.this.mContext, cursor, parent);
            } else {
                v = convertView;
            }

            bindView(v, MessagesScreen.this.mContext, cursor);
            return v;
        }

        /**
         * Each bind queries the database for the participants and the last message, so every row
         * that is drawn costs several lookups.
         */
        public void bindView(View v, Context context, Cursor cursor) {

            IMSession imSession = new IMSession(cursor);
            IMSessionItemHolder holder = (IMSessionItemHolder) v.getTag();

            long imSessionID = imSession.getDatabaseID();

            setParticipantInfo(imSessionID, holder);
            setLastMessage(imSessionID, imSession.getDate(), holder.lastRAIMMessageTextView, holder.lastRAIMMessageDateTimeTextView, holder.newMessagesView);
        }

        /**
         * Inflates one of two row layouts based on the server check and caches its views in a
         * holder tag, which bindView reads back.
         */
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            LayoutInflater inflator = MessagesScreen.this.mContext.getLayoutInflater();
            View v;
            IMSessionItemHolder holder = new IMSessionItemHolder();

            if(!configMgr.isServerCosmo()) {
                v = inflator.inflate(R.layout.messages_list_item, parent, false);

                holder.photoHolder = new PhotoHolder();
                holder.photoHolder.imgStatus = (ImageView) v.findViewById(R.id.img_status);
                holder.photoHolder.imgLocation = (ImageView) v.findViewById(R.id.img_location);
                holder.photoHolder.qcbContactPhoto = (ImageView) v.findViewById(R.id.contact_photo);
                holder.photoHolder.imgStatus.setBackgroundResource(R.drawable.img_nohope);
            } else {
                v = inflator.inflate(R.layout.new_message_list_item, parent, false);
                holder.userImStatus = (ImageView) v.findViewById(R.id.user_im_status);
            }

            holder.participantsNamesTextView = (TextView) v.findViewById(R.id.tv_participants_name);
            // Sets the name text to the default colour of its colour state list, so the name shows
            // one fixed colour whatever the row's state.
            holder.participantsNamesTextView.setTextColor(holder.participantsNamesTextView.getTextColors().getDefaultColor());
            holder.participantsNamesTextView.setSelected(true);
            holder.lastRAIMMessageTextView = (TextView) v.findViewById(R.id.tv_last_raim_message);
            holder.lastRAIMMessageDateTimeTextView = (TextView) v.findViewById(R.id.tv_raim_message_time);
            holder.newMessagesView = (View) v.findViewById(R.id.iv_new_unread_messages);

            v.setTag(holder);
            return v;
        }
    }

    /**
     * Created with no cursor and with auto-requery off; showDeleteIMSessionList supplies the
     * cursor through changeCursor.
     */
    private class DeleteConversationItemAdapter extends CursorAdapter {

        public DeleteConversationItemAdapter(Context context) {
            super(context, null, false);
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            View itemView;
            Cursor cursor = getCursor();
            if (cursor == null) {
                itemView = null;
            } else {
                cursor.moveToPosition(position);
                // A recycled view without a tag gets a new view, so only views built by newView,
                // which carry a holder, are reused.
                if ((convertView == null) || (convertView.getTag() == null)) {
                    itemView = newView(MessagesScreen.this.mContext, cursor, parent);
                } else {
                    itemView = convertView;
                }
                bindView(itemView, MessagesScreen.this.mContext, cursor);
            }
            return itemView;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemView = inflater.inflate(R.layout.delete_history_imsession_list_item, parent, false);

            DeleteHistoryIMSessionItem hmsiItem = new DeleteHistoryIMSessionItem();
            hmsiItem.tvName = (TextView)itemView.findViewById(R.id.tv_participants_name);
            hmsiItem.tvMessage = (TextView)itemView.findViewById(R.id.tv_last_raim_message);
            hmsiItem.tvDate = (TextView)itemView.findViewById(R.id.tv_raim_message_time);
            hmsiItem.vNewMessages = (View)itemView.findViewById(R.id.iv_new_unread_messages);

            itemView.setTag(hmsiItem);
            return itemView;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Binds names, last message, date and new marker from the session at the cursor's
            // current row.
            if (cursor != null) {
                DeleteHistoryIMSessionItem item = (DeleteHistoryIMSessionItem) view.getTag();
                IMSession imSess = new IMSession(cursor);
                long sessionDbId = imSess.getDatabaseID();
                setParticipantNames(sessionDbId, item.tvName);
                setLastMessage(sessionDbId, imSess.getDate(), item.tvMessage, item.tvDate, item.vNewMessages);
            }
        }
    }

    @Override
    public void onPageSelected() {
        super.onPageSelected();
    }

    /**
     * Per-row view cache for the delete list, stored as the view tag by newView.
     */
    private class DeleteHistoryIMSessionItem {
        TextView tvName;
        TextView tvMessage;
        TextView tvDate;
        View vNewMessages;
    }

    /**
     * Sets every row of the delete list to the box's new state and then syncs the controls. For
     * example, unchecking it with 5 rows unchecks all 5 and disables Delete.
     */
    CompoundButton.OnCheckedChangeListener onSelectAllCBCheckedChange = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            DeleteConversationItemAdapter adapter = (DeleteConversationItemAdapter) mDeleteHistoryIMSessionListView.getAdapter();
            if (adapter != null) {
                Cursor cursor = adapter.getCursor();
                if (cursor != null) {
                    int total = cursor.getCount();
                    for(int i = 0 ; i < total ; i++) {
                        mDeleteHistoryIMSessionListView.setItemChecked(i, isChecked);
                    }
                }
            }

            updateDeleteHistoryIMSessionViews();
        }
    };

    /**
     * Runs only when the presence engine is available. Every active session is closed first, then
     * the whole IM database is deleted, the engine is notified and delete mode ends.
     */
    private void deleteAllMessages() {
        IMSession imSess = null;
        if (mPeUIEngine != null) {
            IMDatabase imdb = IMDatabase.getInstance();
            Cursor cursor = imdb.getAllIMSessions();

            if (cursor != null) {
                // The do/while loop visits each row once, and an empty cursor skips it; the cursor
                // is closed before the database is deleted.
                if (cursor.moveToFirst()) {
                    do {
                        imSess = new IMSession(cursor);
                        if (imSess != null) {
                            if (imSess.isActiveIMSession()) {
                                mPeUIEngine.removeTypingStringByDBID(imSess.getDatabaseID());
                                mPeUIEngine.closeIMSession(imSess.getUiID());
                            }
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }

            imdb.deleteDatabase();
            mPeUIEngine.notifyIMDataChanged(4, mSelectedIMSessionDBID);
            imdb.closeDatabase();

            exitDeleteMode();
        }
    }

    /**
     * First collects the database ids of checked rows, closing each active one along the way.
     * Deletions happen only after the cursor is closed, so no row is removed while the loop is
     * still reading it.
     */
    private void deleteMessages() {
        IMSession session = null;
        IMDatabase imdb = IMDatabase.getInstance();

        SparseBooleanArray checkedArray = mDeleteHistoryIMSessionListView.getCheckedItemPositions();

        DeleteConversationItemAdapter adapter = (DeleteConversationItemAdapter) mDeleteHistoryIMSessionListView.getAdapter();
        Cursor cursor = adapter.getCursor();
        if (cursor != null) {
            ArrayList<Long> mDeleteIds = new ArrayList<Long>();
            cursor.moveToFirst();
            // Delete-list positions are cursor positions, so checked position i is the session in
            // cursor row i.
            for (int i = 0; i < cursor.getCount(); i++) {
                if (checkedArray.get(i)) {
                    cursor.moveToPosition(i);
                    session = new IMSession(cursor);
                    if (session != null) {
                        if (session.isActiveIMSession()) {
                            mPeUIEngine.removeTypingStringByDBID(session.getDatabaseID());
                            mPeUIEngine.closeIMSession(session.getUiID());
                        }
                        mDeleteIds.add(session.getDatabaseID());
                    }
                }
            }
            cursor.close();

            // Each id is deleted and then announced to the engine, one at a time.
            for (Long id : mDeleteIds) {
                imdb.deleteIMSession(id);
                mPeUIEngine.notifyIMDataChanged(4, id);
            }
        }
        imdb.closeDatabase();

        // Leaving delete mode clears the checks and rebuilds the normal list without the deleted
        // rows.
        exitDeleteMode();
    }

    @Override
    public void onScreenSlidingCompleted() {
        // Reloads the lists once a slide between screens has finished.
        AxLog.d("MessagesScreen.onScreenSlidingCompleted(): Refreshing screen.\n");
        doRefreshMessagesScreen();
    }

    @Override
    public void onError(PeError error) {
        // Logs off only when the error data's text equals one of the two disabled-account strings;
        // any other error, or null data, is ignored.
        if(error.getData() != null) {
            String details = error.getData().toString();
            if(details.equals(getString(R.string.presence_user_is_disabled)) || details.equals(getString(R.string.uc_disabled))) {
                if(mPeUIEngine != null) {
                    mPeUIEngine.logOff();
                }
            }
        }
    }

    @Override
    public void onChangeContactManager(int reasonCode) {

        // The refresh touches views, which Android allows only on the UI thread, so the work is
        // posted there.
        RADialer.getContext().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                doRefreshMessagesScreen();
                // The refresh comes first so a new adapter exists, and then its rows are bound
                // again with current contact data.
                notifyBuddyImStateChange();
            }
        });
    }

}
