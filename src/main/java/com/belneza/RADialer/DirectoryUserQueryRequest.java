/*
 * Runs a directory user search through TransMgrApi with a single query string, passing null for
 * every other argument, and keeps the status, reason and user list for the getters. Callers set
 * the string, call Query, then read the results.
 */
package com.belneza.RADialer;

import com.belneza.RADialer.jni.transmgr.DirectoryUserEntry;
import com.belneza.RADialer.jni.transmgr.DirectoryUserQueryRsp;
import com.belneza.RADialer.jni.transmgr.TransMgrApi;

import java.util.List;

public class DirectoryUserQueryRequest extends RAMRRequest {
	
	private int queryResult = 0;
	private String queryResultReason = null;
	private String queryStr;
	private List <DirectoryUserEntry> listUserEntries = null;
	
	public int getQueryResult() {
		return queryResult;
	}

	public String getQueryReason() {
		return queryResultReason;
	}
	
	public void setQueryString(String queryString) {
		this.queryStr = queryString;
	} 
	
	public List <DirectoryUserEntry> getListUserEntries () {
		return listUserEntries;
	}
	
	public boolean Query() {
		DirectoryUserQueryRsp response = TransMgrApi.DirectoryUserQueryProxy(queryStr, null, null, null, null, null, null, null, null);
		// With no response, the status becomes -1 with a fixed reason, and the user list keeps its
		// previous value, which is null on a first call.
		if( response == null ) {
			queryResult = -1;
			queryResultReason = "no RAMP response returned";
		}
		else
		{
			queryResult = response.getStatus();
			queryResultReason = response.getReason();
			listUserEntries = response.getUserList();
		}
			
		// Statuses 0 and 6 both return true. For example, status 6 still exposes whatever list the
		// response carried.
		if( queryResult != 0 && queryResult != 6)
			return false;

		
		return true;
	}
	
}
