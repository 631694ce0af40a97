/*
 * Shows recent-call search results as a grouped list and fills in caller names in the background.
 * A search is started through GlobalSearchManager with the current search string. addGroups folds
 * adjacent rows for the same number into groups, and bindView draws each row from the contact
 * cache, queueing a lookup when a number is unknown or out of date. A low-priority worker thread,
 * started a second after the first pre-draw, drains that queue and resolves numbers through the
 * contacts PhoneLookup filter. It then writes changed names and labels back to the call log and
 * posts a redraw to the handler. mContactInfo and mRequests are shared by the UI thread and the
 * worker, and each is locked on its own monitor.
 */
package com.belneza.RADialer.search.adapter;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.belneza.RADialer.GroupingListAdapter;
import com.belneza.RADialer.PhotoHolder;
import com.belneza.RADialer.R;
import com.belneza.RADialer.RADialer;
import com.belneza.RADialer.RegisterService;
import com.belneza.RADialer.contact.ContactItem;
import com.belneza.RADialer.contact.ContactManager;
import com.belneza.RADialer.contact.ContactPhotoManager;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;
import com.belneza.RADialer.search.GlobalSearchManager;
import com.belneza.RADialer.search.GlobalSearchManager.SearchObserver;
import com.belneza.RADialer.search.SearchableService.SearchType;
import com.belneza.RADialer.search.service.RecentSearchManager;
import com.belneza.RADialer.search.service.RecentSearchManager.RecentEntry;
import com.belneza.RADialer.search.service.RecentSearchManager.RecentSearchResultSet;
import com.belneza.RADialer.ui.mainscreen.DetailContactScreen;
import com.belneza.RADialer.ui.menuscreen.SettingAndGlobalSearchContent;
import com.belneza.RADialer.ui.slidingmenu.framework.SlidingBaseActivity;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * The adapter is also the worker thread's body (run) and the pre-draw listener that starts that
 * thread, so one instance owns the cache, the request queue and the thread.
 */
