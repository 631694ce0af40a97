/*
 * Searches calendar meetings by text in the background and reports the matches to a
 * SearchResultObserver. doSearch cancels any running task and starts a MeetingQueryTask, which
 * asks CalendarEventManager for a MeetingCursor and wraps it in an anonymous SearchResultSet. The
 * cursor itself turns each visited row into a MeetingEvent, and the observer receives the set with
 * a null error.
 */
package com.belneza.RADialer.search.service;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.belneza.RADialer.calendar.CalendarEventManager;
import com.belneza.RADialer.calendar.dao.MeetingDAO;
import com.belneza.RADialer.search.SearchResultObserver;
import com.belneza.RADialer.search.SearchResultSet;
import com.belneza.RADialer.search.SearchTask;
import com.belneza.RADialer.search.SearchableService;

/**
 * Searches calendar meetings by text.
 */
public class MeetingSearchManager implements SearchableService {
	private static MeetingSearchManager theInstance;

	public static MeetingSearchManager getInstance() {
		if (theInstance == null) {
			theInstance = new MeetingSearchManager();
		}
		return theInstance;
	}

	/**
	 * Only the newest task is kept; each doSearch cancels the previous one before replacing it.
	 */
	private MeetingQueryTask mQueryTask;

	private MeetingSearchManager() {
	}

	@Override
	public boolean doSearch(Context context, SearchResultObserver listener,
			long reqId, String searchString, Object param) {
		// Locking on the manager makes cancel-and-replace of mQueryTask atomic.
		synchronized (this) {
			if (mQueryTask != null) {
				mQueryTask.cancel(true);
				mQueryTask = null;
			}

			mQueryTask = new MeetingQueryTask(context, listener, reqId);
			// From Honeycomb on, plain execute runs tasks serially; the thread pool executor lets
			// this search start without waiting.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                AsyncTaskInstrumentation.executeOnExecutor(mQueryTask, AsyncTask.THREAD_POOL_EXECUTOR, searchString);
			} else {
                AsyncTaskInstrumentation.execute(mQueryTask, searchString);
			}

			return true;
		}
	}

	/**
	 * Static nested, so it takes its context from the constructor rather than the manager; no
	 * database handle is cached.
	 */
	private static final class MeetingQueryTask extends SearchTask {
		public MeetingQueryTask(Context context, SearchResultObserver listener,
				long reqId) {
            super(SearchableService.SearchType.MEETINGS_SEARCH, context, listener, reqId);
		}

		private static final String[] DISPLAY_NAMES = {
					"_id",
					"title",
					"meeting"
			};
		@Override
		protected SearchResultSet<?> doInBackground(String... params) {
			if (isCancelled()) {
				return null;
			}

			String query = null;
			if (params != null && params.length > 0) {
				query = params[0];
			}

			MeetingDAO.MeetingCursor cursor = null;
			// A null query leaves the cursor null, and populateObject then returns null.
			if (query != null) {
				cursor = CalendarEventManager.getInstance(mContext)
						.findMeetingsByText(query);
			}

			SearchResultSet<MeetingDAO.MeetingEvent> result = new SearchResultSet<MeetingDAO.MeetingEvent>(
					cursor, 2) {
				@Override
				protected MeetingDAO.MeetingEvent populateObject() {
					MeetingDAO.MeetingEvent meeting = null;
					// The cast holds because the only cursor given to this set is the
					// MeetingCursor above, or null.
					MeetingDAO.MeetingCursor cursor = (MeetingDAO.MeetingCursor) getCursor();
					if (cursor != null) {
						meeting = cursor.getMeeting();
					}
					return meeting;
				}

				@Override
				public String[] getColumnNames() {
					return DISPLAY_NAMES;
				}
			};
			return doInBackgroundFinished(result);
		}

		@Override
		protected void onPostExecute(SearchResultSet<?> result) {
			// A meeting search has no status to report, so the error argument is null.
			if (mListener != null) {
				mListener.onSearchComplete(mSearchType, mReqId, result, null);
			}
		}
	}
}
