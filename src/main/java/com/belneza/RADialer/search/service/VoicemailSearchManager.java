/*
 * Runs a voicemail search through a network command and delivers the records to a search observer.
 * doSearch cancels any running VoicemailQueryTask, obtains the shared session host once, and
 * starts a new task with the query. The task's background thread sends a VoicemailSearchCommand
 * with itself as the response listener. It then waits on its own monitor until
 * commandResponseSuccess or commandResponseFail records the outcome and wakes it. onPostExecute
 * turns a recorded exception into a SearchError and hands the VoicemailSearchResultSet, or null,
 * to the observer.
 */
package com.belneza.RADialer.search.service;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.belneza.RADialer.search.SearchError;
import com.belneza.RADialer.search.SearchResultObserver;
import com.belneza.RADialer.search.SearchResultSet;
import com.belneza.RADialer.search.SearchTask;
import com.belneza.RADialer.search.SearchableService;
import com.belneza.cas.network.CASException;
import com.belneza.cas.network.CASResult;
import com.belneza.cas.network.ICASResponseListener;
import com.belneza.cas.network.android.AndroidSessionHost;
import com.belneza.cas.network.android.VoicemailSearchCommand;
import com.belneza.cas.network.command.VoicemailCommand;

import java.util.Vector;

public class VoicemailSearchManager implements SearchableService {

    private static VoicemailSearchManager theInstance;

    private VoicemailQueryTask mQueryTask;
    /**
     * Fetched on the first doSearch and passed to every later task.
     */
    private AndroidSessionHost mSessionHost;

    private VoicemailSearchManager() {
    }

    public static VoicemailSearchManager getInstance() {
        if (theInstance == null) {
            theInstance = new VoicemailSearchManager();
        }

        return theInstance;
    }

    private static final class VoicemailQueryTask extends SearchTask implements ICASResponseListener {

        private AndroidSessionHost mSessionHost;
        private Vector<VoicemailCommand.VoicemailEntry> mVoicemails;
        private CASException mException;
        /**
         * Set by either response callback under the task's lock; doInBackground waits until it is
         * true.
         */
        private boolean mResponseReceived;

        public VoicemailQueryTask(Context context, SearchResultObserver observer, long reqId, AndroidSessionHost sessionHost) {
            super(SearchableService.SearchType.VOICEMAIL_SEARCH, context, observer, reqId);
            this.mSessionHost = sessionHost;
        }

        @Override
        protected SearchResultSet<?> doInBackground(String... params) {

            if (isCancelled()) {
                return null;
            }

            String searchStr = null;
            if (params != null && params.length > 0) {
                searchStr = params[0];
            }

            // Stays null when the command fails or returns no vmRecords, so the observer then gets
            // a null result.
            VoicemailSearchResultSet results = null;
            if (searchStr != null) {
                if (mContext == null) {
                    return null;
                }

                VoicemailSearchCommand searchCmd = new VoicemailSearchCommand();
                searchCmd.searchForVoicemail(mSessionHost, this, searchStr);

                try {
                    // The loop rechecks the flag after each wake-up, so a response that arrives
                    // before wait() is reached is still seen.
                    synchronized (this) {
                        while (!mResponseReceived) {
                            this.wait();
                        }

                        if (mVoicemails != null) {
                            results = new VoicemailSearchResultSet(mVoicemails, 1 );
                            mVoicemails = null;
                        }
                    }

                } catch (InterruptedException  e) {
                    // cancel(true) interrupts this thread while it waits; the interrupt flag is
                    // restored and no result is returned.
                    Thread.currentThread().interrupt();
                    return null;
                }
            } else {
                // A null query sends no command and returns a result set with no records, whose
                // getResultSize is 0.
                mVoicemails = null;
                results = new VoicemailSearchResultSet(mVoicemails, 1 );
            }

            return doInBackgroundFinished(results);
        }

        @Override
        protected void onPostExecute(SearchResultSet<?> result) {

            CASException error = mException;
            mException = null;

            SearchError searchErr = null;
            if (error != null) {
                // The error code is always -1; only the exception's text tells failures apart.
                searchErr = new SearchError(-1, error.toString() );
            }

            if (mListener != null ) {
                mListener.onSearchComplete(mSearchType, mReqId, (SearchResultSet<?>)result, searchErr);
            }
        }

        @Override
        public void commandResponseSuccess(CASResult results) {
            // The records are stored before the lock is taken and the waiting thread is woken.
            mVoicemails = (Vector<VoicemailCommand.VoicemailEntry> )results.get("vmRecords");
            synchronized(this) {
                mResponseReceived = true;
                this.notifyAll();
            }
        }

        @Override
        public void commandResponseFail(CASException exception) {
            mException = exception;
            synchronized(this) {
                mResponseReceived = true;
                this.notifyAll();
            }
        }

    }

    @Override
    public boolean doSearch(Context context, SearchResultObserver listener,
            long reqId, String searchStr, Object extra) {
        synchronized(this) {
            if (mQueryTask != null) {
                mQueryTask.cancel(true);
                mQueryTask = null;
            }

            if (mSessionHost == null) {
                mSessionHost = AndroidSessionHost.getInstance();
            }

            mQueryTask = new VoicemailQueryTask(context, listener, reqId, mSessionHost);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
                mQueryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchStr);
            else
                mQueryTask.execute(searchStr);

            return true;
        }
    }

    public static final class VoicemailSearchResultSet extends SearchResultSet<VoicemailCommand.VoicemailEntry> {

        private static final String[] DISPLAY_NAMES = new String[] {
            "_id", "callerName"
        };

        private Vector<VoicemailCommand.VoicemailEntry> mVmRecords;

        /**
         * vmRecords may be null, as for a null query.
         */
        public VoicemailSearchResultSet(Vector<VoicemailCommand.VoicemailEntry> vmRecords, int selected) {
            super(null, selected);
            this.mVmRecords = vmRecords;
        }

        public Vector<VoicemailCommand.VoicemailEntry> getVoiceMailRecords() {
            return this.mVmRecords;
        }

        @Override
        protected VoicemailCommand.VoicemailEntry populateObject() {
            VoicemailCommand.VoicemailEntry entry = null;
            int pos = getPosition();
            // Positions outside 0 to getCount()-1 return null instead of reading the vector.
            if (pos > -1 && pos < getCount()) {
                entry = mVmRecords.elementAt(pos);
            }

            return entry;
        }

        @Override
        public int getColumnCount() {
            // Matches the two names in DISPLAY_NAMES.
            return 2;
        }

        @Override
        public String[] getColumnNames() {
            return DISPLAY_NAMES;
        }

        @Override
        public int getResultSize() {
            return (mVmRecords == null) ? 0 : mVmRecords.size();
        }

    }

}
