/*
 * Shows the device call log as a grouped, filterable list in one page of the sliding main screen,
 * and lets the user dial, inspect, or delete entries. When the page is selected it restores the
 * All/Missed filter, then after a short delay clears the missed-call notification, marks new
 * missed calls as seen, and runs a recent-calls search through GlobalSearchManager. The results
 * arrive in onSearchResults and are handed to RecentCallsAdapter, which groups consecutive calls
 * to the same number and binds each row. While binding, the adapter queues caller-id lookups for a
 * low-priority background thread; that thread queries the contacts PhoneLookup table, caches the
 * answers, writes names back to the call log, and posts a redraw. In delete mode, selected rows
 * are kept as list positions, and these are remapped by row id every time the data reloads.
 * onPause stops the lookup thread and detaches the filter listener, so the next onPageSelected has
 * to set both up again.
 */
package com.belneza.RADialer.ui.mainscreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.CallLog;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.belneza.RADialer.DirectoryDatabase;
import com.belneza.RADialer.GroupingListAdapter;
import com.belneza.RADialer.PhotoHolder;
import com.belneza.RADialer.PresenceUIEngine;
import com.belneza.RADialer.R;
import com.belneza.RADialer.RADialerUIEngine;
import com.belneza.RADialer.RegisterService;
import com.belneza.RADialer.contact.ContactItem;
import com.belneza.RADialer.contact.ContactManager;
import com.belneza.RADialer.contact.ContactPhotoManager;
import com.belneza.RADialer.dialog.DialogManager;
import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.jni.ax.AxUtils;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;
import com.belneza.RADialer.search.GlobalSearchManager;
import com.belneza.RADialer.search.SearchError;
import com.belneza.RADialer.search.SearchResultSet;
import com.belneza.RADialer.search.SearchableService.SearchType;
import com.belneza.RADialer.search.service.RecentSearchManager;
import com.belneza.RADialer.search.service.RecentSearchManager.RecentEntry;
import com.belneza.RADialer.search.service.RecentSearchManager.RecentSearchResultSet;
import com.belneza.RADialer.ui.CallUsingPopUp;
import com.belneza.RADialer.ui.DialogFragmentWrapper;
import com.belneza.RADialer.ui.slidingmenu.framework.ActionBar;
import com.belneza.RADialer.ui.slidingmenu.framework.RADialerMainScreenAbstract;
import com.belneza.RADialer.ui.slidingmenu.framework.SlidingBaseActivity;
import com.belneza.RADialer.util.NewRelicHelpers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * A retained fragment page for recent calls. It is its own listener for list clicks, filter
 * changes, presence and login events, dialog creation and search results, so each of these
 * callbacks ends up in this class.
 */
