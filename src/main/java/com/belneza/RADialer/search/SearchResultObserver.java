package com.belneza.RADialer.search;

import com.belneza.RADialer.search.SearchableService.SearchType;

/**
 * Used by implementers of search contexts for the purposes of reporting search results. 
 */
public interface SearchResultObserver {
	
	/**
	 * This callback method is invoked when a search is complete. 
	 * 
     * @param searchType the search type that was used for the search
     * @param requestId the unique request id for this search
     * @param resultSet a handle to a {@link SearchResultSet} cursor that the observer must 
     *            close when done.
     * @param error any search error that occurred    
	 */
	public void onSearchComplete(SearchType searchType, 
	        long requestId, SearchResultSet<?> resultSet, SearchError error);
}
