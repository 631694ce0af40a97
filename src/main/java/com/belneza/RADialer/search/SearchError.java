package com.belneza.RADialer.search;

/**
 * Wrapper class to provide error description and reasons to search clients when
 * an error is encountered.
 */
public final class SearchError {
	/**
	 * Both fields are final, so an error cannot change after construction.
	 */
	public final int mErrorCode;
	public final String mErrorReason;
	
	/**
	 * Constructor
	 * @param code
	 * @param reason
	 */
	public SearchError(int code, String reason) {
		mErrorCode = code;
		mErrorReason = reason;
	}
	/**
	 * Returns a string representation of this error
	 */
	@Override
	public String toString() {
	    return String.format("SearchError[code= %d, reason= %s", Integer.valueOf(mErrorCode), mErrorReason );
	}
}
