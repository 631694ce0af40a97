/*
 * Sends an HTTP GET for a media URL over AxFlowHttpClientConnection, using HttpCore's request
 * executor and interceptors, and exposes the response body as a byte stream. connect() must run
 * first; read() then pulls from the body, and disconnect() closes the body and the connection.
 * connect() follows at most one 301 redirect. It throws IOException on any failure, or when the
 * final status is outside 2xx.
 */
package com.belneza.RADialer;

import android.util.Log;

import com.belneza.RADialer.jni.ax.AxFlowHttpClientConnection;
import com.belneza.RADialer.jni.ax.AxHTTPClientAndroidObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestExecutor;
import org.apache.http.protocol.RequestConnControl;
import org.apache.http.protocol.RequestContent;
import org.apache.http.protocol.RequestExpectContinue;
import org.apache.http.protocol.RequestTargetHost;
import org.apache.http.protocol.RequestUserAgent;

public final class StreamingTunnelDataSource
{
	final static String TAG = "StreamingDataSource";
	
	// Received HTTP Data
	private InputStream mContent;
	private String		mSourceUrl;
	/**
	 * The connection for the current attempt; connect() closes and replaces it before each try.
	 */
	private AxFlowHttpClientConnection mConnection;
	
	public StreamingTunnelDataSource( String sourceUrl )
	{
	    mContent = null;
	    mConnection = null;
	    mSourceUrl = sourceUrl;
	}
	
