/*
 * Gives sequential read access to the gzip-decoded body of an HTTP GET on one media URL. connect()
 * drops any earlier response, sends the request and keeps the content stream, read() pulls bytes
 * from that stream, and disconnect() closes the stream and the client. Calls are meant to go
 * connect, read, disconnect.
 */
package com.belneza.RADialer;

import android.net.http.AndroidHttpClient;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public final class StreamingDataSource
{
  static final String TAG = "StreamingDataSource";

  private String        mSourceUrl;
  private HttpClient    mConnection;
  private AndroidHttpClient mClient;
  private InputStream   mContent;

  public StreamingDataSource(String sourceUrl)
  {
    mConnection = null;
    mClient     = null;
    mContent    = null;
    mSourceUrl  = sourceUrl;
  }

  public void connect() throws IOException
  {
    // Closes any earlier response first, so connect() can be called again on the same instance.
    disconnect();

    try
    {
      Log.d(this.getClass().getName(), "Opening HTTP connection to media URL");
      HttpGet request = new HttpGet(mSourceUrl);
      AndroidHttpClient.modifyRequestToAcceptGzipResponse(request);
      mClient = AndroidHttpClient.newInstance("RaDialer/4.5.3.6CFNetwork/485.13.8Darwin/10.7.0");
      HttpResponse response = mClient.execute(request);
      int status = response.getStatusLine().getStatusCode();
      // Only 2xx statuses are accepted: 204 passes, while 301 or 404 closes the client and throws.
      if (status < 200 || status >= 300)
      {
        disconnect();
        throw new IOException("HTTP status " + status + " opening media URL");
      }
      mContent = AndroidHttpClient.getUngzippedContent(response.getEntity());
    }
    catch (IOException exception)
    {
      throw exception;
    }
    catch (Exception exception)
    {
      // Other exceptions are logged and swallowed, leaving mContent null, so read() returns -1 as
      // if the stream had ended.
      Log.e(this.getClass().getName(),"Exception opening HTTP connection to media URL", exception);
    }
  }

  /**
   * Returns -1 before a successful connect or after disconnect; otherwise it returns the stream's
   * count, which is also -1 at the end of the data.
   */
  public int read(byte[]buffer, int offset, int length) throws IOException
  {
    if (mContent == null)
    {
      Log.d(TAG, "read bytes: mContent is null, return -1");

      return -1;
    }

    int bytesRead = mContent.read(buffer, offset, length);

    Log.d(TAG, "read bytes: " + bytesRead);

    return bytesRead;
  }

  public void disconnect() throws IOException
  {
    if (mContent != null)
    {
      mContent.close();
      mContent = null;
    }
    if (mClient != null)
    {
      mClient.close();
      mClient = null;
    }
    if (mConnection != null)
    {
      mConnection = null;
    }
  }
}
