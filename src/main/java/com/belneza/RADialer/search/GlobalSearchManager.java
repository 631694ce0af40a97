package com.belneza.RADialer.search;

import android.content.Context;

import com.belneza.RADialer.jni.ax.AxUtils;
import com.belneza.RADialer.search.SearchableService.SearchType;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Random;

/**
 * Class responsible for asynchronous searching of the contacts, call log and
 * electronic call objects.
 * This class stores references to different {@link SearchableService} that perform actual search , 
 * registers itself as a listener for the search results and forwards the search results
 * to the observer that requested the search.
 *
 * Observer are required to implement the {@link SearchObserver} interface
 */
public final class GlobalSearchManager implements SearchResultObserver {
	private final static String TAG = "GlobalSearchManager";

	/**
	 * Observers monitor the progress of search activities by implementing this
	 * interface.
	 */
	public interface SearchObserver {
		/**
		 * This callback method is invoked as the search progresses.
		 * 
		 * @param searchType
		 *            the search type that was used to perform the search
		 * @param resultSet
		 *            a handle to a {@link SearchResultSet} cursor that the observer must 
		 *            close when done.
		 * @param error
		 *            any search error that occurred    
		 */
		public abstract void onSearchResults(SearchType searchType,
				SearchResultSet<?> resultSet, SearchError error);
	}

	/**
	 * Handle to the singleton object
	 */
	private static GlobalSearchManager theInstance = null;

	/**
	 * Random number generator for creating new request ids
	 */
	private Random mReqGen;

	/**
	 * Map of all search services
	 */
	private Hashtable<SearchType, SearchableService> mServiceMap;

	/**
	 * Map for ongoing requests
	 */
	private RequestMap mRequestMap;

	/**
	 * Constructor
	 */
	private GlobalSearchManager() {
		// Request ids are random values from the full long range, so they say nothing about the
		// order in which requests were made.
		mReqGen = new Random(System.currentTimeMillis());
		// Sized to the number of search types, since each type holds at most one service.
		mServiceMap = new Hashtable<SearchType, SearchableService>(SearchType.values().length);
		mRequestMap = new RequestMap();
		log(4, 7, TAG, "GlobalSearchManager() - Singleton instance created");
	}

	/**
	 * Returns a reference to the singleton object of this class
	 * @return GlobalSearchManager the singleton object
	 */
	public static GlobalSearchManager getInstance() {
		if (theInstance == null) {
			theInstance = new GlobalSearchManager();
		}
		return theInstance;
	}

	/**
	 * Registers a searchable service with this manager
	 * @param searchType  the type of search offered by this service
	 * @param newService  the service implementation
	 */
	public synchronized void registerSearchService(SearchType searchType, SearchableService newService) {
	    // A second registration for the same type replaces the earlier service.
	    mServiceMap.put(searchType, newService);
	    log(4, 7, TAG, "registerSearchService() - Search service registered. newService= " + newService);
	}

    /**
     * Unregisters a search service from this manager
     * @param searchType  the type of search offered by this service
     */
    public synchronized void unregisterSearchService(SearchType searchType) {
        mServiceMap.remove(searchType);
        log(4, 7, TAG, "unregisterSearchService() - Search service removed. searchType= " + searchType);
    }

    /**
     * Finds a registered {@link SearchableService} for specified search type
     * @param searchType the search type of the service
     * @return the {@link SearchableService}
     */
    public SearchableService findSearchService(SearchType searchType) {
        // Returns null when no service is registered for the type.
        return mServiceMap.get(searchType);
    }

    /**
     * Performs a search on a particular search context.
     * @param ctx the Android application context
     * @param observer the observer to receive the results
     * @param searchType  the type of search offered by this service
     * @param filterPattern some text to filter the matching results 
     * @param extra extra info for the search
     */
    public void search(Context ctx, SearchObserver observer, SearchType searchType, String filterPattern, Object extra) {
        // Without an observer no request is recorded, because results would have nowhere to go.
        if (observer == null) {
            log(2, 7, TAG, "search_s() - search missing observer");
            return;
        }

        // If no service is registered for the type, nothing runs and the observer is never called.
        SearchableService service = mServiceMap.get(searchType);
        if (service != null) {
            long reqId;
            // Id creation and request replacement happen under the manager lock, which
            // onSearchComplete also holds, so a result cannot arrive between the two.
            synchronized(this) {
                reqId = mReqGen.nextLong();
                // A single-type search expects exactly one result. Each observer has at most one
                // live request, and adding a new one hands back the one it replaced.
                SearchRequest prevReq = mRequestMap.addNewRequest(reqId, 1, observer);

                if (prevReq != null && !prevReq.isSearchComplete()) {
                    log(4, 7, TAG, "search_s() - Previous request incomplete. reqId= " + prevReq.getId());
                    // The replaced request's id has already been unmapped, so its late results are
                    // treated as outdated and closed.
                    prevReq.finish();
                }
            }
            // This runs outside the lock so the manager lock is not held while the service starts
            // its work. The boolean result is ignored.
            service.doSearch(ctx, this, reqId, filterPattern, extra);
        }
    }

