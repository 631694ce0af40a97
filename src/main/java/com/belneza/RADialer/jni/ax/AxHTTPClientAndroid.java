package com.belneza.RADialer.jni.ax;

import com.belneza.RADialer.jni.ax.AxHTTPClientAndroidObject.HTTPResponse;
import com.belneza.RADialer.jni.rastunnel.RASTunnel;
import com.belneza.RADialer.jni.rastunnel.SyncHttpTunnel;
import com.belneza.RADialer.net.SyncHttp;

/**
 * HTTP client of the app (CAS requests) and of the native engine (SOAP requests). Each request
 * goes through the RAS tunnel (SyncHttpTunnel) while the tunnel is connected, and straight to the
 * server (SyncHttp) otherwise. The choice is made again for every request, since the tunnel comes
 * and goes.
 *
 * Failures do not throw by default: the body is returned, or null. After
 * setRaiseExceptionOnError(true) a failed request (an exception, a redirect that was not
 * followed, or a status of 400 and above) throws HttpRequestErrorException, which carries the
 * response.
 */
public class AxHTTPClientAndroid
{
	/**
	 * Thrown by IssueGetRequest and IssuePostRequest for a failed request when raising is on.
	 */
	public static class HttpRequestErrorException extends Exception
	{
		private static final long serialVersionUID = 1L;

		private final HTTPResponse m_result;

		public HttpRequestErrorException(HTTPResponse result)
		{
			super(result.getErrorMessage());
			m_result = result;
		}

		/**
		 * The failed response. responseCode stays -1 when no status was read.
		 */
		public HTTPResponse getResult()
		{
			return m_result;
		}
	}

	private boolean m_raiseExceptionOnError = false;

	private volatile boolean m_cancelled = false;

	/**
	 * The implementation running the current request, kept so that cancel() can reach it.
	 */
	private AxHTTPClientAndroidObject m_httpObject = null;

	/**
	 * Reference to the native object that receives the results, set by native code in
	 * initializeJni(). Stays 0 for clients made by Java code, which read the returned body.
	 */
	private long m_nativeRef = 0;

	public AxHTTPClientAndroid()
	{
	}

	/**
	 * Registers this client with the native engine, which then issues its HTTP requests through
	 * it. Without the native library the client still serves Java callers.
	 */
	public void initialize()
	{
		try
		{
			initializeJni();
		}
		catch (UnsatisfiedLinkError e)
		{
			AxLog.w("AxHTTPClientAndroid.initialize(): Native HTTP bridge not available. e=%s\n", e);
		}
	}

	public void setRaiseExceptionOnError(boolean raiseExceptionOnError)
	{
		m_raiseExceptionOnError = raiseExceptionOnError;
	}

	/**
	 * True once cancel() was called. SyncHttp and SyncHttpTunnel check it and stop early.
	 */
	public boolean isCancelled()
	{
		return m_cancelled;
	}

	/**
	 * Cancels the running request, and any request issued later on this client.
	 */
	public void cancel()
	{
		AxHTTPClientAndroidObject httpObject;
		synchronized (this)
		{
			m_cancelled = true;
			httpObject = m_httpObject;
		}
		if (httpObject != null)
		{
			httpObject.cancel();
		}
	}

	/**
	 * Sends a GET.
	 * @param url Full URL.
	 * @param bSynchronous true waits and returns the body; false runs the request on its own
	 * thread, returns null at once and leaves the result to the native side.
	 * @return The body (each line ends with "\n"), or null.
	 */
	public String IssueGetRequest(String url, boolean bSynchronous) throws HttpRequestErrorException
	{
		return issueRequest(false, url, null, null, bSynchronous);
	}

	/**
	 * Sends a POST.
	 * @param url Full URL.
	 * @param soapAction SOAPAction of a SOAP request; null or "" sends a plain body.
	 * @param body Request body.
	 * @param bSynchronous As for IssueGetRequest.
	 * @return The body (each line ends with "\n"), or null.
	 */
	public String IssuePostRequest(String url, String soapAction, String body, boolean bSynchronous) throws HttpRequestErrorException
	{
		return issueRequest(true, url, soapAction, body, bSynchronous);
	}

	private String issueRequest(final boolean bPost, final String url, final String soapAction, final String body,
		boolean bSynchronous) throws HttpRequestErrorException
	{
		if (bSynchronous)
		{
			return execute(bPost, url, soapAction, body);
		}

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					execute(bPost, url, soapAction, body);
				}
				catch (HttpRequestErrorException e)
				{
					// Already handed to the native side by execute().
					AxLog.w("AxHTTPClientAndroid.issueRequest(): Failed. url=%s e=%s\n", url, e.getMessage());
				}
			}
		}, "AxHTTPClientAndroid").start();
		return null;
	}

	private String execute(boolean bPost, String url, String soapAction, String body) throws HttpRequestErrorException
	{
		AxHTTPClientAndroidObject httpObject = isTunnelConnected() ? new SyncHttpTunnel() : new SyncHttp();
		synchronized (this)
		{
			m_httpObject = httpObject;
		}

		HTTPResponse response;
		String result;
		try
		{
			if (bPost)
			{
				result = httpObject.post(this, url, body, soapAction, null, false, 0);
			}
			else
			{
				result = httpObject.get(this, url);
			}
			response = httpObject.getLastHTTPResponse();
		}
		finally
		{
			synchronized (this)
			{
				m_httpObject = null;
			}
		}

		if (response == null)
		{
			response = new HTTPResponse();
			response.result = result;
		}
		notifyNative(response);

		if (response.isError())
		{
			AxLog.d("AxHTTPClientAndroid.execute(): Request failed. url=%s responseCode=%d error=%s\n", url, response.responseCode, response.getErrorMessage());
			if (m_raiseExceptionOnError)
			{
				throw new HttpRequestErrorException(response);
			}
		}
		return result;
	}

	/**
	 * Hands the outcome to the native object this client serves, if any.
	 */
	private void notifyNative(HTTPResponse response)
	{
		if (m_nativeRef == 0)
		{
			return;
		}
		try
		{
			AxUtils.axHttpClientSetResult(m_nativeRef, response.responseCode, response.result,
				response.isError() ? response.getErrorMessage() : response.message);
		}
		catch (UnsatisfiedLinkError e)
		{
			AxLog.w("AxHTTPClientAndroid.notifyNative(): Native HTTP bridge not available. e=%s\n", e);
		}
	}

	/**
	 * The tunnel state comes from the native tunnel library; without it there is no tunnel.
	 */
	private static boolean isTunnelConnected()
	{
		try
		{
			return new RASTunnel().IsTunnelConnected();
		}
		catch (UnsatisfiedLinkError e)
		{
			return false;
		}
	}

	private native void initializeJni();
}