	public void connect( ) throws IOException
	{
		AxHTTPClientAndroidObject.HTTPResponse result = new AxHTTPClientAndroidObject.HTTPResponse();
		
		BasicHttpParams       mParams;
		HttpRequestExecutor   httpexecutor;
		HttpContext           context;
		BasicHttpProcessor    httpproc;
		// android_retry_hack caps the loop at two passes: the first request and one redirected
		// retry.
		int android_retry_hack = 2;
		
		mParams = new BasicHttpParams();
        // HTTP/1.1, with Expect: 100-continue and stale connection checks turned off, and a
        // 40960-byte socket buffer.
        mParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION,      HttpVersion.HTTP_1_1);
        mParams.setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
        mParams.setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false);
        mParams.setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, (40*1024));

        // Create and initialize HTTP components
        httpexecutor = new HttpRequestExecutor();

        // Standard HttpCore interceptors, run by preProcess to fill in request headers from the
        // params and the context.
        httpproc = new BasicHttpProcessor();
        httpproc.addInterceptor(new RequestContent());
        httpproc.addInterceptor(new RequestTargetHost());
        httpproc.addInterceptor(new RequestConnControl());
        httpproc.addInterceptor(new RequestUserAgent());
        httpproc.addInterceptor(new RequestExpectContinue());

        context = new BasicHttpContext();
        URI           targetURI;
        HttpHost      targetHost;
        
        HttpEntityEnclosingRequest request;
        HttpResponse response;
        String target;
        String location = null;
        boolean bHandleRedirect = true;
        
        target = mSourceUrl;
        // Remove the host and port info from URL since it's not needed.
        int loc1 = mSourceUrl.indexOf("//");
        if( loc1 != -1 )
        {
            int loc2 = mSourceUrl.indexOf("/", loc1+2);
            if( loc2 != -1 )
            {
                target = mSourceUrl.substring(loc2, mSourceUrl.length());
            }
        }
        
        while(android_retry_hack > 0)
        {
            try 
            {
                // The URI is built from mSourceUrl on every pass, so a redirected request still
                // goes to the original host and port; only the request target changes.
                targetURI = new URI(mSourceUrl);
                // Closes whatever an earlier pass left open before reconnecting.
                if (mContent != null)
                {
                    mContent.close();
                    mContent = null;
                }
                if (mConnection != null)
                {
                    mConnection.close();
                }
                mConnection = new AxFlowHttpClientConnection(targetURI.getScheme());
                
                // getPort() is -1 when the URL has no port, and that value is passed on to
                // HttpHost and bind unchanged.
                targetHost = new HttpHost(targetURI.getHost(), targetURI.getPort());
                
                // RequestTargetHost reads the target host from the context to set the Host header.
                context.setAttribute("http.connection", mConnection);
                context.setAttribute("http.target_host", targetHost);
                
                if (!mConnection.isOpen()) 
                {
                    int port = targetURI.getPort();
                    mConnection.bind(targetURI.getHost(), port, mParams);
                }
                mConnection.setSocketTimeout(50000);
                request = new BasicHttpEntityEnclosingRequest("GET", target);

                
                //Set new HTTP header for RaDialer
                mParams.setParameter("User-Agent", "RaDialer/4.5.3.6CFNetwork/485.13.8Darwin/10.7.0");
                // These values are stored as params on the request and response under their header
                // names.
                mParams.setParameter("Accept", "*/*");
                mParams.setParameter("Accept-Language", "en-us");
                mParams.setParameter("Accept-Encoding", "gzip, deflate");
                mParams.setParameter("Connection", "keep-alive");
                
                request.setParams(mParams);
                // Order matters here. preProcess adds the headers, execute sends the request and
                // reads the response head, and postProcess runs the response interceptors, none of
                // which are added here.
                httpexecutor.preProcess(request, httpproc, context);
    
                response = httpexecutor.execute(request, mConnection, context);
                response.setParams(mParams);
                httpexecutor.postProcess(response, httpproc, context);
                // Any status is read here; once a redirect is handled, one other than 2xx fails
                // connect(), since its body is an error page, not media.
                result.responseCode = response.getStatusLine().getStatusCode();
                result.message = response.getStatusLine().getReasonPhrase();
                // Kept for a 301 and used as the next target.
                Header locationHeader = response.getFirstHeader("Location");
                if (locationHeader != null)
                {
                    location = locationHeader.getValue();
                }
    
                // get response header and data
                HttpEntity entity =  response.getEntity();
    
                // The body stays open as mContent for read(); without an entity, mContent stays
                // null.
                if (entity != null) 
                {
					entity.getContentLength(); 
        			mContent = entity.getContent();
                }
                
                Log.d(TAG, "GET result: " + result);
            }
            catch (MalformedURLException e)
            {
                // a mal-formed url
                result.exception = e;
                e.printStackTrace();
            }
            catch (ProtocolException e)
            {
                result.exception = e;
                e.printStackTrace();
            }
            catch (IOException e)
            {
                // a real IO problem
                result.exception = e;
                e.printStackTrace();
            }
            catch (HttpException e)
            {
                result.exception = e;
                e.printStackTrace();
            }
            catch (URISyntaxException e) {
                result.exception = e;
                e.printStackTrace();
            }
            catch (IllegalArgumentException e) {
                result.exception = e;
                e.printStackTrace();
            } 
            catch (Exception e)
            {
                result.exception = e;
                e.printStackTrace();
            }
            finally
            {
                // Any exception caught above becomes a bare IOException thrown from finally, so no
                // retry follows a failure.
                if(result.exception != null)
                {
                    throw new IOException();
                }
            }

            --android_retry_hack;
            
            // Only a permanent redirect is followed, and only once.
            if(bHandleRedirect && result.responseCode == HttpStatus.SC_MOVED_PERMANENTLY)
            {
                // location may be an absolute URL; it is sent as the request target unchanged.
                target = location; //do it again
                bHandleRedirect = false; //only get reture once.
            }
            else
            {
                break; //outta here!
            }
        }

        // Example: a 301 followed by a 200 passes. Two 301s in a row, or a 404, close everything
        // and throw.
        if (result.responseCode < 200 || result.responseCode >= 300)
        {
            disconnect();
            throw new IOException("HTTP status " + result.responseCode + " opening media URL");
        }
	}
	
	/**
	 * Returns what the body stream returns, -1 at its end; connect() must have left mContent set.
	 */
	public int read(byte[] buffer, int offset, int length) throws IOException
	{
		int bytesRead = mContent.read(buffer, offset, length);
		return bytesRead;
	}

    /**
     * Closes the body, then the connection; the fields keep their references.
     */
    public void disconnect() throws IOException
    {
        if (mContent != null)
        {
            mContent.close();
        }
        if (mConnection != null)
        {
            mConnection.close();
        }
    }
}