public class RecentSearchAdapter extends GroupingListAdapter
    implements Runnable, ViewTreeObserver.OnPreDrawListener{
    /**
     * A number with this exact value is shown as the unknown string, but unlike the other special
     * values it keeps the info icon visible.
     */
    private final String ANONYMOUS = "anonymous";
    private String TAG = "RecentSearchAdapter";
    
    /**
     * Query text used by the next search; set it before onContentChanged triggers startQuery.
     */
    String mSearchString;
    private Activity mActivity;

    /**
     * Holder stored as each row view's tag by findAndCacheViews so later binds skip findViewById;
     * photoHolder is filled only in the non-Cosmo layout.
     */
    class RecentCallsListItemViews {
        TextView nameView;
        ImageView callTypeView;
        TextView callNumberView;
        TextView dateView;
        TextView groupSize;
        View infoView;
        ImageView chooseView;
        boolean isSelected;
        PhotoHolder photoHolder;
        int callType;
        int extraType;
    }

    /**
     * Pending lookups, appended by enqueueRequest on the UI thread and taken from the front by
     * run; the list is also the monitor used for wait and notifyAll.
     */
    private final LinkedList<CallerInfoQuery> mRequests;
    /**
     * Volatile so the worker loop sees the write from stopRequestProcessing without holding a
     * lock.
     */
    private volatile boolean mDone;
    /**
     * Starts true so the list does not show its empty state before the first search result
     * arrives.
     */
    private boolean mLoading = true;
    private Thread mCallerIdThread;
    private SearchObserver mSearchObserver;
    private ContactPhotoManager mContactPhotoManager;

    /**
     * Result of a contact lookup for one number; updated is set only after PhoneLookup has found a
     * match.
     */
    static class ContactInfo {
        public String name;
        public String label;
        public boolean updated = false;
        public long personId = 0;
        public String number;
        public int type;
        public static ContactInfo EMPTY= new ContactInfo();
    }

    /**
     * Cache keyed by the raw call-log number and shared with the worker thread, so every access
     * locks on the map itself.
     */
    private HashMap<String, ContactInfo> mContactInfo;
    private String mUnknownStr;
    private ContactManager mContactManager;
    /**
     * Shared sentinel put in the cache while a lookup is queued; code compares it by identity, and
     * its null name lets bindView fall back to the row's cached name.
     */
    private ContactInfo mEmptyContactphoto;

    /**
     * Special values that can stand in the call-log number column; bindView replaces them with
     * readable strings.
     */
    class CallerInfo {
        public static final String UNKNOWN_NUMBER = "-1";
        public static final String PRIVATE_NUMBER = "-2";
        public static final String PAYPHONE_NUMBER = "-3";
    }

    /**
     * Columns read from the PhoneLookup filter; the index constants below must keep this order.
     */
    final String[] PHONES_PROJECTION = new String[] {
        "_id", //0
        "display_name", //1
        "type", //2
        "label", //3
        "number", //4
    };

    private final int PERSON_ID_COLUMN_INDEX = 0;
    private final int NAME_COLUMN_INDEX = 1;
    private final int PHONE_TYPE_COLUMN_INDEX = 2;
    private final int LABEL_COLUMN_INDEX = 3;
    private final int MATCHED_NUMBER_COLUMN_INDEX = 4;
    
    /**
     * Message codes handled by mHandler: REDRAW refreshes the list, START_THREAD launches the
     * lookup worker.
     */
    private final static int REDRAW = 1;
    private final static int START_THREAD = 2;

    private StringBuffer mBuffer1 = new StringBuffer();
    private StringBuffer mBuffer2 = new StringBuffer();

    /**
     * Set by the first bindView and cleared by the first onPreDraw after it, so the worker start
     * is posted only once per registration.
     */
    private boolean mFirst;
    ViewTreeObserver.OnPreDrawListener mPreDrawListener;

    /**
     * Created without a looper argument, so it handles messages on the thread that built the
     * adapter; this lets the worker request notifyDataSetChanged on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override public void handleMessage(Message msg) {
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
     * One queued lookup; name, numberType and numberLabel are the values already stored in the row
     * and are compared with the lookup result before anything is written back.
     */
    static class CallerInfoQuery {
        String number;
        int position;
        String name;
        int numberType;
        String numberLabel;
    }

    private String mIncomingTypeStr;
    private String mOutgoingTypeStr;
    private String mMissedTypeStr;
    private String mAnswerElseWhereTypeStr;
    private String mVideoIncomingTypeStr;
    private String mVideoOutgoingTypeStr;
    private String mVideoMissedTypeStr;
    /**
     * Carrier voicemail number and configured enterprise voicemail number; bindView compares each
     * row's network portion against them to show a voicemail label.
     */
    String mVoiceMailNumber;
    String mEnterpriseVoiceMailNumber;
    private Drawable mDrawableIncoming;
    private Drawable mDrawableOutgoing;
    private Drawable mDrawableMissed;
    private Drawable mDrawableIncomingVideo;
    private Drawable mDrawableOutgoingVideo;
    private Drawable mDrawableMissedVideo;

    /**
     * Loads every display string, icon and voicemail number once here so bindView only reads
     * fields. contactPhotoManager is used only with the non-Cosmo layout.
     */
    public RecentSearchAdapter(Activity activity, ContactPhotoManager contactPhotoManager, SearchObserver searchObserver) {
        super(activity);
        mUnknownStr = activity.getString(R.string.unknown);
        // Used by bindView to find a contact by the displayed text for the row photo.
        mContactManager = RegisterService.getService().getContactManager();
        mEmptyContactphoto = new ContactInfo();
        mActivity = activity;
        mSearchObserver = searchObserver;
        mContactPhotoManager = contactPhotoManager;
        mContactInfo = new HashMap<String, ContactInfo>();
        mRequests = new LinkedList<CallerInfoQuery>();
        mPreDrawListener = null;

        mIncomingTypeStr = activity.getString(R.string.call_log_show_incoming);
        mOutgoingTypeStr = activity.getString(R.string.call_log_show_outgoing);
        mMissedTypeStr = activity.getString(R.string.type_missed);
        mAnswerElseWhereTypeStr = activity.getString(R.string.CallStateReasonAnsweredElsewhere);
        
        mVideoIncomingTypeStr = activity.getString(R.string.call_log_show_video_incoming);
        mVideoOutgoingTypeStr = activity.getString(R.string.call_log_show_video_outgoing);
        mVideoMissedTypeStr = activity.getString(R.string.call_log_show_video_missed);
        mVoiceMailNumber = ((TelephonyManager)
                activity.getSystemService(Context.TELEPHONY_SERVICE)).getVoiceMailNumber();
        mEnterpriseVoiceMailNumber = configMgr.getStringValue(
                                        configMgr.RAConfigGroupCallControl,
                                        configParams.RA_S_CC_LINE1_EVM_NUMBER);
        Resources res = activity.getResources();

        mDrawableIncoming = res.getDrawable(R.drawable.recents_incomingcall_icon);
        mDrawableOutgoing = res.getDrawable(R.drawable.recents_outgoingcall_icon);
        mDrawableMissed = res.getDrawable(R.drawable.recents_missedcall_icon);
        mDrawableIncomingVideo = res.getDrawable(R.drawable.recents_video_incomingcall_icon);
        mDrawableOutgoingVideo = res.getDrawable(R.drawable.recents_video_outgoingcall_icon);
        mDrawableMissedVideo = res.getDrawable(R.drawable.recents_video_missedcall_icon);
    }
    
    /**
     * Runs before each draw of the tree it was added to; only the first call after registration
     * posts START_THREAD delayed by 1000 ms, and returning true lets the draw go ahead.
     */
    @Override
    public boolean onPreDraw() {
        if (mFirst) {
            mHandler.sendEmptyMessageDelayed(START_THREAD, 1000);
            mFirst = false;
        }
        return true;
    }

    public void setSearchString(String searchQuery) {
        mSearchString = searchQuery;
    }

    public String getSearchString() {
        return mSearchString;
    }

    public SearchObserver getSearchObserver() {
        return mSearchObserver;
    }

    /**
     * Any content change reruns the search with the current mSearchString.
     */
    @Override
    public void onContentChanged() {
        startQuery();
    }

    void setLoading(boolean loading) {
        mLoading = loading;
    }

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
     * Returns null for numbers never bound, and the sentinel for numbers whose lookup is still
     * queued or found nothing.
     */
    public ContactInfo getContactInfo(String number) {
        synchronized (mContactInfo) {
            return mContactInfo.get(number);
        }
    }

    /**
     * Creates and starts a new minimum-priority thread running this adapter's run; mDone is reset
     * first so the new loop does not exit at once.
     */
    public void startRequestProcessing() {
        mDone = false;
        mCallerIdThread = new Thread(this);
        mCallerIdThread.setPriority(Thread.MIN_PRIORITY);
        mCallerIdThread.start();
    }

    /**
     * Sets the stop flag and interrupts the worker so a pending wait returns; the loop then ends
     * at its next check of mDone.
     */
    public void stopRequestProcessing() {
        mDone = true;
        if (mCallerIdThread != null) mCallerIdThread.interrupt();
    }

    /**
     * Empties the name cache, so later binds find no entry and queue fresh lookups.
     */
    public void clearCache() {
        synchronized (mContactInfo) {
            mContactInfo.clear();
        }
    }

    /**
     * Writes a looked-up name and label back to every call-log row with the same number, from the
     * worker thread. Example: row name "Ann", lookup name "Ann", same label and type, so it
     * returns without a write.
     */
    private void updateCallLog(CallerInfoQuery ciq, ContactInfo ci) {
        // Only write when something differs; this avoids an unnecessary db write.
        if (TextUtils.equals(ciq.name, ci.name) && TextUtils.equals(ciq.numberLabel, ci.label)
                && ciq.numberType == ci.type) {
            return;
        }

        // Only the cached name and label columns are put into these values.
        ContentValues values = new ContentValues(3);

        // Only overwrite the cached name when a non-empty one was found.
        if (!TextUtils.isEmpty(ci.name)) {
            values.put(Calls.CACHED_NAME, ci.name);
        }

        // The label is written even when null, replacing whatever label was stored.
        values.put(Calls.CACHED_NUMBER_LABEL, ci.label);

        // The three SQLite errors are logged and swallowed so one failed write does not end the
        // worker loop; other exceptions are not caught here.
        try {
            RegisterService.getService().getContentResolver().update(CallLog.Calls.CONTENT_URI, values,
                Calls.NUMBER + "=?", new String[] { ciq.number });
        } catch (SQLiteDiskIOException e) {
            Log.w(TAG, "Exception while updating call info", e);
        } catch (SQLiteFullException e) {
            Log.w(TAG, "Exception while updating call info", e);
        } catch (SQLiteDatabaseCorruptException e) {
            Log.w(TAG, "Exception while updating call info", e);
        }
    }

    /**
     * Called from bindView on the UI thread; notifyAll wakes the worker if it is waiting on an
     * empty queue.
     */
    private void enqueueRequest(String number, int position, String name, int numberType,
            String label) {
        CallerInfoQuery ciq = new CallerInfoQuery();
        ciq.number = number;
        ciq.position = position;
        ciq.name = name;
        ciq.numberType = numberType;
        ciq.numberLabel = label;
        synchronized (mRequests) {
            mRequests.add(ciq);
            mRequests.notifyAll();
        }
    }

    /**
     * Runs on the worker thread and returns whether the list should be redrawn. A number with no
     * entry or with the sentinel is looked up; a real cached entry skips the query and just asks
     * for a redraw.
     */
    private boolean queryContactInfo(CallerInfoQuery ciq) {
        ContactInfo info;
        synchronized (mContactInfo) {
            info = mContactInfo.get(ciq.number);
        }
        boolean needNotify = false;

        if (info == null || info == mEmptyContactphoto) {
            // The number has not been resolved yet, look it up in the contacts.
            boolean hasEntry = false;

            
            // The filter URI matches the encoded number against contact phone numbers; only the
            // first matching row is used.
            Cursor pcursor = RegisterService.getService().getContentResolver().query(                             
                    Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(ciq.number)),
                    PHONES_PROJECTION, null, null, null);
            
            if (pcursor != null) {
                    if (pcursor.moveToFirst()) {
                        info = new ContactInfo();
                        info.personId = pcursor.getLong(PERSON_ID_COLUMN_INDEX);
                        info.name = pcursor.getString(NAME_COLUMN_INDEX);
                        info.type = pcursor.getInt(PHONE_TYPE_COLUMN_INDEX);
                        info.label = pcursor.getString(LABEL_COLUMN_INDEX);
                        info.number = pcursor.getString(MATCHED_NUMBER_COLUMN_INDEX);
                        hasEntry = true;
                    }
                    pcursor.close();
            }
        
            // On no match the cache keeps the sentinel and no redraw is requested, so bindView
            // keeps showing the row's own cached name.
            if (hasEntry) {
                // Store CallerInfo in case the UI was relying on something
                // other than the CallCursor to render the contact name, label,
                // etc.
                info.updated = true;               
                synchronized (mContactInfo) {
                    mContactInfo.put(ciq.number, info);
                }
                needNotify = true;
            }

            // Write the looked-up caller info back to the call log
            if (info != null) {                
                // info is also non-null when the number held the sentinel and no contact matched,
                // in which case the sentinel's empty fields are compared with the row.
                updateCallLog(ciq, info);
            }
        } else {
            needNotify = true;
        }
        return needNotify;
    }

    /**
     * Handles one request per pass outside the lock. Only when the queue is empty does it post a
     * single REDRAW covering all lookups since the last one, then wait for more work, so a burst
     * of lookups causes one redraw rather than one per number.
     */
    @Override
    public void run() {
        boolean needNotify = false;
        while (!mDone) {
            CallerInfoQuery ciq = null;
            synchronized (mRequests) {
                if (!mRequests.isEmpty()) {
                    ciq = mRequests.removeFirst();
                } else {
                    if (needNotify) {
                        needNotify = false;
                        mHandler.sendEmptyMessage(REDRAW);
                    }
                    try {
                        // Timed wait so mDone is checked again at least once a second even without
                        // notifyAll.
                        mRequests.wait(1000);
                    } catch (InterruptedException ie) {
                        // Ignore and continue processing requests
                    }
                }
            }
            // Requests with a null or empty number are dropped without a lookup.
            if (ciq != null && ciq.number != null && ciq.number.length() > 0) {
                if (queryContactInfo(ciq)) {
                    needNotify = true;
                }
            }
        }
    }

    /**
     * Groups adjacent rows whose numbers compare equal, passing each group's first index and size
     * to addGroup; single rows are left ungrouped. The cursor must be a RecentSearchResultSet.
     */
    @Override
    protected void addGroups(Cursor cursor) {
        int count = cursor.getCount();
        if (count == 0) {
            return;
        }

        int groupItemCount = 1;
        StringBuffer mBuffer1 = this.mBuffer1;
        StringBuffer mBuffer2 = this.mBuffer2;
        RecentSearchResultSet recentResultSet = (RecentSearchResultSet)cursor;
        recentResultSet.moveToFirst();

        RecentSearchManager.RecentEntry e = recentResultSet.getObject();
        StringBuffer currentValue = new StringBuffer(e.getCallLogNumber());

        int currentCallType = e.getCallType();
        // Trace with rows A incoming, A outgoing, B missed, B missed, C. At i=2 the two A rows
        // become group (0, 2). At i=3 the second B is not joined because the current type is
        // missed. At i=4 C starts a new run, and no further group is added.
        for (int i = 1; i < count; i++) {
            recentResultSet.moveToNext();
            e = recentResultSet.getObject();
            StringBuffer value = new StringBuffer(e.getCallLogNumber());
            boolean sameNumber = equalPhoneNumbers(value, currentValue);
            // When the run began with a missed call, the next same-number row is kept out of it.
            if (sameNumber && currentCallType != Calls.MISSED_TYPE) {
                groupItemCount++;
            } else {
                if (groupItemCount > 1) {
                    addGroup(i - groupItemCount, groupItemCount, false);
                }

                groupItemCount = 1;
                StringBuffer temp = currentValue;
                currentValue = new StringBuffer(value);
                value = temp;
                
                // We want to maintain one log item for missed calls,
                // even when there are multiple from the same number.
                // Hence a missed call shown right after an incoming/outgoing
                // call from the same number should not be considered a
                // duplicate for display purposes.
                if (sameNumber && currentCallType == Calls.MISSED_TYPE) {
                    // Type 0 never matches the missed check, so later same-number rows join the
                    // run starting here, even when this row is itself a missed call.
                    currentCallType = 0;
                } else {
                    currentCallType = e.getCallType();
                }
            }
        }
        // Closes the last run, which the loop only closes when a different number appears.
        if (groupItemCount > 1) {
            addGroup(count - groupItemCount, groupItemCount, false);
        }
    }

    /**
     * Uses the platform's loose number comparison, so differently formatted forms of one number
     * group together.
     */
    protected boolean equalPhoneNumbers(StringBuffer number1, StringBuffer number2) {
        return PhoneNumberUtils.compare(number1.toString(), number2.toString());
    }

    @Override
    protected View newStandAloneView(Context context, ViewGroup parent) {
        LayoutInflater inflater =
                (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = null;
        // Stand-alone rows, children and group headers all inflate one of the same two layouts,
        // chosen by configMgr.isServerCosmo(), and get their holder from findAndCacheViews.
        if (!configMgr.isServerCosmo())
            view = inflater.inflate(R.layout.recent_list_item, parent, false);
        else
            view = inflater.inflate(R.layout.new_recent_list_item, parent, false);
        findAndCacheViews(view);
        return view;
    }

    @Override
    protected void bindStandAloneView(View view, Context context, Cursor cursor, int position) {
        bindView(context, view, cursor, position);
    }

    @Override
    protected View newChildView(Context context, ViewGroup parent) {
        LayoutInflater inflater =
                (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        View view = null;
        if (!configMgr.isServerCosmo())
            view = inflater.inflate(R.layout.recent_list_item, parent, false);
        else
            view = inflater.inflate(R.layout.new_recent_list_item, parent, false);
        // Children differ from the other rows only by this secondary background.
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
                (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        View view = null;
        if (!configMgr.isServerCosmo())
            view = inflater.inflate(R.layout.recent_list_item, parent, false);
        else
            view = inflater.inflate(R.layout.new_recent_list_item, parent, false);
        
        findAndCacheViews(view);
        return view;
    }

    @Override
    protected void bindGroupView(View view, Context context, Cursor cursor, int groupSize,
            boolean expanded, int position) {
        RecentCallsListItemViews views = (RecentCallsListItemViews) view.getTag();
        // Headers show the group size in parentheses, for example "(3)", and are then bound like
        // any other row.
        views.groupSize.setText("(" + groupSize + ")");
        bindView(context, view, cursor, position);
    }

    /**
     * Finds all subviews and stores them in a <code>RecentCallsListItemViews</code>
     * structure, which the items' view Tag is then set to for quick lookups in the future.
     *
     * @param view The list item view to work on.
     */
    private void findAndCacheViews(View view) {
        // Get the views to bind to
        RecentCallsListItemViews views = new RecentCallsListItemViews();
        views.chooseView = (ImageView) view.findViewById(R.id.choose_recent_icon);
        views.nameView = (TextView) view.findViewById(R.id.call_name);
        views.nameView.setEllipsize(TextUtils.TruncateAt.END);
        views.nameView.setMarqueeRepeatLimit(0);
        views.callTypeView = (ImageView) view.findViewById(R.id.img_call_type);
        views.dateView = (TextView) view.findViewById(R.id.date);
        views.callNumberView = (TextView) view.findViewById(R.id.call_number);
        views.callNumberView.setEllipsize(TextUtils.TruncateAt.END);
        views.callNumberView.setMarqueeRepeatLimit(0);
        
        if (!configMgr.isServerCosmo())
        {
            views.photoHolder=new PhotoHolder();
            views.photoHolder.imgStatus = (ImageView) view.findViewById(R.id.img_status);
            views.photoHolder.imgLocation = (ImageView) view.findViewById(R.id.img_location);
            views.photoHolder.qcbContactPhoto = (ImageView) view.findViewById(R.id.contact_photo);
        }
        views.infoView = view.findViewById(R.id.info_icon);
        // Created once per row view; the position comes from the tag that bindView sets on each
        // bind, so a recycled view opens the entry it currently shows.
        views.infoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = Integer.parseInt(v.getTag().toString());
                // Group headers do not open a detail screen.
                if (!isGroupHeader(position)) {
                    int currentFragMent = ((RADialer)mActivity).getMainMenu().getCurrentFragment();
                    // Outside the primary fragment the global search view is removed before the
                    // content is switched.
                    if (currentFragMent != SettingAndGlobalSearchContent.PRIMARY_FRAGMENT){
                        ((RADialer)mActivity).getMainMenu().getGlobalSearchScreen().removeGlobleSearch(true);
                    }
                    long contactId = getItemId(position);
                    String cacheName = getContactNameByPosition(position);
                    Bundle bundle = new Bundle();
                    // The adapter's item id for the row is narrowed to int for the bundle.
                    bundle.putInt("contactId", (int)contactId);
                    bundle.putString("contactName", cacheName);
                    startDetailRecent(bundle, DetailContactScreen.TYPE_DETAIL_RECENT);
                }
            }
        });
        views.groupSize = (TextView) view.findViewById(R.id.group_size);

        view.setTag(views);
    }


    /**
     * Fills one row from the result set's current entry. The name comes from the contact cache,
     * then the row's cached name, then a readable form of the number. The second line shows the
     * call type and, when it differs from the name, the number. It also queues lookups for unknown
     * or outdated numbers and, on the first bind, registers the pre-draw hook that starts the
     * worker.
     */
    public void bindView(Context context, View view, Cursor c, int position){
        final RecentCallsListItemViews views = (RecentCallsListItemViews) view.getTag();
        
        RecentSearchResultSet resultSet = (RecentSearchResultSet)c;
        RecentEntry e = resultSet.getObject();
        
        String number = e.getCallLogNumber();
        String callerName = e.getCachedName();
        int callType = e.getCallType();
        int extraStates = e.getExtraType();
        String callerNumberLabel = e.getCachedNumberLabel();
        views.callType = callType;
        views.extraType = extraStates;

        // Read back by the info icon's click listener.
        views.infoView.setTag(position);

        // Lookup Caller
        ContactInfo ci;
        synchronized (mContactInfo) {
            ci = mContactInfo.get(number);
        }
        // First time a number is seen: the sentinel is cached right away so later binds of the
        // same number do not queue it again while the lookup is pending.
        if (ci == null) {
            ci = mEmptyContactphoto;

            if (number != null) {
                synchronized (mContactInfo) {
                    mContactInfo.put(number, ci);
                }
                enqueueRequest(number, c.getPosition(), callerName, callType, callerNumberLabel);
            }
        } else if (ci != mEmptyContactphoto
                && (!TextUtils.equals(ci.name, callerName) || !ci.updated
                        || !TextUtils.equals(ci.label, callerNumberLabel))) {
            // A resolved entry is queued again when it is not marked updated or its name or label
            // disagree with the row, so the worker writes the contact's values back to the call
            // log.
            enqueueRequest(number, c.getPosition(), callerName, callType, callerNumberLabel);
        }
        String name = ci.name;
        if (TextUtils.isEmpty(name) && !TextUtils.isEmpty(callerName)) {
            name = callerName;
        }
        
        views.infoView.setVisibility(View.VISIBLE);
        // Apply all number details.
        // If name is NULL we must have meant to display the number.
        
        if (!TextUtils.isEmpty(name)) {
            views.nameView.setText(name);
        } else {
            // A null number or the "-1" value shows the unknown string and hides the info icon.
            if (number == null || number.equals(CallerInfo.UNKNOWN_NUMBER)) {
                views.nameView.setText(mUnknownStr);
                views.infoView.setVisibility(View.INVISIBLE);
            } else {
                // Handle a few special cases that might appear in this number field.
                if (number.equals(ANONYMOUS)) {
                    views.nameView.setText(mUnknownStr);
                    views.infoView.setVisibility(View.VISIBLE);
                } else {
                    if (number.equals(CallerInfo.PRIVATE_NUMBER)) {
                        number = mActivity.getString(R.string.private_num);
                        views.infoView.setVisibility(View.INVISIBLE);
                    } else if (number.equals(CallerInfo.PAYPHONE_NUMBER)) {
                        number = mActivity.getString(R.string.payphone);
                    } else if (PhoneNumberUtils.extractNetworkPortion(number).equals(mVoiceMailNumber)){
                        number = mActivity.getString(R.string.voicemail);
                    } else if (PhoneNumberUtils.extractNetworkPortion(number).equals(mEnterpriseVoiceMailNumber)){
                        number = mActivity.getString(R.string.enterprise_voicemail);
                    } 
                    views.nameView.setText(number);
                }
            }
        }

        // The displayed text, whether a name or a number label, is also the key used to find the
        // contact for the photo.
        String tmpName = views.nameView.getText().toString();
        ContactItem contact = mContactManager.findContactByName(tmpName);
        
        // photoHolder exists only in the non-Cosmo layout, so the photo is bound only there.
        if(!configMgr.isServerCosmo())
            mContactPhotoManager.bindPhoto(views.photoHolder, contact);
        
        // Set the date/time field as a relative time span.
        long date = e.getDate();
        // Shows the call time relative to now at minute resolution, in abbreviated form.
        int flags = DateUtils.FORMAT_ABBREV_RELATIVE;
        views.dateView.setText(DateUtils.getRelativeTimeSpanString(date, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS, flags));

        // Read again from the row because the display step above may have replaced it with a
        // label; it is blanked when already shown as the name so it is not repeated.
        number = e.getCallLogNumber();
        if (number == null || number.equals(tmpName)) {
            number = "";
        }

        // Values below -1 are made positive, so -102 is handled like 102; -1 itself stays as it
        // is.
        if(extraStates < -1) extraStates *= -1;
        
        // No number to show: the second line holds only the call-type text, which stays
        // mUnknownStr when callType is none of the three handled types.
        if (number.length() == 0 || number.equals(CallerInfo.UNKNOWN_NUMBER)
                || number.equals(CallerInfo.PRIVATE_NUMBER)
                || number.equals(CallerInfo.PAYPHONE_NUMBER)) {
            // Display unknown

            String callTypeStr = mUnknownStr;

            switch (callType) {
                case Calls.INCOMING_TYPE:
                    {
                        // 102 picks the video-incoming text, 100 and 101 the answered-elsewhere
                        // text with the voice or video icon; any other value is shown as a plain
                        // incoming call.
                        switch(extraStates){
                            case 102:
                                callTypeStr = mVideoIncomingTypeStr;
                                views.callTypeView.setBackgroundDrawable(mDrawableIncomingVideo);                                
                                break;
                            case 100:
                                callTypeStr = mAnswerElseWhereTypeStr;
                                views.callTypeView.setBackgroundDrawable(mDrawableIncoming);                                
                                break;                                
                            case 101:
                                callTypeStr = mAnswerElseWhereTypeStr;                                
                                views.callTypeView.setBackgroundDrawable(mDrawableIncomingVideo);
                                break;
                            default:
                                callTypeStr = mIncomingTypeStr;            
                                views.callTypeView.setBackgroundDrawable(mDrawableIncoming);            
                                break;
                        }
                    }
                    break;
                case Calls.OUTGOING_TYPE:
                    {
                        switch(extraStates){
                            case 103:
                                callTypeStr = mVideoOutgoingTypeStr;
                                views.callTypeView.setBackgroundDrawable(mDrawableOutgoingVideo);
                                break;
                            default:
                                callTypeStr = mOutgoingTypeStr;
                                views.callTypeView.setBackgroundDrawable(mDrawableOutgoing);
                                break;
                        }
                    }
                    break;
                case Calls.MISSED_TYPE:
                    {
                        switch(extraStates){
                            case 104:
                                callTypeStr = mVideoMissedTypeStr;
                                views.callTypeView.setBackgroundDrawable(mDrawableMissedVideo);
                                break;
                            default:
                                callTypeStr = mMissedTypeStr;
                                views.callTypeView.setBackgroundDrawable(mDrawableMissed);
                                break;
                        }
                    }
                    break;
            }
            views.callNumberView.setText(callTypeStr);
        } else {
            // Display a call type
            String callTypeStr = "";
            
            // With a number shown, only the video and answered-elsewhere cases add a prefix; for
            // example, extraStates 103 on an outgoing call gives the video-outgoing string, a
            // space, then the number, while a plain call gives a space and the number.
            switch (callType) {
                case Calls.INCOMING_TYPE:
                    {
                        // Same code mapping as in the branch above, but a plain incoming call adds
                        // no text.
                        switch(extraStates){
                            case 102: 
                                callTypeStr = mVideoIncomingTypeStr;
                                views.callTypeView.setBackgroundDrawable(mDrawableIncomingVideo);
                                break;
                            case 100: 
                                callTypeStr = mAnswerElseWhereTypeStr;
                                views.callTypeView.setBackgroundDrawable(mDrawableIncoming);
                                break;
                            case 101:
                                callTypeStr = mAnswerElseWhereTypeStr;
                                views.callTypeView.setBackgroundDrawable(mDrawableIncomingVideo);
                                break;
                            default:    
                                views.callTypeView.setBackgroundDrawable(mDrawableIncoming);
                                break;
                        }
                    }
                break;
                case Calls.OUTGOING_TYPE:
                    {
                        switch(extraStates){
                            case 103:
                                callTypeStr = mVideoOutgoingTypeStr;
                                views.callTypeView.setBackgroundDrawable(mDrawableOutgoingVideo);
                                break;
                            default:
                                views.callTypeView.setBackgroundDrawable(mDrawableOutgoing);
                                break;
                        }
                    }
                    break;
                case Calls.MISSED_TYPE:
                    {
                        switch(extraStates){
                            case 104:
                                callTypeStr = mVideoMissedTypeStr;
                                views.callTypeView.setBackgroundDrawable(mDrawableMissedVideo);
                                break;
                            default:
                                views.callTypeView.setBackgroundDrawable(mDrawableMissed);
                                break;
                        }
                    }
                    break;
            }
            views.callNumberView.setText(callTypeStr + " " +number);
        }
        // Done once per adapter: the first bound row's tree gets this adapter as its pre-draw
        // listener, and mFirst makes the next onPreDraw post the worker start.
        if (mPreDrawListener == null) {
            mFirst = true;
            mPreDrawListener = this;
            view.getViewTreeObserver().addOnPreDrawListener(this);
        }
    }
    
    /**
     * Returns the cached contact name of the entry at the given position.
     * 
     * @param pos - position of the entry
     * @return the cached name
     */
    public String getContactNameByPosition(int pos) {
        // Returns the cached name stored in the call-log row, not the result of the contact
        // lookup.
        RecentSearchResultSet resultSet = (RecentSearchResultSet)getItem(pos);
        RecentEntry e = resultSet.getObject();
        String number = e.getCachedName();
        return number;
    }
    
    
    /**
     * Adds the detail type to the bundle and switches the activity's content to a new detail
     * screen; the activity must be a RADialer that is also a SlidingBaseActivity.
     */
    public void startDetailRecent(Bundle parameter, int typeDetail) {
        parameter.putInt("typeDetail", typeDetail);
        DetailContactScreen detailRecentScreen = DetailContactScreen.initializeDetailContactScreen(parameter,
                -1, (SlidingBaseActivity)mActivity);
        RADialer rad = ((RADialer)mActivity);
        rad.switchContentView(detailRecentScreen, "DetailContact", true, true, false);
    }

    /**
     * mLoading is set before the search starts, so isEmpty reports false until setLoading(false)
     * is called.
     */
    private void startQuery() {
        GlobalSearchManager gsm = GlobalSearchManager.getInstance();
        mLoading = true;
        //cancel previous search
        gsm.cancelSearch(mSearchObserver);
        // The new search is tied to mSearchObserver, the same observer whose earlier search was
        // just cancelled.
        gsm.search(mActivity, mSearchObserver, SearchType.RECENT_CALLS_SEARCH, mSearchString);
    }
}
