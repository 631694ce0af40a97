package com.belneza.RADialer.jni.ax;

import java.net.HttpURLConnection;

/**
 * 
 * Base class for the HTTP GET/POST implementations used by AxHTTPClientAndroid.
 *
 */
public abstract class AxHTTPClientAndroidObject
{
	public static class HTTPResponse {
		public String result;
		public int responseCode;
		public String message;
		public Exception exception;
		public HTTPResponse() {
			responseCode = -1;
		}
		public boolean isError() {
			return
					exception != null ||
					responseCode == HttpURLConnection.HTTP_MOVED_PERM  || // 301
					responseCode == HttpURLConnection.HTTP_MOVED_TEMP  || // 302
					responseCode >= HttpURLConnection.HTTP_BAD_REQUEST;   // 400
		}
		/**
		 * @return A String containing a message about the error that has occured.
		 */
		public String getErrorMessage() {
			String errMsg = "";

			if (isError()) {
				if (exception == null) {
					errMsg = message;

					if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
						// Too many redirects could have occurred
						errMsg += ". Too many redirects.";
					}
				}
				else {
					errMsg = exception.getMessage();
				}
			}

			return errMsg;
		}
	}
	protected HTTPResponse lastHTTPResponse = null;
	
	/**
	 * Performs an HTTP POST request synchronously or asynchronously. Please use {@code AxHTTPClientAndroid} instead of using this method directly.
	 * @param reference object of AxHTTPClientAndroid for which this method is called.
	 * @param url on which HTTP request is sent.
	 * @param headers containing key value pairs to be set to HTTP POST request different-key:value pairs should be separated by '\n'.
	 * @param body of HTTP post request.
	 * @param cookie to be sent with the request.
	 * @param async whether asynchronously or synchronously. If it is false, the HTTP request is performed synchronously.
	 * @param timeout this is a timeout in milliseconds for the HTTP message being sent.
	 * @return the response as a String.
	 */
	public abstract String post(AxHTTPClientAndroid reference, String url, String headers, String body, String cookie, boolean async , long timeout);
	
	/**
	 * Performs an HTTP GET request synchronously. Please use {@code AxHTTPClientAndroid} instead of using this method directly.
	 * @param reference object of AxHTTPClientAndroid for which this method is called.
	 * @param url on which GET request is sent.
	 * @return the response as a String.
	 */
	public abstract String get(AxHTTPClientAndroid reference, String url); 

	/**
	 * Cancels the HTTP request sent using either GET or POST request. 
	 */
	public abstract void cancel();
	
	/**
	 * Returns the last {@code HTTPResponse}.
	 * @return An {@code HTTPResponse} containing a response code and a result, or
	 * {@code null} if none has been set.
	 */
	public HTTPResponse getLastHTTPResponse() {	return lastHTTPResponse; }
}
