/*
 * Queries the device call log for recent calls on a background task and exposes each matching row
 * as a RecentEntry. getInstance hands out one shared manager, and doSearch cancels any query still
 * running before it starts a new RecentQueryTask. That task builds a WHERE clause from up to three
 * parts: a call type taken from the UI's current recent filter (only for an empty search string),
 * a logtype filter (probed once and cached in a static field), and a LIKE match on name or number.
 * It then queries newest first and wraps the cursor in a RecentSearchResultSet. On completion the
 * listener receives the results, and the result set turns rows into RecentEntry objects by fixed
 * column positions.
 */
package com.belneza.RADialer.search.service;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.CallLog.Calls;

import com.belneza.RADialer.RegisterService;
import com.belneza.RADialer.search.SearchResultObserver;
import com.belneza.RADialer.search.SearchResultSet;
import com.belneza.RADialer.search.SearchTask;
import com.belneza.RADialer.search.SearchableService;

/**
 * Calls that need newer APIs are guarded by Build.VERSION checks in doSearch and in the background
 * query.
 */
@SuppressLint("NewApi")
public class RecentSearchManager implements SearchableService {
    // Call log type for calls answered elsewhere
    public static final int ANSWER_ELSEWHERE_TYPE = 100;

    // Video call types in the call log
    public static final int VIDEO_ANSWER_ELSEWHERE_TYPE = 101;
    public static final int VIDEO_INCOMING_TYPE = 102;
    public static final int VIDEO_OUTGOING_TYPE = 103;
    public static final int VIDEO_MISSED_TYPE = 104;

    public static final int DEFAULT_TYPE = -1;

    /**
     * The background task's switch uses the same numbers 1 to 3 as literals to pick a call log
     * type; 0, 4 and any other value add no type filter.
     */
    public static final int FILTER_TYPE_ALL_CALLS = 0;
    public static final int FILTER_TYPE_MISSED_CALLS = 1;
    public static final int FILTER_TYPE_INCOMING_CALLS = 2;
    public static final int FILTER_TYPE_OUTGOING_CALLS = 3;
    public static final int FILTER_TYPE_DELETE_CALL_HISTORY = 4;

    //-------------------------------------------------------------------------
    // This is the original projection
    public static final String[] CALL_LOG_PROJECTION_OLD = new String[] {
        Calls._ID,
        Calls.NUMBER,
        Calls.DATE,
        Calls.DURATION,
        Calls.TYPE,
        Calls.CACHED_NAME,
        Calls.CACHED_NUMBER_TYPE,
        Calls.CACHED_NUMBER_LABEL
    };

    // This one will be used starting on API Level 21; this uses the FEATURES field instead of
    // NUMBER_TYPE.
    public static final String[] CALL_LOG_PROJECTION_NEW = new String[] {
        Calls._ID,
        Calls.NUMBER,
        Calls.DATE,
        Calls.DURATION,
        Calls.TYPE,
        Calls.CACHED_NAME,
        "features",             // replaces the number type column; lets video calls be detected
        Calls.CACHED_NUMBER_LABEL
    };
    //-------------------------------------------------------------------------

    public static final int ID_COLUMN_INDEX = 0;                // Calls._ID
    /**
     * Each index is a position in whichever projection was queried, so both projection arrays must
     * keep the same order; reordering one shifts what populateObject reads.
     */
    public static final int NUMBER_COLUMN_INDEX = 1;            // Calls.NUMBER
    public static final int DATE_COLUMN_INDEX = 2;              // Calls.DATE
    public static final int DURATION_COLUMN_INDEX = 3;          // Calls.DURATION
    public static final int CALL_TYPE_COLUMN_INDEX = 4;         // Calls.TYPE
    public static final int CALLER_NAME_COLUMN_INDEX = 5;       // Calls.CACHED_NAME
    public static final int EXTRA_TYPE_COLUMN_INDEX = 6;        // Calls.FEATURES in API 21, Calls.CACHED_NUMBER_TYPE in earlier versions
    public static final int CALLER_NUMBERLABEL_COLUMN_INDEX = 7;// Calls.CACHED_NUMBER_LABEL

    /**
     * Created lazily by the first getInstance call and kept for the life of the process.
     */
    private static RecentSearchManager theInstance = null;

    private static final int CALL_TYPE_NONE = -1;
    /**
     * Task started by the latest doSearch; read and replaced only inside synchronized (this).
     */
    private RecentQueryTask mQueryTask;


    // Cached selection used to filter call log entries by log type
    private static String callLogSelectFilter = null;


    /**
     * Every caller shares this instance, so a new search from anywhere cancels the one already
     * running.
     */
    public static RecentSearchManager getInstance()
    {
        if (theInstance == null)
            theInstance = new RecentSearchManager();

        return theInstance;
    }

    private RecentSearchManager()
    {
    }

