/*
 * Searches the favorites database in the background for the current query text and reports the
 * rows to a SearchResultObserver. doSearch cancels any task still running, fetches the
 * FavoriteDatabase singleton once, and starts a FavoriteQueryTask on the thread pool. The task
 * gets a cursor from getAllFavorites, wraps it in a FavoriteSearchResultSet, and hands it to the
 * observer with no error object. Each row the result set visits becomes a FavoriteEntry built from
 * seven positional columns and exposed only through getters.
 */
package com.belneza.RADialer.search.service;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.belneza.RADialer.FavoriteDatabase.FavoriteDatabase;
import com.belneza.RADialer.search.SearchResultObserver;
import com.belneza.RADialer.search.SearchResultSet;
import com.belneza.RADialer.search.SearchTask;
import com.belneza.RADialer.search.SearchableService;

/**
 * Searches the favorites database.
 */
public class FavoriteSearchManager implements SearchableService {
    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static FavoriteSearchManager theInstance;

    public static FavoriteSearchManager getInstance() {
        if (theInstance == null) {
            theInstance = new FavoriteSearchManager();
        }
        return theInstance;
    }

    /**
     * Set on the first doSearch; the inner task reads it from the enclosing manager.
     */
    private FavoriteDatabase mFavoriteDb;
    private FavoriteQueryTask mQueryTask;

    private FavoriteSearchManager() {
    }

    @Override
    public boolean doSearch(Context context, SearchResultObserver listener,
            long reqId, String searchString, Object param) {
        // Locking on the manager makes cancel-and-replace of mQueryTask atomic, so only the latest
        // search keeps a live task.
        synchronized (this) {
            if (mQueryTask != null) {
                // cancel(true) also interrupts the worker; a task cancelled before it starts
                // returns null from its first isCancelled check.
                mQueryTask.cancel(true);
                mQueryTask = null;
            }

            if (mFavoriteDb == null) {
                mFavoriteDb = FavoriteDatabase.getInstance();
            }

            mQueryTask = new FavoriteQueryTask(context, listener, reqId);
            // From Honeycomb on, plain execute runs tasks serially; the thread pool executor lets
            // this search start without waiting behind other tasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                AsyncTaskInstrumentation.executeOnExecutor(mQueryTask, AsyncTask.THREAD_POOL_EXECUTOR, searchString);
            } else {
                AsyncTaskInstrumentation.execute(mQueryTask, searchString);
            }

            // Returns true on every call; the outcome arrives later through the observer.
            return true;
        }
    }

    // The "strequent" URI covers starred and frequently contacted contacts.
    protected Uri getSearchContentUri() {
        return ContactsContract.Contacts.CONTENT_STREQUENT_URI;
    }

    /**
     * Non-static inner class, so it reads mFavoriteDb from the manager that created it.
     */
    private final class FavoriteQueryTask extends SearchTask {

        public FavoriteQueryTask(Context c, SearchResultObserver listener, long reqId) {
            super(SearchableService.SearchType.FAVORITES_SEARCH, c, listener, reqId);
        }

        @Override
        protected SearchResultSet<?> doInBackground(String... params) {
            if (isCancelled()) {
                return null;
            }

            String query = null;
            if (params != null && params.length > 0) {
                query = params[0];
            }

            Cursor cursor = null;
            // A null query skips the database and yields a result set over a null cursor, whose
            // populateObject then returns null.
            if (query != null) {
                cursor = mFavoriteDb.getAllFavorites(query);
            }
            FavoriteSearchResultSet result = new FavoriteSearchResultSet(
                    cursor, 2, mContext.getContentResolver());
            return doInBackgroundFinished(result);
        }

        @Override
        protected void onPostExecute(SearchResultSet<?> result) {
            if (mListener != null) {
                // A favorites search has no status to report, so the error argument is null.
                mListener.onSearchComplete(mSearchType, mReqId, result, null);
            }
        }
    }

    /**
     * A {@link SearchResultSet} backed by a cursor on the favorites database.
     */
    public static final class FavoriteSearchResultSet extends SearchResultSet<FavoriteEntry> {
        private final static String[] DISPLAY_NAMES = { "_id",
            "displayName",
            "favorite"
        };

        public FavoriteSearchResultSet(Cursor cursor, int indexingColumn,
                ContentResolver cr) {
            super(cursor, indexingColumn);
        }

        @Override
        protected FavoriteEntry populateObject() {
            FavoriteEntry entry = null;
            Cursor cursor = getCursor();
            if (cursor != null) {
                // Columns are read by index 0 to 6 in this order: record id, contact id, name,
                // type, star column, type label, star value, so the getAllFavorites cursor must
                // return them in that order.
                int i = 0;
                long recId = cursor.getLong(i++);
                long contactId = cursor.getLong(i++);
                String name = cursor.getString(i++);
                int type = cursor.getInt(i++);
                int starColumn = cursor.getInt(i++);
                String typeLabel = cursor.getString(i++);
                String startValue = cursor.getString(i++);

                // The constructor takes type before name, while the cursor yields name before
                // type.
                entry = new FavoriteEntry(recId, contactId, type, name, starColumn, typeLabel, startValue);
            }
            return entry;
        }

        @Override
        public String[] getColumnNames() {
           return DISPLAY_NAMES;
        }
    }

    /**
     * One favorites row, set once in the constructor and read only through getters.
     */
    public static final class FavoriteEntry {
        private long mDatabaseId;
        private long mContactId;
        private int mType;
        private String mName;
        private int mStarColumn;
        private String mTypeLabel;
        /**
         * Filled from cursor column 6 and returned by getStartValue.
         */
        private String mStarValue;

        public FavoriteEntry(long recId, long contactId, int type,
                String name, int starColmn, String typeLabel, String startValue) {
            this.mDatabaseId = recId;
            this.mContactId = contactId;
            this.mType = type;
            this.mName = name;
            this.mStarColumn = starColmn;
            this.mTypeLabel = typeLabel;
            this.mStarValue = startValue;
        }

        public long getDatabaseId() {
            return mDatabaseId;
        }

        public long getContactId() {
            return mContactId;
        }

        public int getType() {
            return mType;
        }

        public String getName() {
            return mName;
        }

        public int getStarColumn() {
            return mStarColumn;
        }

        public String getTypeLabel() {
            return mTypeLabel;
        }

        public String getStartValue() {
            return mStarValue;
        }

        /**
         * Prints six of the seven fields; the star value is not included.
         */
        @Override
        public String toString() {
            StringBuilder buf = new StringBuilder();
            buf.append("Contact[").append("mDatabaseId=").append(mDatabaseId);
            buf.append(", mContactId=").append(mContactId);
            buf.append(", type=").append(mType);
            buf.append(", name=").append(mName);
            buf.append(", starColumn=").append(mStarColumn);
            buf.append(", typeLabel=").append(mTypeLabel);
            return buf.toString();
        }
    }
}
