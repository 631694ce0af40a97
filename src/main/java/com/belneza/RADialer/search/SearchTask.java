package com.belneza.RADialer.search;

import android.content.Context;
import android.os.AsyncTask;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.tracing.Trace;
import com.belneza.RADialer.search.SearchableService.SearchType;

/**
 * Base class for any search tasks used by a {@link SearchableService}. The
 * implementation of this class must perform the actually search and return the
 * results through an implementation of a {@link SearchResultSet}
 * 
 */
public abstract class SearchTask extends AsyncTask<String, Integer, SearchResultSet<?>> implements TraceFieldInterface {

	/**
	 * Set through TraceFieldInterface by the New Relic agent.
	 */
	public Trace _nr_trace;

	/**
	 * The listener to which any results of this task should be reported to.
	 */
	protected final SearchResultObserver mListener;

	/**
	 * The long running task should be associated with this search type
	 */
	protected final SearchType mSearchType;

	/**
	 * The context in which search should happen
	 */
	protected Context mContext;
	
	/**
	 * The unique id of the search request
	 */
    protected final long mReqId;
	
	/**
	 * Constructor
	 * 
	 * @param searchType
	 *            the search type to associate this task with. Specified by
	 *            subclasses
	 * @param context
	 *            the search context
	 * @param listener
	 *            the {@link SearchResultObserver} to notify when results are
	 *            ready
	 * @param reqId
	 *            the unique id for this search request
	 */
	public SearchTask(SearchType searchType, Context context, SearchResultObserver listener,
	        long reqId) {
		mSearchType = searchType;
		mContext = context;
		mListener = listener;
        mReqId = reqId;
	}

	/**
	 * Convenience method for derived classes to call before returning from
	 * {@link #doInBackground(String...)}. This method will close the cursor
	 * returned from a search if {@link #isCancelled()} returns true
	 * and it will set resultset to null.
	 * 
	 */
	protected final SearchResultSet<?> doInBackgroundFinished(SearchResultSet<?> resultset) {
		// A cancelled AsyncTask never passes its result to onPostExecute, so the result set is
		// closed here or its cursor would stay open.
		if (isCancelled() && resultset != null) {
			resultset.close();
			resultset = null;
		}
		return resultset;
	}

	@Override
	public void _nr_setTrace(Trace trace) {
		try {
			_nr_trace = trace;
		} catch (Exception e) {}
	}
}