    // Adds the log type filter to the given selection, if the call log has a logtype column
    @SuppressWarnings("deprecation")
    public String makeCallLogFilterWhere(ContentResolver cr, String where) {

        // Check once whether the call log has a logtype column

        if (callLogSelectFilter == null)
        {
            // Probe query that asks only for the logtype column, to learn whether this provider
            // has it.
            String[] column_names = new String[] { "logtype" };

            Cursor cursor;
            try {
                cursor = cr.query(Calls.CONTENT_URI, column_names, null, null, null);
            }catch(IllegalArgumentException e){
                // A provider that rejects the column throws here; the clause is returned unchanged
                // and the cache stays null, so the probe runs again on the next call.
                return where;
            }

            if (cursor != null) {
                cursor.moveToFirst();

                // getColumnIndex returns -1 when the column is absent, which caches an empty
                // filter.
                if (cursor.getColumnIndex("logtype") >= 0)
                {
                    // For example, a clause "type = 3" later becomes "(type = 3) AND ((logtype=100
                    // OR logtype=500))".
                    callLogSelectFilter = "(logtype=" + ANSWER_ELSEWHERE_TYPE + " OR logtype=500)";
                }
                else
                    callLogSelectFilter = "";

                cursor.close();
            } else {
                // A null cursor also caches an empty filter, so the provider is not probed again.
                callLogSelectFilter = "";
            }
        }

        // Either we have a SELECT clause we need to add
        // in addition to the default one, or just use the
        // default

        if (where == null)
            where = callLogSelectFilter;
        else
        {
            // An empty cached filter leaves a given clause unchanged; when where was null the
            // result is the cached filter itself, possibly empty, so callers must check its
            // length.
            if (callLogSelectFilter.length() > 0)
                where = "(" + where + ") AND (" + callLogSelectFilter + ")";
        }

        return where;
    }

    @Override
    public boolean doSearch(Context context, SearchResultObserver listener, long reqId, String searchString, Object searchParams)
    {
        // Locking makes the cancel and the start of the new task one step, so two concurrent calls
        // cannot both leave tasks running untracked.
        synchronized (this)
        {
            // If search is already running, then cancel it
            if (mQueryTask != null)
            {
                // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the listener
                // only hears from the newest search.
                mQueryTask.cancel(true);
                mQueryTask = null;
            }

            // Start a new search task
            mQueryTask = new RecentQueryTask(context, listener, reqId);

            // executeOnExecutor exists from API 11; the thread pool runs this query alongside
            // other AsyncTasks instead of on the default executor.
            if (Build.VERSION.SDK_INT >= 11)
            {
                mQueryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchString);
            }
            else
            {
                mQueryTask.execute(searchString);
            }
        }