    /**
     * Overloaded search
     */
    public void search(Context ctx, SearchObserver observer, SearchType searchType, String filterPattern) {
        search(ctx, observer, searchType, filterPattern, null);
    }

    /**
     * Performs a global search across all search contexts.
     *  
     * @param ctx the Android application context
     * @param observer the observer to receive the results
     * @param filterPattern some text to filter the matching results 
     */
    public void search(Context ctx, SearchObserver observer, String filterPattern) {
        if (observer == null) {
            log(2, 7, TAG, "search_g() - search missing observer");
            return;
        }

        SearchType tmpSearchType;
        long reqId;
        synchronized(this) {
            reqId = mReqGen.nextLong();
            // The expected result count is the number of services registered at this moment,
            // excluding the enterprise contacts service, which global search skips.
            SearchRequest prevReq = mRequestMap.addNewRequest(reqId, mServiceMap.size()
                    - (mServiceMap.containsKey(SearchType.ENTERPRISE_CONTACTS_SEARCH) ? 1 : 0), observer);

            if (prevReq != null && !prevReq.isSearchComplete()) {
                log(4, 7, TAG, "search_g() - Previous request incomplete. reqId= " + prevReq.getId());
                prevReq.finish();
            }
        }

        for (Iterator<SearchType> searchTypeIter = mServiceMap.keySet().iterator(); searchTypeIter.hasNext(); ) {
            tmpSearchType = searchTypeIter.next();
            // Enterprise contacts must be excluded from global search
            if(tmpSearchType == SearchType.ENTERPRISE_CONTACTS_SEARCH) {
                continue;
            }
            // Launch a search task
            SearchableService service = mServiceMap.get(tmpSearchType);
            // Every service reports with the same reqId, so all results count against one request.
            service.doSearch(ctx, this, reqId, filterPattern, null);
        }
    }

    /**
     * Cancels search associated with a observer    
     * @param observer the {@link SearchObserver} associated with the search
     */
    public void cancelSearch(SearchObserver observer) {
    	if (observer != null) {
    		// Unmapping the request means later results for it are closed instead of delivered.
    		mRequestMap.removeRequestFromObserver(observer);
    	}
    }

    /**
     * IN: {@link SearchResultObserver#onSearchComplete(SearchType, long, SearchResultSet, SearchError)}
     */
    @Override
    public synchronized void onSearchComplete(SearchType searchType, long requestId, SearchResultSet<?> resultSet,
            SearchError error) {
        // A result whose id was unmapped by a newer search or by cancelSearch finds no observer
        // here.
        SearchObserver targetObserver = mRequestMap.findObserverByRequestId(requestId);
        log(4, 7, TAG, "onSearchComplete() - reqId= " + requestId + ", type= " + searchType + ", observer= " + targetObserver);

        boolean handled = false;
        if (targetObserver == null) {
            log(2, 7, TAG, "onSearchComplete() - Outdated search result for reqId= " + requestId + ", type= " + searchType);
        } else {
            SearchRequest searchRequest = mRequestMap.findRequestByObserver(targetObserver);
            if (searchRequest == null) {
                log(2, 7, TAG, "onSearchComplete() - Outdated search result for reqId= " + requestId + ", type= " + searchType + ", observer= " + targetObserver);
            } else {
                // The count is decremented before the check, so the last expected result removes
                // the request and is still delivered.
                searchRequest.onSearchResultReceived();
                if (searchRequest.isSearchComplete()) {
                    log(8, 7, TAG, "onSearchComplete() - Global search completed for reqId= " + requestId + ", observer= " + targetObserver);
                    // The request is removed before notifying. This lets a search started from
                    // inside onSearchResults register cleanly without this removal discarding it.
                    mRequestMap.removeRequestFromObserver(targetObserver);
                }
                // Ownership of resultSet passes to the observer, which must close it.
                targetObserver.onSearchResults(searchType, resultSet, error);
                handled = true;
            }
        }
        // Undelivered results are closed here so their cursors are released. resultSet may be null
        // when the search reported an error.
        if (!handled && resultSet != null) {
            resultSet.close();
        }
    }