public class RecentScreen extends RADialerMainScreenAbstract implements DialogFragmentWrapper.OnCreateDialogFragmentListener,
        OnItemClickListener,
        OnItemLongClickListener,
        PresenceUIEngine.PeUIEngineListener,
        PresenceUIEngine.PeLoginListener,
        OnCheckedChangeListener,
        GlobalSearchManager.SearchObserver {
    private static final String TAG = "RecentScreenList";
    /**
     * Values for mMode. In MODE_DELETE each row shows a selection circle, and a tap toggles the
     * row's selection instead of dialing.
     */
    public static final int MODE_NORMAL = 0;
    public static final int MODE_DELETE = 1;
    /**
     * Token passed to AsyncQueryHandler.startUpdate so the update that clears the "new" flag on
     * missed calls can be told apart from other operations on the same handler.
     */
    private static final int UPDATE_TOKEN = 54;
    /**
     * Dialog id given to DialogFragmentWrapper.showDialog; onCreateDialog gets it back and builds
     * the clear-all confirmation from it.
     */
    private static final int DIALOG_CONFIRM_DELETE_ALL = 0;
    private QueryHandler mQueryHandler;
    private RecentCallsAdapter mAdapter;
    private RADialerUIEngine mUIEngine;
    private RadioGroup mFilterGroup;
    private DirectoryDatabase mDirectoryDatabase = null;
    /**
     * Carrier voicemail number read in onCreate. bindView compares each call's network portion
     * against it so the row can be labelled as voicemail.
     */
    String mVoiceMailNumber;
    private CallUsingPopUp mCallUsingPopUp;
    private PresenceUIEngine mPeUIEngine;
    private ListView mCallHistoryListView;
    private TextView mEmptyTextView;
    private RadioButton mAllCallFilter;
    private RadioButton mMissedCallFilter;
    private ImageView mEditImg;
    private ContactPhotoManager mContactPhotoManager;
    private Dialog deleteCallHistoryDialog = null;
    /**
     * List positions (not ids) of the rows chosen for deletion, group headers included. Positions
     * go stale when the adapter reloads, so changeCursor rebuilds this list from row ids.
     */
    private List<Integer> mDeleteCallPosList = new ArrayList<Integer>();
    /**
     * Enterprise voicemail number from configuration, matched in bindView the same way as the
     * carrier voicemail number.
     */
    String mEnterpriseVoiceMailNumber;
    private ContactManager mContactManager;
    /**
     * The current mode, MODE_NORMAL or MODE_DELETE. The edit icon and onCheckedChanged change it,
     * and bindView and onItemClick read it.
     */
    private int mMode;
    /**
     * Row count of the most recent search result. Only the clear-all log line reads it.
     */
    private int mCountCall = 0;
    /**
     * When true, the next changeCursor swaps in the new data without restoring selections or
     * expanded groups, and then clears the flag. setEditMenuIcon sets it again on every return to
     * normal mode.
     */
    private boolean resetCursor = true;
    /**
     * Set in onStart and consumed by the first result delivery after it, so that coming back to
     * the screen scrolls the list to the top.
     */
    private boolean mScrollToTop = false;
    /* Search service related data */
    private WeakReference<RecentScreen> mRecentScreen;
    /**
     * Call-log number that bindView shows as the "unknown" caller string rather than as a number.
     */
    private final String ANONYMOUS = "anonymous";

    /**
     * The fragment is retained, so its fields, including the mode and filter state, survive a
     * configuration change of the host activity.
     */
    public RecentScreen(int baseId, SlidingBaseActivity context) {
        super(RecentScreen.class, baseId, context);
        setRetainInstance(true);
    }

    /**
     * The header layout has two right-hand icons. setContentMenu wires the first to edit/delete
     * and the second to clear-all.
     */
    @Override
    public void loadHeader() {
        super.createHeader(R.layout.screen_header_two_right_icon);
    }

    /**
     * Wires the header actions: home, the edit icon that doubles as "delete selected", and the
     * clear-all icon that opens a confirmation dialog. It uses mActionBar, so it needs the header
     * created by loadHeader to exist first.
     */
    @Override
    public void setContentMenu() {
        super.setHomeAction(new ActionBar.MenuCallBack() {
            public void doAction() {
                onClickHome();
            }
        });
        mEditImg =  (ImageView) mActionBar.getRootView().findViewById(R.id.img_right_icon_one);
        setEditMenuIcon();
        // The edit icon works as a toggle. The first tap enters delete mode. The second tap
        // deletes the selected rows and only then switches back to normal, because switching to
        // normal throws away the selection list.
        mEditImg.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                Log.w(TAG, "Edit Call Logs Clicked");
                if (mMode == MODE_NORMAL) {
                    mMode = MODE_DELETE;
                } else {
                    deleteSelectedHistoryCall();
                    mMode = MODE_NORMAL;
                }
                setEditMenuIcon();
            }
        });
        // The clear icon goes through DialogFragmentWrapper, which calls back onCreateDialog with
        // DIALOG_CONFIRM_DELETE_ALL to build the dialog.
        mActionBar.setMenuImageViewCallBack(R.id.img_right_icon_two,
                android.R.drawable.ic_menu_close_clear_cancel,
                new ActionBar.MenuCallBack() {
                    public void doAction() {
                        Log.w(TAG, "Clear Call Clicked - mCountCall:"+mCountCall);
                        DialogFragmentWrapper.showDialog(getFragmentManager(), RecentScreen.this, DIALOG_CONFIRM_DELETE_ALL);
                    }
                });

        mActionBar.setTitle(R.id.tv_primary_title);
    }

    /**
     * Syncs the edit icon with mMode and refreshes the rows so bindView can show or hide the
     * selection circles.
     */
    private void setEditMenuIcon() {
        if (mMode == MODE_NORMAL) {
            // Leaving delete mode drops every selection and sets resetCursor, so the next data
            // load does not try to carry the old selections over.
            mDeleteCallPosList = new ArrayList<Integer>();
            resetCursor = true;
            mEditImg.setImageResource(R.drawable.actionbar_edit_icon);
        } else {
            mEditImg.setImageResource(R.drawable.content_discard);
        }
        // mAdapter stays null until onCreateContentView runs, and setContentMenu may call this
        // before then.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Collects the services the list rows need: the photo and contact managers for pictures, the
     * two voicemail numbers for labels, the presence engine for refresh events, and the UI engine
     * for dialing. The presence observers registered here are removed again in onDestroyView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        AxLog.d("RecentScreen.onCreate()\n");
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mContactPhotoManager = ContactPhotoManager.getInstance(mContext);
        mContactManager = RegisterService.getService().getContactManager();
        final TelephonyManager phone =
                    (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        mVoiceMailNumber = phone.getVoiceMailNumber();
        mEnterpriseVoiceMailNumber = configMgr.getStringValue(configMgr.RAConfigGroupCallControl,
                 configParams.RA_S_CC_LINE1_EVM_NUMBER);
        // Presence and login events only refresh the rows. A null engine means those refreshes
        // simply never happen.
        mPeUIEngine = getPeUIEngine();
        if (mPeUIEngine != null) {
            mPeUIEngine.addLoginObserver(this);
            mPeUIEngine.addUIEngineObserver(this);
        }
        mCallUsingPopUp = new CallUsingPopUp(mContext, null);

        // mUIEngine is used for every call placed from this screen. If the service is missing
        // here, it stays null.
        if (RegisterService.getService() != null) {
            mUIEngine = RegisterService.getService().getUIEngine();
        } else {
            AxLog.w("CallUsingPopUp.onCreate(): UI engine not available. RegisterService.getService() returned null.\n");
        }

    }

    /**
     * Builds the list and attaches the adapter and the query handler. No data is loaded here; the
     * first query comes from onPageSelected.
     */
    @Override
    protected View onCreateContentView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        AxLog.d("RecentScreen.onCreateContentView()\n");
        mRootView = inflater.inflate(R.layout.recent_list, container, false);
        mEmptyTextView = (TextView) mRootView.findViewById(R.id.empty_text_view);
        // Shows a loading message until the first result arrives. onSearchResults then clears it,
        // or replaces it with the empty-list text.
        mEmptyTextView.setText(mContext.getString(R.string.loading));
        mFilterGroup = (RadioGroup) mRootView.findViewById(R.id.filter_group);
        mAllCallFilter = (RadioButton) mRootView.findViewById(R.id.filter_all);
        mMissedCallFilter = (RadioButton) mRootView.findViewById(R.id.filter_missed);
        mCallHistoryListView = (ListView)mRootView.findViewById(R.id.recent_list_view);
        mCallHistoryListView.setOnItemClickListener(this);
        mCallHistoryListView.setOnItemLongClickListener(this);

        // Makes unhandled key presses in the host activity start the dialer.
        mContext.setDefaultKeyMode (Activity.DEFAULT_KEYS_DIALER);
        mAdapter = new RecentCallsAdapter();
        mCallHistoryListView.setAdapter(mAdapter);
        // The handler runs the asynchronous update that clears the "new" flag. Its constructor
        // reads the content resolver from RegisterService, so the service must already be up at
        // this point.
        mQueryHandler = new QueryHandler(this);

        return mRootView;
    }

    /**
     * Removes the missed-call notification once the user is looking at the call history.
     */
    private void cancelMissedCallsNotification() {
        final NotificationManager notificationManager = (NotificationManager)
                mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        final String notificationSource = "MissedCall_Notification";
        // A tagged notification can only be cancelled with the same tag and id pair that was used
        // to post it.
        notificationManager.cancel(notificationSource, 11);
    }

    /**
     * Asks that the list jump back to the top when the next results arrive.
     */
    @Override
    public void onStart() {
        AxLog.d("RecentScreen.onStart()\n");
        mScrollToTop = true;
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    /**
     * Releases what onPageSelected acquired: the directory database, photo loading, the filter
     * listener and the caller-id thread. The listener is detached so that onPageSelected can
     * restore the radio buttons without starting a query.
     */
    @Override
    public void onPause() {
        AxLog.d("RecentScreen.onPause()\n");
        super.onPause();
        if (mDirectoryDatabase != null) {
            mDirectoryDatabase.close();
        }
        mContactPhotoManager.pause();
        mDirectoryDatabase = null;
        mFilterGroup.setOnCheckedChangeListener(null);
        // Sets the done flag and interrupts the lookup thread. A later bind re-registers the
        // pre-draw hook, and that hook starts a new thread.
        mAdapter.stopRequestProcessing();
        if (deleteCallHistoryDialog != null) {
            deleteCallHistoryDialog.dismiss();
        }
    }

    /**
     * Entry point for loading data each time the page becomes visible. It clears cached contact
     * info, resumes photos, restores the filter buttons from the UI engine, and then queries after
     * a 500 ms delay.
     */
    @Override
    public void onPageSelected() {
        super.onPageSelected();
        AxLog.d("RecentScreen.onPageSelected()\n");
        // Clearing the cache makes every visible number get looked up again, so contact edits made
        // while the page was away show up.
        if (mAdapter != null) {
            mAdapter.clearCache();
        }
        mContactPhotoManager.resume();
        mDirectoryDatabase = DirectoryDatabase.getInstance(mContext);
        // The recent call's filter type is in the UI Engine. Get it and set Filter buttons accordingly.
        int filterType = RegisterService.getService().getUIEngine().getCurrentRecentFilterType();
        AxUtils.axLog(8, 1, "RecentScreen.onResume(): filterType=" + filterType);
        // 1 = missed calls filter
        if (filterType == 1) {
            mMissedCallFilter.setChecked(true);
        } else {
            mAllCallFilter.setChecked(true);
        }
        // Resetting mPreDrawListener means the next bindView registers the adapter as a pre-draw
        // listener, and that restarts the caller-id thread one second after the first draw.
        mAdapter.mPreDrawListener = null; // Let the listener re-register itself
        // The listener is attached only after setChecked has run, so restoring the saved filter
        // does not fire onCheckedChanged and start a second query.
        mFilterGroup.setOnCheckedChangeListener(this);
        // The delayed task clears the notification, marks missed calls as seen, and starts the
        // search. The posted task is not cancelled if the page is deselected within the 500 ms
        // delay.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                cancelMissedCallsNotification();
                resetNewCallsFlag();
                startQuery();
            }
        }, 500);
    }

    @Override
    public void onPageDeselected() {
        AxLog.d("RecentScreen.onPageDeselected()\n");
        super.onPageDeselected();

    }

    /**
     * Tears down everything tied to the view: pending search results, the lookup thread, the
     * adapter's data and the presence observers. After this, a late search callback finds no
     * usable view and closes its result set.
     */
    @Override
    public void onDestroyView() {
        AxLog.d("RecentScreen.onDestroyView()\n");
        super.onDestroyView();

        mContactPhotoManager.pause();
        GlobalSearchManager.getInstance().cancelSearch(this);
        mAdapter.stopRequestProcessing();
        mAdapter.changeCursor(null);
        if (mPeUIEngine != null) {
            mPeUIEngine.removeLoginObserver(this);
            mPeUIEngine.removeUIEngineObserver(this);
        }

    }

    /**
     * Walks service, then UI engine, then presence engine, and returns null as soon as any link is
     * missing.
     */
    private PresenceUIEngine getPeUIEngine() {
        RegisterService service = RegisterService.getService();
        if (service != null) {
            RADialerUIEngine uiEngine = service.getUIEngine();
            if (uiEngine != null) {
                return uiEngine.getPeUIEngine();
            }
        }
        return null;
    }

    /**
     * Switches the main screen to its first page.
     */
    private void openKeypadScreen() {
        mContext.openMainView(0);
    }

    /**
     * Reset the new call flag so as to not include them when calculating the number of new call
     */
    private void resetNewCallsFlag() {
        // Mark all "new" missed calls as not new anymore
        StringBuilder where = new StringBuilder(CallLog.Calls.TYPE);
        where.append("=");
        where.append(CallLog.Calls.MISSED_TYPE);
        where.append(" AND ");
        where.append(CallLog.Calls.NEW);
        where.append("=1");
        // Sets NEW to 0 on rows matching "type = missed AND new = 1", so those calls stop counting
        // as new missed calls.
        ContentValues mValues = new ContentValues(1);
        mValues.put(CallLog.Calls.NEW, "0");
        // Runs on the AsyncQueryHandler worker thread. SQLite disk, full and corrupt errors raised
        // there are logged by CatchingWorkerHandler, not thrown.
        mQueryHandler.startUpdate(UPDATE_TOKEN, null, CallLog.Calls.CONTENT_URI,
                    mValues, where.toString(), null);
    }

    /**
     * Delegates building the selection to RecentSearchManager. Passing a null raw selection is how
     * "all calls" is asked for in the clear-all dialog.
     */
    private String makeCallLogFilterWhere(String selectionRawContact) {
        return RecentSearchManager.getInstance().makeCallLogFilterWhere(
                mContext.getContentResolver(), selectionRawContact);
    }

    /**
     * Starts a fresh recent-calls search. It is called on page selection, after filter changes,
     * after deletions, and whenever the adapter reports that its content changed.
     */
    public void startQuery() {
        GlobalSearchManager gsm = GlobalSearchManager.getInstance();
        // While loading, isEmpty returns false, so the list never shows its empty state in the
        // middle of a query.
        mAdapter.setLoading(true);
        // Refreshes the weak reference that onSearchResults checks before it touches the view.
        mRecentScreen = new WeakReference<RecentScreen>(this);

        /* Mimicking give me the latest results interface */
        gsm.cancelSearch(this);
        // Cancelling first means only the newest request delivers results. The empty query string
        // asks for recent calls with no text filter.
        gsm.search(mContext, this, SearchType.RECENT_CALLS_SEARCH, "");
    }

    /**
     * An AsyncQueryHandler that reaches the fragment only through a weak reference, and whose
     * worker thread swallows SQLite storage errors.
     */
    private final class QueryHandler extends AsyncQueryHandler {
        private final WeakReference<RecentScreen> mActivity;
        /**
         * Puts the catching worker handler in place of the standard one, so storage failures
         * during the async update are logged instead of thrown.
         */
        @Override
        protected Handler createHandler(Looper looper) {
            return new CatchingWorkerHandler(looper);
        }
        public QueryHandler(RecentScreen context) {
            super(RegisterService.getService().getContentResolver());
            mActivity = new WeakReference<RecentScreen>(context);
        }

        /**
         * Mirrors onSearchResults. If the fragment is visible and the list exists, the cursor goes
         * to the adapter and the empty text is updated. Otherwise the cursor is closed, because
         * nothing else owns it.
         */
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            final RecentScreen activity = mActivity.get();
            if (activity != null && activity.isVisible() && mCallHistoryListView != null) {
                final RecentCallsAdapter callsAdapter = activity.mAdapter;
                callsAdapter.setLoading(false);
                callsAdapter.changeCursor(cursor);
                if (cursor != null && cursor.getCount() > 0) {
                    mEmptyTextView.setText("");
                } else {
                    mEmptyTextView.setText(mContext.getString(R.string.recentCalls_empty));
                }

                // If the list is more than five rows down, it first jumps to row 5 and then
                // smooth-scrolls from there. For example, from row 40 it jumps to 5 and animates
                // to 0, which keeps the animation short.
                if (activity.mScrollToTop) {
                    if (mCallHistoryListView.getFirstVisiblePosition() > 5) {
                        mCallHistoryListView.setSelection(5);
                    }
                    mCallHistoryListView.smoothScrollToPosition(0);
                    activity.mScrollToTop = false;
                }
            } else {
                cursor.close();
            }
        }
        /**
         * Wraps the worker's message handling so that three SQLite storage exceptions are only
         * logged. The failed operation then never reports completion.
         */
        protected class CatchingWorkerHandler extends AsyncQueryHandler.WorkerHandler {
            public CatchingWorkerHandler(Looper looper) {
                super(looper);
            }

            @Override
            public void handleMessage(Message msg) {
                try {
                    super.handleMessage(msg);
                } catch (SQLiteDiskIOException e) {
                    Log.w(TAG, "Exception on background worker thread", e);
                } catch (SQLiteFullException e) {
                    Log.w(TAG, "Exception on background worker thread", e);
                } catch (SQLiteDatabaseCorruptException e) {
                    Log.w(TAG, "Exception on background worker thread", e);
                }
            }
        }
    }
    /**
     * A tap does one of three things. In delete mode it toggles the row's selection. On a group
     * header it expands or collapses the group. On a single call or a child row it places a call.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        AxUtils.axLog(8, 1, "RecentScreen.onItemClick(): position=" + position);
      switch (adapterView.getId()) {
          case R.id.recent_list_view: {
                // updateDeleteCallList spreads the change to group members. The tapped row's
                // circle is flipped here straight from its holder, because that view is known to
                // be on screen.
                if (mMode == MODE_DELETE) {
                    updateDeleteCallList(position);
                    RecentCallsListItemViews views = (RecentCallsListItemViews) view.getTag();
                    updateSelectionStatus(views, !views.isSelected);
                } else {
                    // An expanded header hides its date, type icon and number line, because the
                    // child rows show those details. bindGroupView applies the same rule when it
                    // rebinds.
                    if (mAdapter.isGroupHeader(position)) {
                        mAdapter.toggleGroup(position);
                        RecentCallsListItemViews views = (RecentCallsListItemViews) view.getTag();
                        if (mAdapter.isExpanded(position)) {
                            views.dateView.setVisibility(View.INVISIBLE);
                            views.callTypeView.setVisibility(View.INVISIBLE);
                            views.callNumberView.setVisibility(View.INVISIBLE);
                        } else {
                            views.dateView.setVisibility(View.VISIBLE);
                            views.callTypeView.setVisibility(View.VISIBLE);
                            views.callNumberView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // getItem returns the result set moved to this position, so getObject
                        // reads that row's call entry.
                        RecentSearchResultSet rs = (RecentSearchResultSet) mAdapter.getItem(position);
                        if (rs != null) {
                            RecentEntry entry = rs.getObject();
                            String number = entry.getCallLogNumber();
                            String conference = (String) mContext.getText(R.string.onscreenConferenceText);
                            // A conference entry holds several numbers separated by ';', so the
                            // user is asked to pick one.
                            if (conference.equals(entry.getCachedName())) {
                                showSelectNumberDialog(number, false);
                            } else if (number.contains(";") && !number.endsWith("#")) {
                                // Multiple numbers without a terminating '#': nothing to dial
                            } else {
                                RecentCallsListItemViews views = (RecentCallsListItemViews) view.getTag();
                                // Extra types 101 to 104 are the video variants (as bindView
                                // labels them), so those entries are redialed as video calls and
                                // all others as audio calls.
                                switch (views.extraType) {
                                    // Video call entries
                                    case 101:
                                    case 102:
                                    case 103:
                                    case 104:
                                        mUIEngine.makeVideoCall(number);
                                        NewRelicHelpers.recordCallAttemptFromRecentCallsScreen(number);
                                        break;
                                    default:
                                        mUIEngine.makeAudioCall(number);
                                        NewRelicHelpers.recordCallAttemptFromRecentCallsScreen(number);
                                        break;
                                }

                            }

                        }
                    }
                }
          } break;
      }
  }

    /**
     * Shows a picker for a multi-number entry. With isLongClick set, the chosen number goes to the
     * "call using" popup; otherwise it is dialed at once with makeCall.
     */
    public void showSelectNumberDialog( String listNumber, final boolean isLongClick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Spaces are removed before splitting, so "111; 222" becomes the two items "111" and
        // "222".
        final String[] numberArray = listNumber.replace(" ", "").split(";");
        builder.setTitle(R.string.recentCalls_select_number)
                .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(dialog != null)
                            dialog.dismiss();
                    }
                })
                .setItems(numberArray, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The call attempt is recorded before the branch, so it is logged even
                        // when the user only opens the popup.
                        NewRelicHelpers.recordCallAttemptFromRecentCallsScreen(numberArray[which]);
                        if (isLongClick) {
                            mCallUsingPopUp.showPopupMenu(numberArray[which]);
                        } else {
                            mUIEngine.makeCall(numberArray[which]);
                        }
                        if(dialog != null)
                            dialog.dismiss();
                    }

                });
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        // Registered with DialogManager before it is shown.
        DialogManager.getInstance().addDialog(dialog);
        dialog.show();
    }

  /**
   * A long press on a call row offers the "call using" popup, or the number picker for a
   * conference. Only non-header rows return true, so a long press on a header is reported as not
   * handled.
   */
  @Override
  public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
      boolean isCheck = false;
      switch (adapterView.getId()) {
          case R.id.recent_list_view: {
              if (!mAdapter.isGroupHeader(position)) {
                    RecentSearchResultSet rs = (RecentSearchResultSet) mAdapter.getItem(position);
                    if (rs != null) {
                        RecentEntry entry = rs.getObject();
                        if (entry != null) {
                            String number = entry.getCallLogNumber();
                            String conference = (String) mContext.getText(R.string.onscreenConferenceText);
                            String cachedName = entry.getCachedName();

                            // cachedName is checked for null before the comparison.
                            if (cachedName != null && cachedName.equals(conference)) {
                                showSelectNumberDialog(number, true);
                            } else if (number.contains(";") && !number.endsWith("#")) {
                                // Multiple numbers without a terminating '#': nothing to offer
                            } else {
                                mCallUsingPopUp.showPopupMenu(number);
                            }
                        }
                    }
                    isCheck = true;
                }
          } break;
      }
      return isCheck;
  }

  /**
   * Called back by DialogFragmentWrapper. Any id other than DIALOG_CONFIRM_DELETE_ALL gives null.
   */
  @Override
  public Dialog onCreateDialog(int dialogId) {
      Dialog dialog = null;
      switch (dialogId) {
          case DIALOG_CONFIRM_DELETE_ALL:
              dialog = createClearAllConfirmDialog();
              break;
      }
      return dialog;
  }

  /**
   * Builds the clear-all confirmation. The title matches the current filter: 1 missed, 2 incoming,
   * 3 outgoing, anything else all. The filter is read once, when the dialog is built, and the OK
   * handler deletes the same call type.
   */
  private Dialog createClearAllConfirmDialog() {
        // Define the confirmation dialog to clear the call history
        // Set different title based on the call history filter
      final int filterType =
                RegisterService.getService().getUIEngine().getCurrentRecentFilterType();
      // Default title, used for filter 0 and any value not listed below.
      int titleId = R.string.clear_all_call_log_confirmation_title;
      switch (filterType) {

          case 1: // missed calls
              titleId = R.string.clear_missed_call_log_confirmation_title;
              break;

          case 2: // incoming calls
              titleId = R.string.clear_incoming_call_log_confirmation_title;
              break;

          case 3: // outgoing calls
              titleId = R.string.clear_outgoing_call_log_confirmation_title;
              break;

      }

      // The dialog cannot be cancelled with Back; the user must pick Cancel or OK.
      Dialog dialog = new AlertDialog.Builder(mContext)
          .setTitle(titleId)
          .setIcon(android.R.drawable.ic_dialog_alert)
          .setMessage(R.string.clear_call_log_confirmation)
          .setNegativeButton(android.R.string.cancel, null)
          .setPositiveButton(android.R.string.ok,
              new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Stays null for the "all calls" filter, so makeCallLogFilterWhere gets no type
                // restriction.
                String selectionRawContact = null;

        switch (filterType) {

           case 1:
               selectionRawContact = CallLog.Calls.TYPE + "=" + CallLog.Calls.MISSED_TYPE;
                    break;

           case 2:
               selectionRawContact = CallLog.Calls.TYPE + "=" + CallLog.Calls.INCOMING_TYPE;
                    break;

           case 3:
               selectionRawContact = CallLog.Calls.TYPE + "=" + CallLog.Calls.OUTGOING_TYPE;
                    break;

        }
AxUtils.axLog(4, 1, "RecentScreen.createClearAllConfirmationDialog(): Clearning the call log. selectionRawContact=" + selectionRawContact);
                // Delete any remaining matching entries one by one.

                int numberOfEntriesDeleted = mContext.getContentResolver().delete(CallLog.Calls.CONTENT_URI, makeCallLogFilterWhere(selectionRawContact), null);
                // After the bulk delete, the same selection is queried again, and any rows still
                // there are deleted one at a time by _ID. numberOfEntriesDeleted already holds the
                // bulk count, and each single-row delete that returns 1 adds one to it.
                Cursor tmpEntries = mContext.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, makeCallLogFilterWhere(selectionRawContact), null, null);
                if (tmpEntries != null) tmpEntries.moveToFirst();
                // A null cursor counts as zero remaining rows, and the per-row pass is skipped.
                int count = tmpEntries != null ? tmpEntries.getCount() : 0;
                if (count > 0) {
                    String[] call_log_ids = new String[count];
                    int i = 0;
                    // do-while is used because moveToFirst already placed the cursor on the first
                    // row, and count > 0 guarantees that row exists.
                    do {
                        call_log_ids[i++] = new Integer(tmpEntries.getInt(tmpEntries.getColumnIndex(CallLog.Calls._ID))).toString();
                    } while (tmpEntries.moveToNext());

                    for (i = 0; i < count; i++) {
                        if (mContext.getContentResolver().delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID + "=" + call_log_ids[i], null) == 1) {
                            numberOfEntriesDeleted++;
                        }
                        else {
                            AxUtils.axLog(1, 1, "Failed to delete call log entry. _id="+call_log_ids[i]);
                        }
                    }
                }
                if (tmpEntries != null) {
                    tmpEntries.close();
                }