        // Always reports that the search was started; results arrive later through the listener.
        return true;
    }

    private final class RecentQueryTask extends SearchTask
    {
        public RecentQueryTask(Context context, SearchResultObserver listener, long reqId)
        {
            super(SearchType.RECENT_CALLS_SEARCH, context, listener, reqId);
        }

        @Override
        protected SearchResultSet<?> doInBackground(String... params) {
            // Cancellation may already have happened before the background thread ran, so no query
            // is made.
            if (isCancelled())
            {
                return null;
            }
            else
            {
                String filterWildcard = null;
                if (params != null && params.length > 0)
                    filterWildcard = params[0];

                ContentResolver cr = mContext.getContentResolver();
                // Stays null when no search string was passed; the result set is then built around
                // a null cursor and populateObject yields null.
                Cursor cursor = null;

                // If we have a wildcard filter, then we are in search mode
                if (filterWildcard != null)
                {
                    boolean emptySearch = false;
                    if(filterWildcard.length() == 0){
                        emptySearch=true;
                    }

                    // Convert UI type to Call Log type
                    int filterType = CALL_TYPE_NONE;
                    // The UI type filter applies only to an empty search; with typed text all call
                    // types are searched. For example, UI filter 1 maps to Calls.MISSED_TYPE,
                    // giving "type = 3".
                    if (emptySearch) {
                        switch (RegisterService.getService().getUIEngine().getCurrentRecentFilterType()){
                          case 1:
                              filterType = Calls.MISSED_TYPE;
                          break;
                          case 2:
                              filterType = Calls.INCOMING_TYPE;
                          break;
                          case 3:
                              filterType = Calls.OUTGOING_TYPE;
                          break;
                        }
                    }

                    // Setup the type filter
                    String where = null;
                    // CALL_TYPE_NONE (-1) means no UI filter matched, so no type condition is
                    // added.
                    if (filterType != CALL_TYPE_NONE)
                        where = "type = " + filterType;

                    // Add the logtype filter if that column exists
                    where = makeCallLogFilterWhere(cr, where);

                    // If we have a wildcard select for both name and number
                    String[] selectArgs = null;
                    // The text is bound as selection arguments, not spliced into SQL; typing "55"
                    // yields "%55%" for both name and number.
                    if (filterWildcard != null && filterWildcard.length() > 0)
                    {
                        // makeCallLogFilterWhere may return an empty string, which must not be
                        // followed by a dangling AND.
                        if (where != null && where.length() > 0)
                            where = where + " AND ";
                        else
                            where = "";

                        where = where + "(name like ? OR number like ?)";
                        selectArgs = new String[] {"%" + filterWildcard + "%", "%" + filterWildcard + "%"};
                    }

                    // Use the correct call log projection
                    boolean isLollipop = Build.VERSION.SDK_INT >= 21;

                    // Do the query for entries that match our type and filter string
                    cursor =  cr.query(Calls.CONTENT_URI, isLollipop ? CALL_LOG_PROJECTION_NEW : CALL_LOG_PROJECTION_OLD, where, selectArgs, Calls.DATE + " DESC");
                }

                // The cached-name position is passed as the result set's name column.
                return doInBackgroundFinished(new RecentSearchResultSet(cursor, CALLER_NAME_COLUMN_INDEX, cr));
            }
        }

        @Override
        protected void onPostExecute(SearchResultSet<?> results)
        {
            // The null fourth argument leaves the observer's error parameter empty.
            if (mListener != null)
                mListener.onSearchComplete(mSearchType, mReqId, results, null);
        }
    }

    public static final class RecentSearchResultSet extends SearchResultSet<RecentEntry>
    {
        /**
         * Column names the result set reports through getColumnNames; they are not the call log
         * columns read by populateObject.
         */
        private static final String[] DISPLAY_NAMES = {Calls._ID, "displayName", "recent"};

        public RecentSearchResultSet(Cursor cursor, int nameColumnIndex, ContentResolver cr) {
            super(cursor, nameColumnIndex);
        }

        @Override
        protected RecentEntry populateObject() {

            RecentEntry recent = null;

            // Reads whatever row the cursor is currently positioned on.
            Cursor cursor = getCursor();
            if (cursor != null) {
                long callLogId = cursor.getLong(ID_COLUMN_INDEX);
                String callLogNumber = cursor.getString(NUMBER_COLUMN_INDEX);
                long date = cursor.getLong(DATE_COLUMN_INDEX);
                long duration = cursor.getLong(DURATION_COLUMN_INDEX);
                int callType = cursor.getInt(CALL_TYPE_COLUMN_INDEX);
                String cachedName = cursor.getString(CALLER_NAME_COLUMN_INDEX);
                // Holds the features flags on API 21 and later, where the new projection is used,
                // and the cached number type before that.
                int extraType = cursor.getInt(EXTRA_TYPE_COLUMN_INDEX);
                String cachedNumberLabel = cursor.getString(CALLER_NUMBERLABEL_COLUMN_INDEX);

                // Build the recent entry
                recent = new RecentEntry(callLogId, callLogNumber, date, duration, callType, cachedName, extraType, cachedNumberLabel);
            }

            // Null only when the result set has no cursor.
            return recent;
        }

        @Override
        public String[] getColumnNames()
        {
            return DISPLAY_NAMES;
        }
    }

    /**
     * Mutable holder for one call log row, filled by RecentSearchResultSet.populateObject.
     */
    public static final class RecentEntry
    {
        private long mCallLogId;

        private String mCallLogNumber;

        private long mDate;

        private long mDuration;

        private int mCallType;

        private String mCachedName;

        private int mExtraType;

        private String mCachedNumberLabel;

        public RecentEntry(long callLogId, String callLogNumber, long date, long duration, int callType,
                           String cachedName, int extraType, String cachedNumberLabel) {
            mCallLogId = callLogId;
            // String concatenation always yields a non-null value; a null number is stored as the
            // text "null".
            mCallLogNumber = "" + callLogNumber;
            mDate = date;
            mDuration = duration;
            mCallType = callType;
            mCachedName = cachedName;
            mExtraType = extraType;
            mCachedNumberLabel = cachedNumberLabel;
        }

        @Override
        public String toString() {
            // Debug form that lists every field, including the extra type.
            return "Recent[callLogId=" + mCallLogId + ", callLogNumber=" + mCallLogNumber + ", date=" + mDate +
                   ", duration=" + mDuration + ", callType=" + mCallType + ", cachedName=" + mCachedName + ", mExtraType=" + mExtraType +
                   ", cachedNumberLabel=" + mCachedNumberLabel + "]";
        }

        public long getCallLogId() {
            return mCallLogId;
        }

        public void setCallLogId(long id) {
            mCallLogId = id;
        }

        public String getCallLogNumber() {
            return mCallLogNumber;
        }

        public void setCallLogNumber(String number) {
            mCallLogNumber = number;
        }

        public long getDate() {
            return mDate;
        }

        public void setDate(long date) {
            mDate = date;
        }

        public int getCallType() {
            return mCallType;
        }

        public void setCallType(int type) {
            mCallType = type;
        }

        public String getCachedName() {
            return mCachedName;
        }

        public void setCachedName(String name) {
            mCachedName = name;
        }

        public int getExtraType() {
            return mExtraType;
        }

        public void setExtraType(int extraType) {
            mExtraType = extraType;
        }

        public String getCachedNumberLabel() {
            return mCachedNumberLabel;
        }

        public void setCachedNumberLabel(String cachedNumberLabel) {
            mCachedNumberLabel = cachedNumberLabel;
        }
    }
}
