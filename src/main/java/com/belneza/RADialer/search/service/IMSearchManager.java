/*
 * Searches stored instant message sessions by text in the background and reports the matches to a
 * SearchResultObserver. doSearch cancels the running task, fetches the IMDatabase singleton once,
 * and starts an IMQueryTask that gets a cursor from findIMbyText. The IMSearchResultSet it returns
 * builds an IMEntry each time a row is visited: it reads the session id from the cursor, then
 * queries the database again for that session's participants, last message and date. The observer
 * receives the result set and a null error.
 */
package com.belneza.RADialer.search.service;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.belneza.RADialer.IMDatabase.IMDatabase;
import com.belneza.RADialer.IMDatabase.IMMessage;
import com.belneza.RADialer.IMDatabase.IMSession;
import com.belneza.RADialer.IMDatabase.Participant;
import com.belneza.RADialer.IMDatabase.common.MySimpleDateFormat;
import com.belneza.RADialer.PresenceUIEngine;
import com.belneza.RADialer.search.SearchResultObserver;
import com.belneza.RADialer.search.SearchResultSet;
import com.belneza.RADialer.search.SearchTask;
import com.belneza.RADialer.search.SearchableService;

import java.util.Date;
import java.util.List;

/**
 * Searches instant message sessions by text.
 */
public class IMSearchManager implements SearchableService {
    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static IMSearchManager theInstance;

    public static IMSearchManager getInstance() {
        if (theInstance == null) {
            theInstance = new IMSearchManager();
        }
        return theInstance;
    }

    /**
     * Set on the first doSearch and read by both the task and the result set through the enclosing
     * manager.
     */
    private IMDatabase mIMDb;
    private IMQueryTask mQueryTask;

    private IMSearchManager() {
    }

    @Override
    public boolean doSearch(Context context, SearchResultObserver listener,
            long reqId, String searchString, Object param) {
        // Locking on the manager makes cancel-and-replace of mQueryTask atomic, so only the newest
        // search keeps a live task.
        synchronized (this) {
            if (mQueryTask != null) {
                // cancel(true) also interrupts the worker; a task cancelled before it starts
                // returns null from its first isCancelled check.
                mQueryTask.cancel(true);
                mQueryTask = null;
            }

            if (mIMDb == null) {
                mIMDb = IMDatabase.getInstance();
            }

            mQueryTask = new IMQueryTask(context, listener, reqId);
            // From Honeycomb on, plain execute runs tasks serially; the thread pool executor lets
            // this search start without waiting behind other tasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                AsyncTaskInstrumentation.executeOnExecutor(mQueryTask, AsyncTask.THREAD_POOL_EXECUTOR, searchString);
            } else {
                AsyncTaskInstrumentation.execute(mQueryTask, searchString);
            }

            return true;
        }
    }

    /**
     * Non-static inner class, so it reads mIMDb from the manager that created it.
     */
    private final class IMQueryTask extends SearchTask {

        public IMQueryTask(Context c, SearchResultObserver listener, long reqId) {
            super(SearchableService.SearchType.IMS_SEARCH, c, listener, reqId);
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
                cursor = mIMDb.findIMbyText(query);

                if (cursor != null) {
                    // Logged for debugging only; the count does not change the result.
                    Log.d("IMQueryTask", "count=" + cursor.getCount());
                }
            }
            IMSearchResultSet result = new IMSearchResultSet(
                    cursor, 2, mContext.getContentResolver());
            return doInBackgroundFinished(result);
        }

        @Override
        protected void onPostExecute(SearchResultSet<?> result) {
            if (mListener != null) {
                // An IM search has no status to report, so the error argument is null.
                mListener.onSearchComplete(mSearchType, mReqId, result, null);
            }
        }
    }

    /**
     * Declared as an inner class, so each instance keeps a reference to the manager and reaches
     * mIMDb through it.
     */
    public final class IMSearchResultSet extends SearchResultSet<IMEntry> {
        private final String[] DISPLAY_NAMES = { "_id",
                        "participants",
                        "message" };

        public IMSearchResultSet(Cursor cursor, int indexingColumn,
                ContentResolver cr) {
            super(cursor, indexingColumn);
        }

        @Override
        protected IMEntry populateObject() {
            IMEntry im = null;
            Cursor cursor = getCursor();
            if (cursor != null) {
                // The session id is looked up by column name rather than position, so this works
                // whatever column order findIMbyText returns.
                int sessionDBID = cursor.getInt(cursor.getColumnIndex("im_session_id"));
                Log.d("IMSearchResultSet", "populateObject() - position= " + getPosition() + " - "
                        + cursor.getPosition() + " sessionDBID=" + sessionDBID);
                // Each visited row costs further queries: participants here, then the last
                // message, and the session itself when no message exists.
                String participants = getParticipants(sessionDBID);
                String lastMessage = "";
                String date = "";
                
                // When a last message exists, its text becomes the preview and its stored date
                // string is parsed and reformatted relative to the current time.
                IMMessage message = mIMDb.getLastMessage(sessionDBID);
                if (message != null) {
                    lastMessage = message.getContent();
                    String dateTimeStr = message.getDate();
                    Date lastMessageDate = MySimpleDateFormat.stringToDate(dateTimeStr);
                    date = MySimpleDateFormat.dateToRAIMMessageDateTimeString(lastMessageDate, new Date());
                } else {
                    // With no message, the preview stays empty and the session's own date string
                    // is used unformatted.
                    IMSession imSession = mIMDb.getIMSessionByDBID(sessionDBID);
                    date = imSession.getDate();
                }

                im = new IMEntry(sessionDBID, participants, lastMessage, date);
                Log.d("IMEntry", "entry: " + im.toString());
            }
            return im;
        }

        @Override
        public String[] getColumnNames() {
            return DISPLAY_NAMES;
        }

        /**
         * Loads every participant of the session with its status and joins them into one shortened
         * display string.
         */
        private String getParticipants(int sessionDBID) {
            List<Participant> participants = mIMDb.getAllStatusParticipantsBySessionDBID(sessionDBID);
            String participantNames = PresenceUIEngine.shortenParticipantNames(participants);
            return participantNames;
        }
    }

    /**
     * One search hit: the session's database id plus display strings already formatted for the
     * list.
     */
    public static final class IMEntry {
        private int mSessionDBID;
        private String mParticipantNames;
        private String mLastMessage;
        private String mDate;

        public IMEntry(int session, String participants,
                String message, String date) {
            mSessionDBID = session;
            mParticipantNames = participants;
            mLastMessage = message;
            mDate = date;
        }

        public int getSessionBDID() {
            return mSessionDBID;
        }

        public String getParticipants() {
            return mParticipantNames;
        }

        public String getLastMessages() {
            return mLastMessage;
        }

        public String getDate() {
            return mDate;
        }

        @Override
        public String toString() {
            StringBuilder buf = new StringBuilder();
            buf.append("IM[").append("session=").append(mSessionDBID);
            buf.append("; parts=").append(mParticipantNames);
            buf.append("; lastMsg=").append(mLastMessage);
            buf.append("; date=").append(mDate);
            buf.append("]");
            return buf.toString();
        }
    }
}