AxUtils.axLog(4, 1, "Deleted "+numberOfEntriesDeleted+" entries from the call log.\n");
                // Reloads the list so the screen reflects what was deleted.
                startQuery();
            }
      })
      .setCancelable(false)
      .create();

        return dialog;

  }

/**
 * Any filter change leaves delete mode and drops the current selection, since the positions belong
 * to the old list. The missed button maps to filter 1; any other button maps to 0.
 */
@Override
public void onCheckedChanged(RadioGroup group, int checkedId) {
    mMode = MODE_NORMAL;
    setEditMenuIcon();
    changeFilter(checkedId == R.id.filter_missed ? 1 : 0);
}

/**
 * Saves the filter in the UI engine, where onPageSelected and the clear-all dialog read it, then
 * reloads.
 */
private void changeFilter(int mode) {
    RADialerUIEngine uiEngine = RegisterService.getService().getUIEngine();
    uiEngine.setCurrentRecentFilterType(mode);
    startQuery();
}

/**
 * Deletes the call-log rows behind one list position. For a group header it deletes every child
 * row. A standalone or child row deletes just itself. A position of -1 is ignored.
 */
private void deleteCallHistoryLog(int pos) {
    if (pos != -1) {
        RegisterService mService = RegisterService.getService();
        if (mService != null) {
            ContentResolver cr = mService.getContentResolver();
            if (cr != null) {
                int size = 1;
                // A collapsed header is expanded first so its children get list positions. For
                // example, an expanded header at 4 with 3 children leads to deleting the rows at
                // 5, 6 and 7. Expanding shifts every later row down, which is why callers work
                // from the highest position to the lowest.
                if(mAdapter.isGroupHeader(pos)) {
                    if(!mAdapter.isExpanded(pos)) {
                        mAdapter.toggleGroup(pos);
                    }
                    size = mAdapter.getGroupSize(pos);
                    pos++;
                }
                // Each row is deleted by its _ID from getItemId. The adapter is not reloaded here,
                // so the positions stay valid for the whole loop.
                for(int i = 0; i < size; i++) {
                    long id = mAdapter.getItemId(pos);
                    cr.delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID + "=" + id, null);
                    pos++;
                }
            }
        }
    }
}

