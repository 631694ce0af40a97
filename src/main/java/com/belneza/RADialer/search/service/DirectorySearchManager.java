/*
 * Runs enterprise directory name searches in the background and reports them to a
 * SearchResultObserver. doSearch cancels any running task, then starts a DirectoryQueryTask that
 * either filters the local directory table by name or sends a directory user query through
 * TransMgrApi. In the remote case the reply replaces the whole local table, which is then read
 * back as a cursor. DirectorySearchResultSet turns each cursor row into a DirectoryUserEntry for
 * the observer. A separate listener list lets other components be told to reset to directory
 * search.
 */
package com.belneza.RADialer.search.service;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.belneza.RADialer.DirectoryDatabase;
import com.belneza.RADialer.jni.transmgr.DirectoryUserEntry;
import com.belneza.RADialer.jni.transmgr.DirectoryUserQueryRsp;
import com.belneza.RADialer.jni.transmgr.TransMgrApi;
import com.belneza.RADialer.search.SearchError;
import com.belneza.RADialer.search.SearchResultObserver;
import com.belneza.RADialer.search.SearchResultSet;
import com.belneza.RADialer.search.SearchTask;
import com.belneza.RADialer.search.SearchableService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DirectorySearchManager implements SearchableService {
	/**
	 * Column order matters: populateObject reads column 0 as the user id and column 1 as the full
	 * name.
	 */
	private static final String[] PROJECTION = new String[] { "_id",
			"full_name"};

	/**
	 * The argument is wrapped in percent signs, so this matches the text anywhere in the name,
	 * e.g. "ann" becomes "%ann%" and matches "Joanne".
	 */
	private static final String SELECTION = "full_name like ?";

	private static final String SORT_ORDER = "full_name ASC";

	/**
	 * Created lazily on the first getInstance call and kept for the life of the process.
	 */
	private static DirectorySearchManager theInstance;

	public static DirectorySearchManager getInstance() {
		if (theInstance == null) {
			theInstance = new DirectorySearchManager();
		}
		return theInstance;
	}

	private DirectoryDatabase mDirectoryDb;
	private DirectoryQueryTask mQueryTask;
    /**
     * Copy-on-write, so notifyResetDirectorySearch can iterate while listeners add or remove
     * themselves during a callback.
     */
    private CopyOnWriteArrayList<DirectorySearchListener> mDirSearchObservers = new CopyOnWriteArrayList<DirectorySearchManager.DirectorySearchListener>();

	private DirectorySearchManager() {
	}

	@Override
	public boolean doSearch(Context context, SearchResultObserver listener,
			long reqId, String searchString, Object param) {
		// Locking on the manager makes cancel-and-replace of mQueryTask atomic, so only the newest
		// task stays referenced and the earlier one is cancelled.
		synchronized (this) {
			if (mQueryTask != null) {
				// cancel(true) also interrupts the worker; the old task then returns null at its
				// isCancelled checks instead of storing its reply.
				mQueryTask.cancel(true);
				mQueryTask = null;
			}

			// The database handle comes from the first caller's context and is reused on later
			// calls.
			if (mDirectoryDb == null) {
				mDirectoryDb = DirectoryDatabase.getInstance(context);
			}

			// Only a Boolean true in param selects the local search; null or any other type falls
			// through to the remote query.
			boolean localSearch = false;
			if (param instanceof Boolean) {
				localSearch = ((Boolean) param).booleanValue();
			}
			mQueryTask = new DirectoryQueryTask(mDirectoryDb, listener, reqId,
					localSearch);
			// From Honeycomb on, plain execute runs tasks one at a time, so the thread pool
			// executor lets this search run without waiting behind other tasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                AsyncTaskInstrumentation.executeOnExecutor(mQueryTask, AsyncTask.THREAD_POOL_EXECUTOR, searchString);
			} else {
                AsyncTaskInstrumentation.execute(mQueryTask, searchString);
			}

			return true;
		}
	}

	/**
	 * Static nested, so the task holds no reference to the manager and works only through the
	 * database handle passed in.
	 */
	private static final class DirectoryQueryTask extends SearchTask {
		private DirectoryDatabase mDirectoryDb;
		/**
		 * Stays -1 when TransMgrApi returns no response, so the observer then sees status -1 with
		 * the failure reason.
		 */
		private int mReqStatus = -1;
		private String mReqReason;
		private boolean mLocalSearch;

        public DirectoryQueryTask(DirectoryDatabase directorDb, SearchResultObserver listener,
				long reqId, boolean localSearch) {
            // No context is passed; the task needs only the database handle.
            super(SearchableService.SearchType.ENTERPRISE_CONTACTS_SEARCH, null, listener, reqId);
			mDirectoryDb = directorDb;
			mLocalSearch = localSearch;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected SearchResultSet<?> doInBackground(String... params) {
			// Checked before any work, so a task cancelled while still queued runs no query.
			if (isCancelled()) {
				return null;
			}

			String query = null;
			if (params != null && params.length > 0) {
				query = params[0];
			}

			SearchResultSet<DirectoryUserEntry> result = null;
			// Local search reads only the cached table and reports status 0 with an empty reason.
			if (mLocalSearch) {
				Cursor cursor = mDirectoryDb.queryDatabase(PROJECTION,
						SELECTION, new String[] { "%" + query + "%" },
						SORT_ORDER);
				result = new DirectorySearchResultSet(cursor, 1);
				mReqStatus = 0;
				mReqReason = "";
			} else {
				// Only the query text is sent; every other filter argument is null.
				DirectoryUserQueryRsp respt = TransMgrApi
						.DirectoryUserQueryProxy(query, null, null, null, null,
								null, null, null, null);
				if (respt == null) {
					mReqReason = "Failed to create directory query request";
				} else {
					mReqStatus = respt.getStatus();
					mReqReason = respt.getReason();

					List<DirectoryUserEntry> users = respt.getUserList();
					if (users != null) {
						// Holding the database lock across the cancel check, delete, save and read
						// keeps another task's reply from interleaving with this one.
						synchronized (mDirectoryDb) {
							// A newer search cancelled this one, so its reply must not be stored.
							if (isCancelled()) {
								return null;
							}
							// The cached table is replaced wholesale, so later local searches see
							// only the users from the latest stored remote reply.
							mDirectoryDb.deleteAll();
							mDirectoryDb.save(users);

							// "%" + "" + "%" is "%%", which matches every non-null name, so the
							// cursor returns all the rows just saved, sorted by name.
							Cursor cursor = mDirectoryDb.queryDatabase(PROJECTION,
									SELECTION, new String[] { "%" + "" + "%" },
									SORT_ORDER);
							result = new DirectorySearchResultSet(cursor, 1);
						}
					}
				}
			}

			// result is still null here when the request failed or the server sent no user list.
			return doInBackgroundFinished(result);
		}

		@Override
		protected void onPostExecute(SearchResultSet<?> result) {
			// An error object is built on every completion, including success, so the observer
			// must read its status and reason rather than test it for null.
			SearchError error = new SearchError(mReqStatus, mReqReason);
			if (mListener != null) {
				mListener.onSearchComplete(mSearchType, mReqId, result, error);
			}
		}
	}

	/**
	 * A {@link SearchResultSet} backed by a cursor on the local directory
	 * database.
	 */
	public static final class DirectorySearchResultSet extends
			SearchResultSet<DirectoryUserEntry> {
		private final static String[] DISPLAY_NAMES = {"_id",
                    "fullName",
                    };

		public DirectorySearchResultSet(Cursor cursor, int indexingColumn) {
			super(cursor, indexingColumn);
		}

		/**
		 * Fields are read by position, so this relies on the cursor using PROJECTION's column
		 * order.
		 */
		@Override
        protected DirectoryUserEntry populateObject() {
            DirectoryUserEntry entry = null;
            Cursor cursor = getCursor();
            if (cursor != null) {
                int i = 0;
                entry = new DirectoryUserEntry();

                entry.setUserId(cursor.getString(i++));
                entry.setFullName(cursor.getString(i++));

            }
            return entry;
        }

		@Override
		public String[] getColumnNames() {
			return DISPLAY_NAMES;
		}

		@Override
		public int getColumnCount() {
			return DISPLAY_NAMES.length;
		}
	}

	// Dir search Observer
	public void addDirectorySearch(DirectorySearchListener obs) {
		// Removing first means registering the same listener twice leaves a single entry.
		mDirSearchObservers.remove(obs);
		mDirSearchObservers.add(obs);
	}

	public interface DirectorySearchListener {
		void resetToDirectorySearch();
	}

	public void removeDirectorySearch(DirectorySearchListener obs) {
		mDirSearchObservers.remove(obs);
	}

	/**
	 * Calls resetToDirectorySearch on each listener registered when iteration starts; changes made
	 * during the loop take effect on the next call.
	 */
	public void notifyResetDirectorySearch() {

		for (DirectorySearchListener dirObserver : mDirSearchObservers) {
			dirObserver.resetToDirectorySearch();
		}
	}
}
