package com.belneza.RADialer.search;

import android.content.Context;

/**
 * An implemented of this interface can be processed
 * by {@link GlobalSearchManager} for performing searches.  
 */
public interface SearchableService {
    /** The search types supported by this manager */
    public enum SearchType {
        /**
         * Each type can have at most one service registered in GlobalSearchManager.
         * ENTERPRISE_CONTACTS_SEARCH is left out of global searches, and a service should report
         * exactly one result per request id.
         */
        LOCAL_CONTACTS_SEARCH, ENTERPRISE_CONTACTS_SEARCH, FAVORITES_SEARCH, BUDDIES_SEARCH, 
        RECENT_CALLS_SEARCH, IMS_SEARCH, MEETINGS_SEARCH, VOICEMAIL_SEARCH, SETTINGS_SEARCH, HELP_SEARCH,
    };
    
    /**
     * Performs a search offered by this service
     * 
     * @param context
     *            the search context
     * @param listener
     *            callback for search results
     * @param reqId
     *            the unique id for search request
     * @param nameOrNumberFilter
     *            the pattern to use to filter the results
     * @param extra
     *            extra info for the search
     */
    public boolean doSearch(Context context, SearchResultObserver listener, long reqId,
            String nameOrNumberFilter, Object extra);
}