/**
 * @param recentItem should be Integer represent Position of current recent
 * calls item or RecentCallsListItemViews.
 * @param isSelected set select toggle status if different current.
 */
private void updateSelectionStatus(Object recentItem, boolean isSelected) {
    final RecentCallsListItemViews views;
    // An Integer is a list position. Only rows on screen have a view to update; for an off-screen
    // row this returns without doing anything, and bindView later draws the circle from
    // mDeleteCallPosList.
    if (recentItem instanceof Integer) {
        int first = mCallHistoryListView.getFirstVisiblePosition();
        View view = mCallHistoryListView.getChildAt((Integer)recentItem - first);
        if (view == null) {
            return;
        }
        views = (RecentCallsListItemViews) view.getTag();
    } else if (recentItem instanceof RecentCallsListItemViews) {
        views = (RecentCallsListItemViews) recentItem;
    } else {
        return;
    }
    // isSelected is kept in the holder so that onItemClick can flip it without reading the list.
    views.isSelected = isSelected;
    if (isSelected) {
        views.chooseView.setImageResource(R.drawable.circle_selected);
    } else {
        views.chooseView.setImageResource(R.drawable.circle_plus);
    }
}

/**
 * Toggles one position in the selection and keeps its group consistent. Checking or unchecking an
 * expanded header applies the same state to all of its children. Checking a child checks the
 * header once every sibling is checked. Unchecking a child unchecks the header.
 */
private void updateDeleteCallList(int pos) {
    boolean isCheck = false;
    int idx = mDeleteCallPosList.indexOf(pos);
    if (idx >= 0) {
        mDeleteCallPosList.remove(idx);
    } else {
        mDeleteCallPosList.add(pos);
    }

    // idx is -1 only when the position was just added, so isCheck means "this tap selected the
    // row".
    if (idx == -1 ) {
        isCheck = true;
    }
    // View type 1 is treated as a group header and 2 as a group child. Standalone rows need no
    // group handling.
    switch (mAdapter.getItemViewType(pos)) {
        case 1: { // group header
            if(mAdapter.isExpanded(pos)) {
                int mGroupSize = mAdapter.getGroupSize(pos);
                for (int i = pos + 1; i <= pos + mGroupSize; i++) {
                    if (mDeleteCallPosList.indexOf(i) == -1) {
                        if (isCheck) {
                            mDeleteCallPosList.add(i);
                            updateSelectionStatus(i, true);
                        }
                    } else {
                        if (!isCheck) {
                            // The cast makes this remove the element with that value. Without it,
                            // remove(int) would remove the entry at that index instead.
                            mDeleteCallPosList.remove((Integer) i);
                            updateSelectionStatus(i, false);
                        }
                    }
                }
            }
        } break;
        // pos now refers to the header. For example, with a header at 2 and children 3, 4 and 5,
        // checking 3 and 4 leaves 5 unchecked, so the header is not added; checking 5 afterwards
        // adds 2.
        case 2: { // group child
            pos = mAdapter.getGroupHeaderPosition(pos);
            if (isCheck) {
                int numberUncheck = 0;
                int mGroupSize = mAdapter.getGroupSize(pos);
                // The loop stops at the first unchecked child, so numberUncheck can only be 0 or
                // 1. It is used only as a flag.
                for (int i = pos + 1; i <= pos + mGroupSize; i++) {
                    if (mDeleteCallPosList.indexOf(i) == -1) {
                        numberUncheck++;
                        break;
                    }
                }
                if (numberUncheck == 0) {
                    mDeleteCallPosList.add(pos);
                    updateSelectionStatus(pos, true);
                }
            } else {
                mDeleteCallPosList.remove((Integer) pos);
                updateSelectionStatus(pos, false);
            }
        } break;
    }
}

/**
 * Deletes every selected row and then reloads. It returns at once if nothing is selected.
 */