    /**
     * Container class for a search request.
     * This class only contains fields relevant to a global search request.
     * If the request is not used for global search, some of the fields
     * may be invalid 
     */
    private final static class SearchRequest {
        private long mReqId;
        /**
         * Counts down once per received result. With 3 services the request completes after the
         * third result.
         */
        private int mRemainingSearches;

        /**
         * Constructor
         */
        SearchRequest(long id, int remainingSearches) {
            mReqId = id;
            mRemainingSearches = remainingSearches;
        }

        /**
         * @return the request id
         */
        public long getId() {
            return mReqId;
        }

        /**
         * Tracks search completion for this request
         */
        public void onSearchResultReceived() {
            mRemainingSearches--;
        }

        /**
         * Checks if search is complete
         * @return true if search complete
         */
        public boolean isSearchComplete() {
            // Uses < 1 rather than == 0, so results counted after finish() still read as complete.
            return mRemainingSearches < 1;
        }

        /**
         * Indicates the search loop is no longer valid
         */
        public void finish() {
            // Forces isSearchComplete() to true at once.
            mRemainingSearches = 0;
        }

        /**
         * hashCode and equals both use only the request id, which keeps them consistent.
         */
        @Override
        public int hashCode() {
            // Let Long calculate our hashcode for us
            return Long.valueOf(mReqId).hashCode();
        }

        @Override
        public boolean equals(Object o) {
            // Check that request id is same
            if (o instanceof SearchRequest) {
                return mReqId == ((SearchRequest)o).mReqId;
            }
            return false;
        }
    }

    /**
     * Class to manage request for global search
     */
    private final static class RequestMap {
        // Map to store request by Observer
        private Hashtable<SearchObserver, SearchRequest>  mRequestMap;
        // Map to store target search Observer by request-id
        private Hashtable<Long, SearchObserver> mObserverMap;

        /**
         * Constructor
         */
        RequestMap() {
            // Both maps change together: each observer maps to its one request, and that request's
            // id maps back to the observer.
            mRequestMap = new Hashtable<SearchObserver, SearchRequest>(8);
            mObserverMap = new Hashtable<Long, SearchObserver>(8);
        }

        /**
         * Retrieves a {@link SearchObserver} for a search request
         * @param reqId the id for the search request
         * @return the {@link SearchObserver}
         */
        public synchronized SearchObserver findObserverByRequestId(long reqId) {
            return mObserverMap.get(reqId);
        }

        /**
         * Retrieves a {@link SearchRequest} for a search request
         * @param observer the {@link SearchObserver}
         * @return the {@link SearchRequest}
         */
        public synchronized SearchRequest findRequestByObserver(SearchObserver observer) {
            return mRequestMap.get(observer);
        }

        /**
         * Adds a new request to the request map
         * @param reqId the request id
         * @param resultCount the number of expected results for the request
         * @param observer the {@link SearchObserver}    
         * @return previous request
         */
        public synchronized SearchRequest addNewRequest(long reqId, int resultCount, SearchObserver observer) {
            SearchRequest prevReq = mRequestMap.get(observer);

            // Remove stale references
            if (prevReq != null) {
                // The replaced request's id is dropped so its late results find no observer.
                mObserverMap.remove( Long.valueOf(prevReq.getId()) );
            }

            mObserverMap.put(reqId, observer);
            // Hashtable.put returns the replaced request, or null if the observer had none.
            return mRequestMap.put(observer, new SearchRequest(reqId, resultCount));
        }

        /**
         * Removes a request from an observer
         * @param observer the target {@link SearchObserver}
         */
        public synchronized void removeRequestFromObserver(SearchObserver observer) {
            // The request is finished as well as removed, so anyone still holding it sees it as
            // complete.
            SearchRequest req = mRequestMap.remove(observer);
            if (req != null) {
                req.finish();
                mObserverMap.remove( Long.valueOf(req.getId()) );
            }
        }
    }

	
	/**
     * Logs a message
     * 
     * @param level
     *            the log level
     * @param source
     *            the log source
     * @param clazz
     *            the class name
     * @param logMsg
     *            the log message
     */
    private static void log(int level, int source, String clazz, String logMsg) {
        // The message is prefixed with the class name, e.g. "GlobalSearchManager.search_g() -
        // search missing observer".
        AxUtils.axLog(level, source, String.format("%s.%s", clazz,logMsg));
    }
}