private void deleteSelectedHistoryCall() {
    int size = mDeleteCallPosList.size();
    if (size == 0) {
        return;
    }
    int pos, j, pos1;
    int supSize = size - 1;
    // Selection-sorts the positions from high to low. For example, [3, 7, 5] becomes [7, 5, 3].
    // deleteCallHistoryLog may expand a group, which shifts the rows below it, so processing high
    // positions first keeps the lower ones valid.
    for(int i = 0; i < supSize; i++) {
        pos = mDeleteCallPosList.get(i);
        for (j = i + 1; j < size; j++) {
            pos1 = mDeleteCallPosList.get(j);
            if (pos < pos1) {
                mDeleteCallPosList.set(i, pos1);
                mDeleteCallPosList.set(j, pos);
                pos = mDeleteCallPosList.get(i);
            }
        }
    }

    for(int i = 0; i < size; i++) {
        pos = mDeleteCallPosList.get(i);
        deleteCallHistoryLog(pos);
    }
    // The list is reloaded once, after all deletes have run.
    startQuery();
}

    @Override
    public void onScreenSlidingCompleted() {
        //do nothing
    }

    /**
     * Rebinds the visible rows. The presence and login callbacks below use it so photos and status
     * icons pick up changes.
     */
    private void notifyDataSetChanged() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoginEvent(int state) {
        notifyDataSetChanged();
    }

    @Override
    public void onPeDataChangedListener(int params, Object objChanged) {
        notifyDataSetChanged();
    }

    @Override
    public void onPresenceStateChanged(int registerStatus) {
        notifyDataSetChanged();
    }

    @Override
    public void onPresenceStatePaused(boolean paused) {
        notifyDataSetChanged();
    }

    /**
     * Receives the recent-calls result set, which is also a Cursor, and gives it to the adapter.
     * This happens only if the fragment reference, the host activity and the list are all still
     * alive; otherwise the result set is closed here, because no adapter will take it.
     */
    @Override
    public void onSearchResults(SearchType searchType, SearchResultSet<?> resultSet, SearchError error) {
        final RecentScreen activity = mRecentScreen.get();
        if (activity != null && mContext != null && !mContext.isFinishing() && mCallHistoryListView != null) {
            RecentCallsAdapter callsAdapter = mAdapter;
            callsAdapter.setLoading(false);

            // changeCursor either replaces the data plainly, when resetCursor is set, or carries
            // selections and expanded groups over by row id.
            callsAdapter.changeCursor(resultSet);
            // A null result set counts as zero rows.
            mCountCall = resultSet != null ? resultSet.getCount() : 0;
            if (resultSet != null && resultSet.getCount() > 0) {
                mEmptyTextView.setText("");
            } else {
                mEmptyTextView.setText(mContext.getString(R.string.recentCalls_empty));
            }

            // If mScrollToTop active, scroll the list to the top
            if (activity.mScrollToTop) {
                if (mCallHistoryListView.getFirstVisiblePosition() > 5) {
                    mCallHistoryListView.setSelection(5);
                }
                mCallHistoryListView.smoothScrollToPosition(0);
                activity.mScrollToTop = false;
            }
        } else {
            // Closing here releases the data, since no adapter took ownership of it.
            if (resultSet != null) {
                resultSet.close();
            }
            Log.d(TAG, "onSearchResults() - Owning activity is either detached or finishing. Ignore search"
                    + " results");
        }
    }

    /**
     * One pending caller-id lookup: the number, plus the name, type and label the row showed when
     * it was bound. updateCallLog compares these with the lookup result to decide whether the call
     * log needs rewriting.
     */
    public static final class CallerInfoQuery {
        String number;
        int position;
        String name;
        int numberType;
        String numberLabel;
    }
    /**
     * Groups consecutive calls to the same number and binds each row. It also serves as the
     * Runnable of the caller-id thread and as a one-shot pre-draw listener that starts that thread
     * once the list first draws.
     */
    final class RecentCallsAdapter extends GroupingListAdapter
            implements Runnable, ViewTreeObserver.OnPreDrawListener {
        private static final int REDRAW = 1;
        private static final int START_THREAD = 2;
        private boolean mLoading = true;
        private Thread mCallerIdThread;
        /**
         * Two reusable buffers that addGroups swaps between, so grouping a long list allocates no
         * new strings per row.
         */
        private StringBuffer mBuffer1 = new StringBuffer();
        private StringBuffer mBuffer2 = new StringBuffer();
        private String mUnknownStr;
        private boolean mFirst;
        /**
         * volatile because the UI thread writes it in stop and start while the lookup thread reads
         * it on every loop.
         */
        private volatile boolean mDone;

        /**
         * Cache of lookup results keyed by the number as stored in the call log. ContactInfo.EMPTY
         * marks a number that is queued or was not found. All access synchronizes on the map
         * itself, because the UI thread and the lookup thread both use it.
         */
        HashMap<String, ContactInfo> mContactInfo = new HashMap<String, ContactInfo>();
        /**
         * FIFO of lookups. The list is also the monitor: enqueueRequest calls notifyAll on it, and
         * run waits on it.
         */
        private final LinkedList<CallerInfoQuery> mRequests = new LinkedList<CallerInfoQuery>();
        /**
         * Created on the thread that builds the adapter, so REDRAW and START_THREAD messages from
         * the lookup thread or the pre-draw hook are handled on that thread.
         */
        private Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case REDRAW:
                        notifyDataSetChanged();
                        break;
                    case START_THREAD:
                        startRequestProcessing();
                        break;
                }
            }
        };
        /**
         * Null means the listener still has to be registered. bindView registers it on the first
         * bind, and onPageSelected resets it so the thread gets restarted.
         */
        ViewTreeObserver.OnPreDrawListener mPreDrawListener = null;
        private String mIncomingTypeStr;
        private String mOutgoingTypeStr;
        private String mMissedTypeStr;
        private String mAnswerElseWhereTypeStr;
        /**
         * Labels for video call log entries.
         */
        private String mVideoIncomingTypeStr;
        private String mVideoOutgoingTypeStr;
        private String mVideoMissedTypeStr;

        /**
         * Drawables for the different call log types.
         */
        private Drawable mDrawableIncoming;
        private Drawable mDrawableOutgoing;
        private Drawable mDrawableMissed;
        private Drawable mDrawableIncomingVideo;
        private Drawable mDrawableOutgoingVideo;
        private Drawable mDrawableMissedVideo;

        /**
         * Loads every label and type icon once, so bindView does no resource lookups per row.
         */
        public RecentCallsAdapter() {
            super(RecentScreen.this.mContext);

            mUnknownStr = RecentScreen.this.mContext.getString(R.string.unknown);
            mIncomingTypeStr = RecentScreen.this.mContext.getString(R.string.call_log_show_incoming);
            mOutgoingTypeStr = RecentScreen.this.mContext.getString(R.string.call_log_show_outgoing);
            mMissedTypeStr = RecentScreen.this.mContext.getString(R.string.type_missed);
            mAnswerElseWhereTypeStr = RecentScreen.this.mContext.getString(R.string.CallStateReasonAnsweredElsewhere);
            mVideoIncomingTypeStr = RecentScreen.this.mContext.getString(R.string.call_log_show_video_incoming);
            mVideoOutgoingTypeStr = RecentScreen.this.mContext.getString(R.string.call_log_show_video_outgoing);
            mVideoMissedTypeStr = RecentScreen.this.mContext.getString(R.string.call_log_show_video_missed);

            mDrawableIncoming = RecentScreen.this.mContext.getResources().getDrawable(R.drawable.recents_incomingcall_icon);
            mDrawableOutgoing = RecentScreen.this.mContext.getResources().getDrawable(R.drawable.recents_outgoingcall_icon);
            mDrawableMissed = RecentScreen.this.mContext.getResources().getDrawable(R.drawable.recents_missedcall_icon);
            mDrawableIncomingVideo = RecentScreen.this.mContext.getResources().getDrawable(R.drawable.recents_video_incomingcall_icon);
            mDrawableOutgoingVideo = RecentScreen.this.mContext.getResources().getDrawable(R.drawable.recents_video_outgoingcall_icon);
            mDrawableMissedVideo = RecentScreen.this.mContext.getResources().getDrawable(R.drawable.recents_video_missedcall_icon);
        }

        /**
         * Starts the caller-id lookup thread shortly after the first draw.
         */
        public boolean onPreDraw() {
            // mFirst is set by bindView when it registers the listener. The thread start is
            // delayed by one second so the first layout is not slowed down. The method returns
            // true so the draw goes ahead.
            if (mFirst) {
                mHandler.sendEmptyMessageDelayed(START_THREAD, 1000);
                mFirst = false;
            }
            if (mCallHistoryListView != null) {
                mCallHistoryListView.getViewTreeObserver().removeOnPreDrawListener(this);
            }
            return true;
        }

        /**
         * Any change notification on the underlying data triggers a full new search.
         */
        @Override
        protected void onContentChanged() {
            startQuery();
        }

        void setLoading(boolean loading) {
            mLoading = loading;
        }

        /**
         * Reports the list as not empty during a load, so the empty state does not flash between
         * queries.
         */
        @Override
        public boolean isEmpty() {
            if (mLoading) {
                // We don't want the empty state to show when loading.
                return false;
            } else {
                return super.isEmpty();
            }
        }

        /**
         * Reads the cache without locking, unlike the other accesses to mContactInfo.
         */
        public ContactInfo getContactInfo(String number) {
            return mContactInfo.get(number);
        }

        /**
         * Starts a new thread unless one is still running; mDone is cleared first so the new loop runs. The thread
         * runs at minimum priority because lookups only refine names already on screen.
         */
        public void startRequestProcessing() {
            // A new thread is skipped only when the current one is alive and has not been told to
            // stop. After stopRequestProcessing, a new thread is always started.
            if (!mDone && mCallerIdThread != null && mCallerIdThread.isAlive()) {
                return;
            }
            mDone = false;
            mCallerIdThread = new Thread(this);
            mCallerIdThread.setPriority(Thread.MIN_PRIORITY);
            mCallerIdThread.start();
        }

        /**
         * The interrupt wakes the thread out of its timed wait, so it sees mDone without waiting
         * up to a second.
         */
        public void stopRequestProcessing() {
            mDone = true;
            if (mCallerIdThread != null) mCallerIdThread.interrupt();
        }

        /**
         * Locked because the lookup thread may be writing entries at the same moment.
         */
        public void clearCache() {
            synchronized (mContactInfo) {
                mContactInfo.clear();
            }
        }

        /*
         * Writes the looked-up contact name and label back to the call log when they differ.
         */
        private void updateCallLog(CallerInfoQuery info, ContactInfo ci) {
            // Writes back only when the name, label or type differs from what the row showed. The
            // name is written only if the lookup found a non-empty one; the label is always
            // written. Every call-log row with the same NUMBER gets the same values.
            if (!TextUtils.equals(info.name, ci.name) || !TextUtils.equals(info.numberLabel, ci.label)
                    || info.numberType != ci.type) {
                ContentValues values = new ContentValues(3);
                if (!TextUtils.isEmpty(ci.name)) {
                    values.put(CallLog.Calls.CACHED_NAME, ci.name);
                }
                values.put(CallLog.Calls.CACHED_NUMBER_LABEL, ci.label);

                /**
                 * Checks For Disk IO or Disk Full exception while trying to write to Database
                 */
                try {
                    // Storage exceptions are logged and the loop goes on, so one failed write does
                    // not stop the lookup thread.
                    RegisterService.getService().getContentResolver()
                            .update(CallLog.Calls.CONTENT_URI, values,
                                    CallLog.Calls.NUMBER + "=?", new String[] { info.number });
                } catch (SQLiteDiskIOException e) {
                    Log.w(TAG, "Exception while updating call info", e);
                } catch (SQLiteFullException e) {
                    Log.w(TAG, "Exception while updating call info", e);
                } catch (SQLiteDatabaseCorruptException e) {
                    Log.w(TAG, "Exception while updating call info", e);
                }

            }
        }

        /**
         * Runs on the UI thread from bindView. notifyAll wakes the lookup thread if it is waiting
         * on an empty queue.
         */
        private void enqueueRequest(String number, int position, String name, int numberType,
                String numberLabel) {
            CallerInfoQuery ciq = new CallerInfoQuery();
            ciq.number = number;
            ciq.position = position;
            ciq.name = name;
            ciq.numberType = numberType;
            ciq.numberLabel = numberLabel;
            synchronized (mRequests) {
                mRequests.add(ciq);
                mRequests.notifyAll();
            }
        }

        /**
         * Returns whether the rows should be redrawn. A cached real result needs no query and just
         * asks for a redraw. Otherwise the contacts PhoneLookup table is queried with the
         * URI-encoded number, and a match is cached, written to the call log, and also asks for a
         * redraw.
         */
        private boolean queryContactInfo(CallerInfoQuery ciq) {
            ContactInfo info;
            synchronized (mContactInfo) {
                info = mContactInfo.get(ciq.number);
            }
            boolean needNotify = false;
            // EMPTY is compared by identity. It means the lookup has not succeeded yet, so it must
            // not count as a cached answer.
            if (info != null && info != ContactInfo.EMPTY) {
                needNotify = true;
            } else {
                boolean infoUpdated = false;
                // Only the first matching contact is used. The column indexes must follow the
                // order of PHONES_PROJECTION.
                Cursor phonesCursor =
                    RegisterService.getService().getContentResolver().query(
                        Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(ciq.number)),
                        PHONES_PROJECTION, null, null, null);
                if (phonesCursor != null) {
                    if (phonesCursor.moveToFirst()) {
                        info = new ContactInfo();
                        info.personId = phonesCursor.getLong(PERSON_ID_COLUMN_INDEX);
                        info.name = phonesCursor.getString(NAME_COLUMN_INDEX);
                        info.type = phonesCursor.getInt(PHONE_TYPE_COLUMN_INDEX);
                        info.label = phonesCursor.getString(LABEL_COLUMN_INDEX);
                        info.number = phonesCursor.getString(MATCHED_NUMBER_COLUMN_INDEX);
                        infoUpdated = true;
                    }
                    phonesCursor.close();
                }
                // With no match, the cache keeps whatever placeholder it had and no redraw is
                // requested.
                if (infoUpdated) {
                    info.updated = true;
                    synchronized (mContactInfo) {
                        mContactInfo.put(ciq.number, info);
                    }
                    needNotify = true;
                }

                // info can still be the EMPTY placeholder here. updateCallLog then compares it
                // like any other result.
                if(info != null) {
                    updateCallLog(ciq, info);
                }
            }
            return needNotify;
        }

        /**
         * Lookup loop on the background thread. It takes one request at a time. When the queue
         * runs empty it sends a single REDRAW for everything resolved since the last one, then
         * waits up to one second for more work. It ends once mDone is set.
         */
        public void run() {
            boolean needNotify = false;
            while (!mDone) {
                CallerInfoQuery ciq = null;
                synchronized (mRequests) {
                    if (!mRequests.isEmpty()) {
                        ciq = mRequests.removeFirst();
                    } else {
                        // Holding back the redraw until the queue is empty means a screenful of
                        // lookups causes one refresh instead of one per number.
                        if (needNotify) {
                            needNotify = false;
                            mHandler.sendEmptyMessage(REDRAW);
                        }
                        try {
                            // The one-second timeout makes the loop re-check mDone even if no
                            // notifyAll or interrupt arrives.
                            mRequests.wait(1000);
                        } catch (InterruptedException ie) {
                            // Ignore and continue processing requests
                        }
                    }
                }
                // Requests with an empty or null number are dropped without querying.
                if (ciq != null && ciq.number != null && ciq.number.length() > 0) {
                    if (queryContactInfo(ciq)) {
                        needNotify = true;
                    }
                }
            }
        }

        /**
         * Groups consecutive rows whose numbers match by PhoneNumberUtils.compare. A run whose
         * first entry is a missed call is not grouped. For example, with numbers A, A, B, B, B
         * (none missed), rows 0 to 1 become one group and rows 2 to 4 another. With A missed, then
         * A and A outgoing, row 0 stays alone and rows 1 to 2 form a group.
         */
        @Override
        protected void addGroups(Cursor cursor) {
            int count = cursor.getCount();
            if (count == 0) {
                return;
            }

            // groupItemCount is the length of the current run of matching numbers. Runs of length
            // 1 are left as standalone rows.
            int groupItemCount = 1;
            RecentEntry entry;
            StringBuffer currentValue;
            StringBuffer value;
            StringBuffer tmp;
            int currentCallType;

            // avoid allocations by reusing these strings
            currentValue = mBuffer1;
            // currentValue holds the number the current run started with; value holds the row
            // being compared.
            value = mBuffer2;
            currentValue.setLength(0);
            RecentSearchResultSet rs = (RecentSearchResultSet) cursor;

            rs.moveToFirst();
            entry = rs.getObject();
            currentValue.append(entry.getCallLogNumber());
            currentCallType = entry.getCallType();

            for (int i = 1; i < count; i++) {
                rs.moveToNext();
                entry = rs.getObject();
                value.setLength(0);
                value.append(entry.getCallLogNumber());
                boolean equalPhoneNumber = equalPhoneNumbers(value, currentValue);
                // currentCallType is the type of the run's first entry, so only a missed call at
                // the start of a run stops the next matching row from joining it.
                if (equalPhoneNumber && currentCallType != CallLog.Calls.MISSED_TYPE) {
                    groupItemCount++;
                } else {
                    // The run ended at row i - 1, so it started at i - groupItemCount. The last
                    // argument is false only during the resetting changeCursor, because
                    // resetCursor is cleared right after super.changeCursor returns.
                    if (groupItemCount > 1) {
                        // Group 2 or more items as long as some are from non-blocked numbers
                        addGroup(i - groupItemCount, groupItemCount, !resetCursor);
                    }
                    groupItemCount = 1;
                    // Swap so that we don't have to copy
                    tmp = currentValue;
                    currentValue = value;
                    value = tmp;
                    // If a missed call is followed by the same number, the new run is given type
                    // 0. That lets later rows with this number join it instead of splitting off
                    // again.
                    currentCallType = (equalPhoneNumber && currentCallType == CallLog.Calls.MISSED_TYPE)?
                        0 : entry.getCallType();
                }
            }
            // We might not have gotten a chance to group all the items, handle them now
            if (groupItemCount > 1) {
                // Closes the final run, which has no following row to trigger the else branch. For
                // example, with count 5 and a run of 3, the group starts at 2.
                addGroup(count - groupItemCount, groupItemCount, !resetCursor);
            }
        }
        /**
         * Compares loosely via PhoneNumberUtils, so differently formatted forms of the same number
         * can end up in one group.
         */
        protected boolean equalPhoneNumbers(StringBuffer value, StringBuffer currentValue) {
            return PhoneNumberUtils.compare(value.toString(), currentValue.toString());
        }

        /**
         * All three row kinds use the same layout, chosen by configMgr.isServerCosmo. Only the
         * non-Cosmo layout gets a photo holder in findAndCacheViews.
         */
        @Override
        protected View newStandAloneView(Context context, ViewGroup parent) {
            LayoutInflater inflater = 
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view;
            if(!configMgr.isServerCosmo()) {
                view = inflater.inflate(R.layout.recent_list_item, parent, false);
            }else {
                view = inflater.inflate(R.layout.new_recent_list_item, parent, false);
            }
            findAndCacheViews(view);
            return view;
        }

        /**
         * Standalone rows hide the indicator view that group rows use.
         */
        @Override
        protected void bindStandAloneView(View view, Context context, Cursor cursor, int position) {
            bindView(context, view, cursor, position);
            final RecentCallsListItemViews views = (RecentCallsListItemViews) view.getTag();
            views.indicator.setVisibility(View.INVISIBLE);
        }

        @Override
        protected View newChildView(Context context, ViewGroup parent) {
            LayoutInflater inflater = 
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view;
            if(!configMgr.isServerCosmo()) {
                view = inflater.inflate(R.layout.recent_list_item, parent, false);
            }else {
                view = inflater.inflate(R.layout.new_recent_list_item, parent, false);
            }
            // Child rows get a secondary background so they stand out from their header.
            view.setBackgroundResource(R.drawable.list_item_background_secondary);
            findAndCacheViews(view);
            return view;
        }

        @Override
        protected void bindChildView(View view, Context context, Cursor cursor, int position) {
            bindView(context, view, cursor, position);
        }

        @Override
        protected View newGroupView(Context context, ViewGroup parent) {
            LayoutInflater inflater = 
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view;
            if(!configMgr.isServerCosmo()) {
                view = inflater.inflate(R.layout.recent_list_item, parent, false);
            }else {
                view = inflater.inflate(R.layout.new_recent_list_item, parent, false);
            }
            findAndCacheViews(view);
            return view;
        }

        /**
         * A header binds like its first call, adds the member count (for example "(3)"), and hides
         * the date, type and number line while expanded, matching onItemClick.
         */
        @Override
        protected void bindGroupView(View view, Context context, Cursor cursor, int groupSize,
                boolean expanded, int position) {
            RecentCallsListItemViews views = (RecentCallsListItemViews) view.getTag();
            views.groupSize.setText("(" + groupSize + ")");
            bindView(context, view, cursor, position);
            view.setBackgroundResource(R.color.color_group_recent);
            if (mAdapter.isExpanded(position)) {
                views.dateView.setVisibility(View.INVISIBLE);
                views.callTypeView.setVisibility(View.INVISIBLE);
                views.callNumberView.setVisibility(View.INVISIBLE);
            } else {
                views.dateView.setVisibility(View.VISIBLE);
                views.callTypeView.setVisibility(View.VISIBLE);
                views.callNumberView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Builds the view holder once per inflated row and stores it in the view's tag. bindView,
         * onItemClick and updateSelectionStatus all read it from there.
         */
        private void findAndCacheViews(View view) {
            // Get the views to bind to
            RecentCallsListItemViews views = new RecentCallsListItemViews();
            views.chooseView = (ImageView) view.findViewById(R.id.choose_recent_icon);
            views.nameView = (TextView) view.findViewById(R.id.call_name);
            // Setting the name and number views as selected lets marquee scrolling run on long
            // text, if the layout turns it on.
            views.nameView.setSelected(true);
            views.callTypeView = (ImageView) view.findViewById(R.id.img_call_type);
            views.dateView = (TextView) view.findViewById(R.id.date);
            views.callNumberView = (TextView) view.findViewById(R.id.call_number);
            views.callNumberView.setSelected(true);
            views.callNumberView.setTextColor(views.callNumberView.getTextColors().getDefaultColor());
            // The photo views exist only in the non-Cosmo layout. bindView binds photos only in
            // that case, so photoHolder stays null otherwise.
            if(!configMgr.isServerCosmo()) {
                views.photoHolder = new PhotoHolder();
                views.photoHolder.imgStatus = (ImageView) view.findViewById(R.id.img_status);
                views.photoHolder.imgLocation = (ImageView) view.findViewById(R.id.img_location);
                views.photoHolder.qcbContactPhoto = (ImageView) view.findViewById(R.id.contact_photo);

            }
            views.indicator = view.findViewById(R.id.indicator);
            views.infoView = view.findViewById(R.id.info_icon);
            // The info icon's tag holds the row position, set in bindView. The row's call-log id
            // is passed as "contactId", cast to int, together with the cached name, to open the
            // detail screen.
            views.infoView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    int position = Integer.parseInt(view.getTag().toString());
                    long id = RecentScreen.this.mAdapter.getItemId(position);
                    String name = 
                            RecentScreen.this.mAdapter.getContactNameByPosition(position);
                    Bundle bundle = new Bundle();
                    bundle.putInt("contactId", (int)id);
                    bundle.putString("contactName", name);
                    bundle.putString("contactPhoneNumber", null);
                    startDetailRecent(bundle, DetailContactScreen.TYPE_DETAIL_RECENT);
                }
            });
            views.groupSize = (TextView) view.findViewById(R.id.group_size);
            view.setTag(views);
        }

        /**
         * Fills one row from the entry at the cursor's current position. It sets delete-mode
         * state, resolves the display name (contact lookup, then cached name, then a special label
         * or the raw number), sets the relative date, and builds the type line. It also queues
         * caller-id lookups and registers the pre-draw hook.
         */
        public void bindView(Context context, View view, Cursor cursor, int position) {
            final RecentCallsListItemViews views = (RecentCallsListItemViews) view.getTag();
            // The selection circle is drawn from mDeleteCallPosList, so recycled views show the
            // right state for their new position.
            if (mMode == MODE_DELETE) {
                views.chooseView.setVisibility(View.VISIBLE);
                updateSelectionStatus(views, mDeleteCallPosList.contains(position));
            } else {
                views.chooseView.setVisibility(View.GONE);
            }

            String nameStr = null;
            int typeInt = CallLog.Calls.MISSED_TYPE;
            int extraTypeInt = 0;
            String labelStr = null;
            String numberStr = null;
            RecentSearchResultSet rs = (RecentSearchResultSet) cursor;
            RecentEntry entry = rs.getObject();
            numberStr = entry.getCallLogNumber();
            nameStr = entry.getCachedName();
            typeInt = entry.getCallType();
            extraTypeInt = entry.getExtraType();
            labelStr = entry.getCachedNumberLabel();
            String number = numberStr;
            views.callType = typeInt;
            views.extraType = extraTypeInt;
            views.infoView.setTag(position);

            ContactInfo info;
            synchronized (mContactInfo) {
                info = mContactInfo.get(number);
            }
            // A number seen for the first time gets the EMPTY placeholder at once. Later binds of
            // that number are then not queued again while the lookup is pending.
            if (info == null) {
                info = ContactInfo.EMPTY;
                if (number != null) {
                    synchronized (mContactInfo) {
                        mContactInfo.put(number, info);
                    }
                    enqueueRequest(number, cursor.getPosition(), nameStr, typeInt, labelStr);
                }
            } else {
                // A cached result that disagrees with the entry is copied into the entry and
                // queued once more. That queued request only asks for a redraw, because the cache
                // already holds the answer.
                if (info != ContactInfo.EMPTY) { // Has been queried
                    if (!TextUtils.equals(info.name, nameStr) || !info.updated
                            || (info.label != null && !TextUtils.equals(info.label, labelStr))) {
                        entry.setCachedName(info.name);
                        entry.setCachedNumberLabel(info.label);

                        nameStr = entry.getCachedName();
                        labelStr = entry.getCachedNumberLabel();
                        enqueueRequest(number, cursor.getPosition(), nameStr, typeInt, labelStr);
                    }
                }
            }

            // The looked-up contact name wins. The call log's cached name is used only when the
            // lookup has none; EMPTY has a null name.
            String name = info.name;
            if (TextUtils.isEmpty(name) && !TextUtils.isEmpty(nameStr)) {
                name = nameStr;
            }

            views.infoView.setVisibility(View.VISIBLE);
            // Set the text lines and call icon.
            // Assumes the call back feature is performed by
            // tapping anywhere on the row.
            if (TextUtils.isEmpty(name) == false) {
                // Case 1: Normal entry with a corresponding name is available
                views.nameView.setText(name);
            } else if (number != null && !number.equals(CallerInfo.UNKNOWN_NUMBER)) {
                // Case 2: Normal entry but no corresponding name is available.
                if (number.equals(ANONYMOUS)) {
                    // The "anonymous" number is shown as the unknown string, and the info icon
                    // stays available.
                    views.nameView.setText(mUnknownStr);
                    views.infoView.setVisibility(View.VISIBLE);
                } else {
                    // Just show the number (display name = number)
                    if (number.equals(CallerInfo.PRIVATE_NUMBER)) {
                        // Private numbers are shown with the private label and hide the info icon.
                        // Payphone and voicemail numbers are replaced by their labels. Voicemail
                        // matches compare only the network portion of the number.
                        number = RecentScreen.this.mContext.getString(R.string.private_num);
                        views.infoView.setVisibility(View.INVISIBLE);
                    } else if (number.equals(CallerInfo.PAYPHONE_NUMBER)) {
                        number = RecentScreen.this.mContext.getString(R.string.payphone);
                    } else if (PhoneNumberUtils.extractNetworkPortion(number)
                            .equals(mVoiceMailNumber)) {
                        number = RecentScreen.this.mContext.getString(R.string.voicemail);
                    } else if (PhoneNumberUtils.extractNetworkPortion(number)
                            .equals(mEnterpriseVoiceMailNumber)) {
                        // Enterprise Voice Mail
                        number = RecentScreen.this.mContext.getString(R.string.enterprise_voicemail);
                    }
                    views.nameView.setText(number);
                }

            } else {
                // Case 3: We have not been able to determine the
                // callerId/Name.
                nameStr = mUnknownStr;
                views.nameView.setText(mUnknownStr);
                views.infoView.setVisibility(View.INVISIBLE);
            }

            // The photo is looked up by the text shown as the name, so a row showing a raw number
            // or a label finds a contact only if a contact has that text as its name.
            String tmpName = views.nameView.getText().toString();
            ContactItem contactItem = mContactManager.findContactByName(tmpName);
            if(!configMgr.isServerCosmo()) {
                mContactPhotoManager.bindPhoto(views.photoHolder, contactItem);
            }
            // Relative time at minute resolution with abbreviated units, measured against the
            // current clock.
            long dateInt = entry.getDate();
            int flags = DateUtils.FORMAT_ABBREV_RELATIVE;
            CharSequence dateString = DateUtils.getRelativeTimeSpanString(
                                          dateInt, System.currentTimeMillis(),
                                         DateUtils.MINUTE_IN_MILLIS, flags);
            views.dateView.setText(dateString);

            // The number is blanked when the name line already shows it, so it is not shown twice.
            numberStr = entry.getCallLogNumber();
            if ( numberStr == null || numberStr.equals(tmpName)) {
                numberStr = "";
            }

            // A dialable number gets a line made of a type label and the number. Hidden or unknown
            // numbers get only the type label, in the else branch.
            if (numberStr .length() != 0 && !numberStr .equals(CallerInfo.UNKNOWN_NUMBER)
                        && !numberStr .equals(CallerInfo.PRIVATE_NUMBER)

                        && !numberStr .equals(CallerInfo.PAYPHONE_NUMBER)) {

                CharSequence recentCallsDescription = "";
                String callTypeStr = "";

                // extraType chooses the icon and, for video or answered-elsewhere calls, a label.
                // Plain audio calls keep an empty label, so their line is a space followed by the
                // number.
                switch (typeInt) {
                    case CallLog.Calls.INCOMING_TYPE:
                        switch (extraTypeInt) {
                            case 100:
                                callTypeStr = mAnswerElseWhereTypeStr;
                                views.callTypeView.setBackgroundDrawable(mDrawableIncoming);
                                break;
                            case 101:
                                callTypeStr = mAnswerElseWhereTypeStr;
                                views.callTypeView.setBackgroundDrawable(mDrawableIncomingVideo);
                                break;
                            case 102:
                                callTypeStr = mVideoIncomingTypeStr;
                                views.callTypeView.setBackgroundDrawable(mDrawableIncomingVideo);
                                break;
                            default:
                                views.callTypeView.setBackgroundDrawable(mDrawableIncoming); break;
                        }
                        break;
                    case CallLog.Calls.OUTGOING_TYPE:
                        switch (extraTypeInt) {
                           case 103:
                               callTypeStr = mVideoOutgoingTypeStr;
                               views.callTypeView.setBackgroundDrawable(mDrawableOutgoingVideo);
                               break;
                            default:
                                views.callTypeView.setBackgroundDrawable(mDrawableOutgoing); break;
                        }
                        break;
                    case CallLog.Calls.MISSED_TYPE:
                        switch (extraTypeInt) {
                            case 104:
                                callTypeStr = mVideoMissedTypeStr;
                                views.callTypeView.setBackgroundDrawable(mDrawableMissedVideo);
                                break;
                            default:
                                views.callTypeView.setBackgroundDrawable(mDrawableMissed); break;
                        }
                        break;
                }

                // For example, a video outgoing call (extra 103) to 555 gives the outgoing-video
                // label, a space, then 555.
                recentCallsDescription = callTypeStr + " " + numberStr;

                views.callNumberView.setText(recentCallsDescription);
            } else {
                // The Caller Number is unknown or hidden so we cannot dial this number
                // String to display
                String typeNumberStr = mUnknownStr;
                // With no number to show, this line always has a label: the specific one for
                // special extra types, otherwise the plain incoming, outgoing or missed label.
                // Unknown call types keep the unknown string.
                switch(typeInt) {
                    case CallLog.Calls.INCOMING_TYPE:
                        switch (extraTypeInt) {
                            case 100:
                                typeNumberStr 
                                               = mAnswerElseWhereTypeStr;
                                views.callTypeView.setBackgroundDrawable(mDrawableIncoming);
                                break;
                            case 101:
                                typeNumberStr
                                                 = mAnswerElseWhereTypeStr;
                                views.callTypeView.setBackgroundDrawable(mDrawableIncomingVideo);
                                break;
                            case 102:
                                typeNumberStr = mVideoIncomingTypeStr;
                                views.callTypeView.setBackgroundDrawable(mDrawableIncomingVideo);
                                break;
                            default:
                                typeNumberStr = mIncomingTypeStr;
                                views.callTypeView.setBackgroundDrawable(mDrawableIncoming);
                                break;
                        }
                        break;
                    case CallLog.Calls.OUTGOING_TYPE:
                        switch (extraTypeInt) {
                           case 103:
                               typeNumberStr = mVideoOutgoingTypeStr;
                               views.callTypeView.setBackgroundDrawable(mDrawableOutgoingVideo);
                               break;
                            default:
                                typeNumberStr = mOutgoingTypeStr;
                                views.callTypeView.setBackgroundDrawable(mDrawableOutgoing);
                                break;
                        }
                        break;
                    case CallLog.Calls.MISSED_TYPE:
                        switch (extraTypeInt) {
                            case 104:
                                typeNumberStr = mVideoMissedTypeStr;
                                views.callTypeView.setBackgroundDrawable(mDrawableMissedVideo);
                                break;
                            default:
                                typeNumberStr = mMissedTypeStr;
                                views.callTypeView.setBackgroundDrawable(mDrawableMissed);
                                break;
                        }
                        break;
                }
                views.callNumberView.setText(typeNumberStr);
            }
            // Listen for the first draw
            if (mPreDrawListener == null) {
                // The first bind after a reset registers the adapter as a pre-draw listener and
                // arms mFirst. onPreDraw then schedules the lookup thread.
                mFirst = true;
                mPreDrawListener = this;
                view.getViewTreeObserver().addOnPreDrawListener(this);
            }
        }

        /**
         * Returns the call log's cached name for the row, not the looked-up contact name. It can
         * be null.
         */
        public String getContactNameByPosition(int position) {
            RecentSearchResultSet resultSet = (RecentSearchResultSet) getItem(position);
            RecentEntry enty = resultSet.getObject();
            return enty.getCachedName();
        }
        /**
         * Replaces the data. Outside a reset, delete-mode selections and expanded groups are saved
         * by row id beforehand, because positions change when rows are added or removed, and they
         * are mapped back to the new positions afterwards.
         */
        @Override
        public void changeCursor(Cursor cursor) {
            if (resetCursor) {
                super.changeCursor(cursor);
                resetCursor = false;
            } else {
                // checkedIds collects the ids of selected rows, and expandedHeaderIds the ids of
                // expanded headers.
                ArrayList<Long> checkedIds = new ArrayList<Long>();
                ArrayList<Long> expandedHeaderIds = new ArrayList<Long>();
                int count = getCount();
                for (int i = 0; i < count; i++) {
                    long recentId = getItemId(i);
                    boolean isChecked = mDeleteCallPosList.contains(i);
                    if (isGroupHeader(i)) {
                        if (isExpanded(i)) {
                                expandedHeaderIds.add(recentId);
                                if (isChecked) {
                                    checkedIds.add(recentId);
                                }
                        } else if (isChecked) {
                                // A selected collapsed header means its whole group is selected.
                                // The group is toggled open just long enough to read its
                                // children's ids, then toggled back.
                                checkedIds.add(recentId);
                                int groupSize = getGroupSize(i);
                                toggleGroup(i);
                                for (int j = i + 1; j <= i + groupSize; j++) {
                                    checkedIds.add(getItemId(j));
                                }
                                toggleGroup(i);
                        }
                    } else if (isChecked) {
                        checkedIds.add(recentId);
                    }
                }
                // The old positions are useless once the new cursor is in place.
                mDeleteCallPosList.clear();
                super.changeCursor(cursor);
                // Walks the new rows. An unselected group whose children are neither selected nor
                // expanded is toggled back, and count is lowered by the group size to match the
                // rows the toggle hides.
                count = getCount();
                for (int i = 0; i < count; i++) {
                    long recentId = getItemId(i);
                    if (isGroupHeader(i)) {
                        // A header that was selected while collapsed is selected again as a whole.
                        if (!expandedHeaderIds.contains(recentId) && checkedIds.contains(recentId)) {
                                mDeleteCallPosList.add(i);
                                toggleGroup(i);
                                count -= getGroupSize(i);
                        } else {
                            // For every other group the children are checked one by one. A group
                            // stays open if any child is selected or was an expanded header.
                            boolean isChildExpand = false;
                            int numberChildIsCheck = 0;
                            int groupSize = getGroupSize(i);
                            for (int j = i + 1; j <= i + groupSize; j++) {
                                long childId = getItemId(j);
                                if (checkedIds.contains(childId)) {
                                    mDeleteCallPosList.add(j);
                                    isChildExpand = true;
                                    numberChildIsCheck++;
                                }
                                if (expandedHeaderIds.contains(childId)) {
                                    isChildExpand = true;
                                }
                            }
                            // If every child is still selected, the header is selected too, as in
                            // updateDeleteCallList.
                            if (numberChildIsCheck == groupSize) {
                                if (!mDeleteCallPosList.contains(i)) {
                                    mDeleteCallPosList.add(i);
                                }
                            }
                            if (!isChildExpand) {
                                toggleGroup(i);
                                count -= groupSize;
                            } else {
                                // An open group's children were handled above, so the walk skips
                                // past them.
                                i += groupSize;
                            }
                        }
                    } else if (checkedIds.contains(recentId)) {
                        mDeleteCallPosList.add(i);
                    }
                }
                // Redraws the rows so the selection circles match the rebuilt list.
                notifyDataSetChanged();
            }
        }
    }

    /**
     * View holder kept in each row's tag. callType and extraType remember the bound entry's types
     * so a tap can choose audio or video; isSelected mirrors the selection circle.
     */
    public static final class RecentCallsListItemViews {
        ImageView chooseView;
        PhotoHolder photoHolder;
        TextView nameView;
        ImageView callTypeView;
        TextView dateView;
        TextView callNumberView;
        int callType;
        int extraType;
        View indicator;
        View infoView;
        TextView groupSize;
        boolean isSelected;
    }

    /**
     * Special call-log number values that bindView shows as labels instead of digits.
     */
    public static final class CallerInfo {
        public static final String UNKNOWN_NUMBER = "-1";
        public static final String PRIVATE_NUMBER = "-2";
        public static final String PAYPHONE_NUMBER = "-3";
    }

    /**
     * Result of one contact lookup. EMPTY is a single shared instance compared by identity,
     * meaning pending or not found. updated is set only on results that came from an actual
     * lookup.
     */
    final static class ContactInfo {
        public long personId;
        public String name;
        public int type;
        public String label;
        public String number;
        public boolean updated;

        /**
         * Never filled with lookup data, so its name and label stay null and any row bound from it
         * falls back to the call log's cached name.
         */
        public static ContactInfo EMPTY = new ContactInfo();

        public ContactInfo() {
            personId = 0;
            updated = false;
        }
    }

    /**
     * The projection to use when querying the phone lookup table
     */
    static final String[] PHONES_PROJECTION = new String[] {
        PhoneLookup._ID, // 0
        PhoneLookup.DISPLAY_NAME, // 1
        PhoneLookup.TYPE, // 2
        PhoneLookup.LABEL, // 3
        PhoneLookup.NUMBER, // 4
    };

    /**
     * Column indexes in PHONES_PROJECTION
     */
    static final int PERSON_ID_COLUMN_INDEX = 0;
    static final int NAME_COLUMN_INDEX = 1;
    static final int PHONE_TYPE_COLUMN_INDEX = 2;
    static final int LABEL_COLUMN_INDEX = 3;
    /**
     * The index constants must match the column order of PHONES_PROJECTION; queryContactInfo reads
     * the lookup cursor through them.
     */
    static final int MATCHED_NUMBER_COLUMN_INDEX = 4;

    /**
     * Adds the detail type to the bundle and opens a DetailContactScreen built from it.
     */
    public void startDetailRecent(Bundle data, int typeDetail) {
        data.putInt("typeDetail", typeDetail);
        DetailContactScreen cScreen = DetailContactScreen.initializeDetailContactScreen(data, -1, mContext);
        mContext.switchContentView(cScreen, "DetailContact", true, true, false);
    }
}
