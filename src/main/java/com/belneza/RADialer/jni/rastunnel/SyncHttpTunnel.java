/*
 * Runs blocking HTTP GET and POST requests over an AxFlowHttpClientConnection with HttpCore's
 * low-level request executor, and streams a GET body into a file. get and post hand off to
 * doGetRequest and doPostRequest. Each of these builds parameters and an interceptor chain, opens
 * a fresh connection per attempt, executes the request, reads the body into an HTTPResponse and
 * follows at most one 301/302 redirect. Each attempt that is not cancelled is reported to New
 * Relic under a host rewritten by makeTunnelUrlForNewRelicReporting: as a transaction when no
 * exception was stored, and as a network failure otherwise. m_connection holds the current
 * attempt's connection so that cancel() can shut it down, and the loops check the caller's
 * isCancelled() after every attempt.
 */
package com.belneza.RADialer.jni.rastunnel;

import android.text.TextUtils;
import android.util.Log;

import com.newrelic.agent.android.NewRelic;
import com.belneza.RADialer.DownloadServiceDelegate;
import com.belneza.RADialer.jni.ax.AxFlowHttpClientConnection;
import com.belneza.RADialer.jni.ax.AxHTTPClientAndroid;
import com.belneza.RADialer.jni.ax.AxHTTPClientAndroidObject;
import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.jni.ax.AxUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestExecutor;
import org.apache.http.protocol.RequestConnControl;
import org.apache.http.protocol.RequestContent;
import org.apache.http.protocol.RequestExpectContinue;
import org.apache.http.protocol.RequestTargetHost;
import org.apache.http.protocol.RequestUserAgent;
import org.apache.http.util.EntityUtils;

/**
 * Each request method replaces m_connection at the start of every attempt, so cancel() reaches
 * only the connection of the most recent attempt made on this instance.
 */
public class SyncHttpTunnel extends AxHTTPClientAndroidObject {
    static final String TAG = "JNI";
    
    /**
     * Volatile, so a thread calling cancel() sees the connection assigned by the latest attempt in
     * the request loop.
     */
    volatile AxFlowHttpClientConnection m_connection = null;
    public static boolean isCancelled = false;
    
    /**
     * Shuts down the current attempt's connection but records no cancelled state itself, so the
     * request loops stop retrying only when the caller's isCancelled() reports true; before any
     * attempt m_connection is null and nothing happens.
     */
    @Override
    public void cancel() {
        if (m_connection != null) {
            try {
                m_connection.shutdown();
            }
            catch (IOException e) {
               e.printStackTrace();
            }
        }
        
    }

    /**
     * Stores the whole response in the inherited lastHTTPResponse, so status, message and
     * exception stay readable afterward, and returns only the body text.
     */
    @Override
    public String get(AxHTTPClientAndroid object,String sourceUrl) {
        lastHTTPResponse = doGetRequest(object,sourceUrl);
        return lastHTTPResponse.result;
    }

    /**
     * Sends a GET with HTTP/1.1, no expect-continue, no stale check, a 40960-byte socket buffer
     * and a 30000 ms connection timeout. Trace: attempt 1 gets a 302 with Location, retryTimes
     * drops from 2 to 1 and the loop runs again on the resolved URL; attempt 2 drops it to 0, so
     * that response is returned even if it is another redirect. Any other status, or a redirect
     * without Location, sets retryTimes to 0 at once.
     */
    public HTTPResponse doGetRequest(AxHTTPClientAndroid object,String sourceUrl) {
        HTTPResponse result = new HTTPResponse();
        HttpParams params = new BasicHttpParams();
        params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
                            HttpVersion.HTTP_1_1);
        params.setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
        params.setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false);
        params.setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 40960);
        params.setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT,
                               30000);
        HttpRequestExecutor httpexecutor = new HttpRequestExecutor();
        // The processor runs these interceptors during preProcess and postProcess;
        // RequestTargetHost builds the Host header from the HTTP_TARGET_HOST context attribute,
        // which is why each attempt sets that attribute first.
        final BasicHttpProcessor httpproc = new BasicHttpProcessor();
        httpproc.addInterceptor(new RequestContent());
        httpproc.addInterceptor(new RequestTargetHost());
        httpproc.addInterceptor(new RequestConnControl());
        httpproc.addInterceptor(new RequestUserAgent());
        httpproc.addInterceptor(new RequestExpectContinue());
        HttpContext context = new BasicHttpContext();
        int retryTimes = 2;
        int index;
        String newSourceUrl = sourceUrl;
        index = newSourceUrl.indexOf("//");
        if (index != -1) {
            int nextSlashIdx = newSourceUrl.indexOf("/", index+2);
            if (nextSlashIdx != -1)
                newSourceUrl = newSourceUrl.substring(nextSlashIdx, newSourceUrl.length());
        }
        String location = null;
        while (retryTimes > 0) {
        // Timing and byte count are per attempt and feed only the report after the try block.
        long startTimeMs = System.currentTimeMillis();
        long bytesRead = 0;
        try {          
                // The connection and target host come from the full sourceUrl, while the request
                // line uses newSourceUrl; both are recomputed when a redirect is followed.
                URI targetURI =  new URI(sourceUrl);
                m_connection =  new AxFlowHttpClientConnection( targetURI.getScheme());
                // getPort() is -1 when the URL has no explicit port, and that value is passed
                // unchanged to both HttpHost and bind.
                HttpHost targetHost = new HttpHost(targetURI.getHost(), targetURI.getPort());
                context.setAttribute(ExecutionContext.HTTP_CONNECTION, m_connection);
                context.setAttribute(ExecutionContext.HTTP_TARGET_HOST, targetHost);

                // bind opens the link to host and port with the shared params; it runs only when
                // the new connection reports it is not open.
                if (!m_connection.isOpen()) {
                    m_connection.bind(targetURI.getHost(), targetURI.getPort(), params);
                }
                m_connection.setSocketTimeout(50000);
                BasicHttpEntityEnclosingRequest request = new BasicHttpEntityEnclosingRequest("GET", newSourceUrl);
                // These values go into params, which is attached to the request and later to the
                // response; only the SOAP POST branch uses setHeader instead.
                params.setParameter("User-Agent", "RaDialer/4.5.3.6CFNetwork/485.13.8Darwin/10.7.0");
                params.setParameter("Accept","*/*");
                params.setParameter("Accept-Language","en-us");
                params.setParameter("Accept-Encoding","gzip, deflate");
                params.setParameter("Connection","keep-alive");
                request.setParams(params);

                // preProcess adds protocol headers, execute sends the request and reads the status
                // line and headers, and postProcess runs the response side; this is the call order
                // HttpRequestExecutor expects.
                httpexecutor.preProcess(request, httpproc, context);

                HttpResponse response = httpexecutor.execute(request, m_connection, context);
               
                response.setParams(params);
                httpexecutor.postProcess(response, httpproc, context);

                result.responseCode=response.getStatusLine().getStatusCode();
                result.message=response.getStatusLine().getReasonPhrase();
                // getContentLength is negative when the server sends no length, and that value
                // goes to the report unchanged; EntityUtils.toString then reads the whole body
                // into memory.
                long responseLength = response.getEntity().getContentLength();
                bytesRead = responseLength;
                result.result=EntityUtils.toString(response.getEntity());
                // Location is kept only for 301 and 302; other statuses end the loop with their
                // body as the result.
                if(response.getLastHeader("Location") != null) {
                    if(result.responseCode == 301 || result.responseCode == 302) {
                        location = response.getLastHeader("Location").getValue();
                    }
                }
                Log.d(TAG,"GET result: "+result);

                // Closed once the body is consumed; the finally block closes it again, which also
                // covers the failure paths.
                m_connection.close();
            }
            catch (MalformedURLException e) {
                result.exception = e;
                e.printStackTrace();
            }
            catch (ProtocolException e) {
                result.exception = e;
                e.printStackTrace();
            }
            catch (IOException e) {
                result.exception = e;
                e.printStackTrace();
            }
            catch (HttpException e) {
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
            catch (Exception e) {
                result.exception = e;
                e.printStackTrace();
            }
            finally {
                if (m_connection != null) {
                    try {
                        m_connection.close();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Checked after every attempt, success or failure; returning here skips the report
                // and any redirect.
                if (object.isCancelled())
                {
                    return result;
                }
            }
        long endTimeMs = System.currentTimeMillis();
        // Success for reporting means no stored exception, regardless of HTTP status; bytes sent
        // is reported as 0 for a GET.
        String noticeUrl = makeTunnelUrlForNewRelicReporting(sourceUrl);
        if (result.exception == null) {
            NewRelic.noticeHttpTransaction(noticeUrl,
                                           result.responseCode,
                                           startTimeMs,
                                           endTimeMs,
                                           0,
                                           bytesRead,
                                           result.result);//responseData
        } else {
            NewRelic.noticeNetworkFailure(noticeUrl,
                                          startTimeMs,
                                          endTimeMs,
                                          result.exception);
        }
        // One attempt is used up; the branch below either keeps the last attempt for a redirect or
        // ends the loop.
        --retryTimes;
        if (result.responseCode == 301 || result.responseCode == 302)
        {
            if (location != null) {
                AxLog.d("SyncHttpTunnel.doGetRequest(): Following redirect. location=%s result.responseCode=%d\n",
                        location,
                        result.responseCode);
        
                try {
                    sourceUrl = new URI(sourceUrl).resolve(new URI(location)).toString();
                }
                catch (URISyntaxException e) {
                    sourceUrl = location;
                }
                // Recomputes the request path from the new URL with the same rule used before the
                // loop.
                index = sourceUrl.indexOf("//");
                if (index != -1) {
                    int nextSlashIdx = sourceUrl.indexOf("/", index+2);
                    if (nextSlashIdx != -1)
                        newSourceUrl = sourceUrl.substring(nextSlashIdx, sourceUrl.length());
                }
            }
            else {
                retryTimes = 0;
            }
        }
        else {
            retryTimes = 0;
        }
        } // endof while (retryTimes > 0) {

        return result;
    }

    /**
     * Same pattern as get: the whole response goes to lastHTTPResponse and the body is returned.
     * The body is null when the last attempt failed before reading it, because each attempt clears
     * it first.
     */
    @Override
    public String post(AxHTTPClientAndroid object,String sourceUrl, String dataTosend, String action, String subject, boolean pathToSend, long ptr) {
        lastHTTPResponse = doPostRequest(object,sourceUrl, dataTosend, action, subject, pathToSend, ptr);
        return lastHTTPResponse.result;
    }

    /**
     * Posts dataTosend as the body or, when pathToSend is true, the file whose path dataTosend
     * holds. A non-empty action selects a SOAP request with its own headers; otherwise the body is
     * sent as XML text or as a multipart file. Redirects and the two-attempt limit work as in
     * doGetRequest. For uploads, the upload log identified by ptr receives event codes when an
     * attempt starts, after the entity is built, and once at the end.
     */
    public HTTPResponse doPostRequest(AxHTTPClientAndroid object,String sourceUrl, String dataTosend, String action, String subject, boolean pathToSend, long ptr) {
        HTTPResponse result = new HTTPResponse();

        HttpParams params = new BasicHttpParams();
        params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
                            HttpVersion.HTTP_1_1);
        params.setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
        params.setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false);
        params.setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 40960);
        HttpRequestExecutor httpexecutor = new HttpRequestExecutor();
        // Required protocol interceptors
        final BasicHttpProcessor httpproc = new BasicHttpProcessor();
        httpproc.addInterceptor(new RequestContent());
        httpproc.addInterceptor(new RequestTargetHost());
        httpproc.addInterceptor(new RequestConnControl());
        httpproc.addInterceptor(new RequestUserAgent());
        httpproc.addInterceptor(new RequestExpectContinue());
        HttpContext context = new BasicHttpContext();
        int retryTimes = 2;
        String newSourceUrl = sourceUrl;
        String location = null;
        boolean error = true;
        while (retryTimes > 0) {
            // Null or empty action means a plain POST; any other value becomes the SOAPAction
            // header.
            boolean soap_request = true;
            if (action == null || action.length() == 0) {
                soap_request = false;
            }
            long startTimeMs = System.currentTimeMillis();
            long bytesRead = 0;
            long bytesSent = 0;
        try {
                error = true;
                result.result = null;
                if(pathToSend)
                    {
                        AxUtils.axUpdateEventForUploadLog(ptr, 0);
                    }

                // Unlike doGetRequest, one URL, newSourceUrl, drives both the connection and the
                // request line, and a redirect replaces it whole.
                URI targetURI =  new URI(newSourceUrl);
                // Provisioning requests use a dedicated connection type
                boolean provFlow = false;
                // When pathToSend is true the markers are searched for in the file path string,
                // since dataTosend then holds a path; a match passes 5 instead of 0 as the second
                // constructor argument.
                if(dataTosend.contains("casUad") || dataTosend.contains("casUpdateCas"))provFlow = true;
                m_connection =  new AxFlowHttpClientConnection( targetURI.getScheme(), (provFlow?5:0));

                HttpHost targetHost = new HttpHost(targetURI.getHost(), targetURI.getPort());
                context.setAttribute(ExecutionContext.HTTP_CONNECTION, m_connection);
                context.setAttribute(ExecutionContext.HTTP_TARGET_HOST, targetHost);

                if (!m_connection.isOpen()) {
                    m_connection.bind(targetURI.getHost(), targetURI.getPort(), params);
                }

                File file = null;
                // For uploads this is the file size cast to int; otherwise it is the string's
                // length in the platform default charset. It only feeds the Content-Length
                // parameter of the non-SOAP branches.
                int data_length = 0;
                if(pathToSend)
                    {
                        file = new File(dataTosend);
                        data_length = (int) file.length();
                    }
                else
                    {
                        data_length = dataTosend.getBytes().length;
                    }
                // Path plus optional query, such as /svc/x?id=1; the host and port reach the
                // connection instead.
                String requestLine = targetURI.getPath()+(targetURI.getQuery() != null ? "?"+targetURI.getQuery() : "");

                m_connection.setSocketTimeout(50000);
                BasicHttpEntityEnclosingRequest request = new BasicHttpEntityEnclosingRequest("POST", requestLine);
                // Three body shapes: a file with the subject value and a multipart content type, a
                // UTF-8 XML string for plain posts, or a UTF-8 body for SOAP.
                if(!soap_request) {
                    if(pathToSend) {
                        params.setParameter("User-Agent","RaDialer/4.5.3.6CFNetwork/485.13.8Darwin/10.7.0");
                        params.setParameter("Content-Length", "" + Integer.toString(data_length));
                        params.setParameter("Accept","*/*");
                        params.setParameter("Accept-Language","en-us");
                        params.setParameter("Accept-Encoding","gzip, deflate");
                        params.setParameter("Connection","keep-alive");
                        params.setParameter("subject",subject);
                        request.setEntity(new FileEntity(file, "multipart/form-data;boundary=aA098F"));
                    }
                    else {
                        params.setParameter("Content-Length", "" + Integer.toString(data_length));
                        params.setParameter("Accept","application/json, text/xml");
                        params.setParameter("Content-type","text/xml; charset=utf-8");
                        params.setParameter("Connection","close");
                        params.setParameter("Host",targetURI.getHost());
                        request.setEntity(new StringEntity(dataTosend,"UTF-8"));
                    }
                }
                else {
                    // Only this branch sets headers directly on the request; the others put their
                    // values into the shared params, which also persist into the next attempt.
                    request.setHeader("User-Agent","gSOAP/2.7");
                    request.setHeader("Content-type","text/xml; charset=utf-8");
                    request.setHeader("Connection","close");
                    request.setHeader("SOAPAction",action);
                    request.setEntity(new StringEntity(dataTosend,"UTF-8"));

                }

                // Read from the entity, so it is the file length for uploads and the UTF-8 byte
                // count for strings; it is used only in the report.
                bytesSent = request.getEntity().getContentLength();
                if(pathToSend) {
                    AxUtils.axUpdateEventForUploadLog(ptr, 3);
                }
              
                request.setParams(params);

                httpexecutor.preProcess(request, httpproc, context);

                HttpResponse response = httpexecutor.execute(request, m_connection, context);
                response.setParams(params);
                httpexecutor.postProcess(response, httpproc, context);

                // Unlike doGetRequest, a response without an entity is accepted, giving length 0
                // and an empty body.
                result.responseCode=response.getStatusLine().getStatusCode();
                result.message=response.getStatusLine().getReasonPhrase();
                HttpEntity responseEntity = response.getEntity();
                long responseLength = responseEntity != null ? responseEntity.getContentLength() : 0;
                bytesRead = responseLength;
                result.result=responseEntity != null ? EntityUtils.toString(responseEntity) : "";
                if(response.getLastHeader("Location") != null) {
                    if(result.responseCode == 301 || result.responseCode == 302) {
                        location = response.getLastHeader("Location").getValue();
                        AxLog.d("SyncHttpTunnel.doPostRequest(): Redirect. location=%s result.responseCode=%d\n",
                                location,
                                result.responseCode);
                    }
                }
                m_connection.close();
                // error turns false when this attempt finishes without an exception; each attempt
                // sets it back first, so a failed attempt after a redirect counts as failed.
                error = false;
            }
            catch (MalformedURLException e) {
                // Failures are logged and stored in result while error stays true, so an upload
                // whose last attempt failed is logged as failed after the loop.
                AxLog.w("SyncHttpTunnel.doPostRequest(): MalformedURLException. e=%s\n", e);
                result.exception = e;
            }
            catch (ProtocolException e) {
                AxLog.w("SyncHttpTunnel.doPostRequest(): ProtocolException. e=%s\n", e);
                result.exception = e;
            }
            catch (IOException e) {
                AxLog.w("SyncHttpTunnel.doPostRequest(): IOException. e=%s\n", e);
                result.exception = e;
            }
            catch (HttpException e) {
                AxLog.w("SyncHttpTunnel.doPostRequest(): HttpException. e=%s\n", e);
                result.exception = e;
            }
            catch (URISyntaxException e) {
                AxLog.w("SyncHttpTunnel.doPostRequest(): URISyntaxException. e=%s\n", e);
                result.exception = e;
                e.printStackTrace();
            }
            catch (IllegalArgumentException e) {
                AxLog.w("SyncHttpTunnel.doPostRequest(): IllegalArgumentException. e=%s\n", e);
                result.exception = e;
                e.printStackTrace();
            }
            catch (Exception e) {
                AxLog.w("SyncHttpTunnel.doPostRequest(): Exception. e=%s\n", e);
                result.exception = e;
                e.printStackTrace();
            }
            finally {
                if (m_connection != null) {
                    try {
                        m_connection.close();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Breaks instead of returning, so the report and redirect are skipped but the
                // final upload event below still fires.
                if (object.isCancelled())
                {
                    AxLog.i("SyncHttpTunnel.doPostRequest(): Explicitly canceled.\n");
                    break;
                }
            }
            long endTimeMs = System.currentTimeMillis();
            // sourceUrl is never reassigned in this method, so every attempt, redirected or not,
            // is reported under the rewritten form of the original URL.
            String noticeUrl = makeTunnelUrlForNewRelicReporting(sourceUrl);
            if (result.exception == null) {
                NewRelic.noticeHttpTransaction(noticeUrl,
                                               result.responseCode,
                                               startTimeMs,
                                               endTimeMs,
                                               bytesSent,
                                               bytesRead,
                                               result.result);//responseData
            } else {
                NewRelic.noticeNetworkFailure(noticeUrl,
                                              startTimeMs,
                                              endTimeMs,
                                              result.exception);
            }
        --retryTimes;
            // Same redirect rule as doGetRequest: one extra attempt, and only when a Location was
            // captured.
            if (result.responseCode == 301 || result.responseCode == 302) {
                if (location != null) {
                    AxLog.i("SyncHttpTunnel.doPostRequest(): Following redirect. location=%s result.responseCode=%d\n",
                            location,
                            result.responseCode);
            
                    try {
                        newSourceUrl = new URI(newSourceUrl).resolve(new URI(location)).toString();
                    }
                    catch (URISyntaxException e) {
                        newSourceUrl = location;
                    }
                }
                else {
                    retryTimes = 0;
                }
            }
            else {
                retryTimes = 0;
            }
        } // endof while (retryTimes > 0) {

        // Runs once after the loop and only for uploads, with separate event codes for a failed
        // and a successful last attempt.
        if (pathToSend)
            {
                if (error)
                    {
                        AxLog.w("SyncHttpTunnel.doPostRequest(): Failed to upload file.\n");
                        AxUtils.axUpdateEventForUploadLog(ptr, 8);
                    }
                else
                    {
                        AxLog.i("SyncHttpTunnel.doPostRequest(): File successfully uploaded.\n");
                        AxUtils.axUpdateEventForUploadLog(ptr, 6);
                    }
            }
        return result;
    }
  
  
    /** @param sourceUrl - the request URL
     *  @return           - the same URL with its host prefixed by "tunnel."
     */
    protected static String makeTunnelUrlForNewRelicReporting(String sourceUrl) {
        if (!TextUtils.isEmpty(sourceUrl)) {
            try {
                java.net.URI uri = new java.net.URI(sourceUrl);
                String host = uri.getHost();
                sourceUrl = sourceUrl.replaceFirst(host, "tunnel." + host);
            }
            catch (java.net.URISyntaxException e) {}
            catch (NullPointerException e) {}
        }
        return sourceUrl;
    }

    /**
     * Streams a GET response body into dest_file and returns 0 on success, -1 otherwise. The file
     * is opened and truncated before any network work, so it exists even when the download fails;
     * a failure to open it propagates from the FileOutputStream constructor.
     */
    static public int downloadImage(String src_url, File dest_file, DownloadServiceDelegate listener) throws IOException{
    	int result = -1;
        BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(dest_file));
        AxFlowHttpClientConnection connection = null;
        try {
			HttpParams params = new BasicHttpParams();
			params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
			params.setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
			params.setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false);
			params.setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 40960);
			params.setParameter("Accept","*/*");
			params.setParameter("Connection","keep-alive");
			params.setParameter("User-Agent","RaDialer/4.5.3.6CFNetwork/485.13.8Darwin/10.7.0");
			params.setParameter("Accept-Language","en-us");
			params.setParameter("Accept-Encoding","gzip, deflate");
			// Required protocol interceptors
			final BasicHttpProcessor httpproc = new BasicHttpProcessor();
			httpproc.addInterceptor(new RequestContent());
			httpproc.addInterceptor(new RequestTargetHost());
			httpproc.addInterceptor(new RequestConnControl());
			httpproc.addInterceptor(new RequestUserAgent());
			httpproc.addInterceptor(new RequestExpectContinue());
    	          
			HttpRequestExecutor httpexecutor = new HttpRequestExecutor();
			HttpContext context = new BasicHttpContext(null);
			URI targetURI =  new URI(src_url);
			HttpHost targetHost = new HttpHost(targetURI.getHost(), targetURI.getPort());
			connection =  new AxFlowHttpClientConnection(targetURI.getScheme());

			context.setAttribute(ExecutionContext.HTTP_CONNECTION, connection);
			context.setAttribute(ExecutionContext.HTTP_TARGET_HOST, targetHost);
		              
			if (!connection.isOpen()) {
				connection.bind(targetURI.getHost(), targetURI.getPort(), params);
			}
		              
			// Unlike doGetRequest, the request is built from the full URL string; host and port
			// still come from the parsed URI.
			HttpGet request = new HttpGet(src_url);

			request.setParams(params);

			httpexecutor.preProcess(request, httpproc, context);

			HttpResponse response = httpexecutor.execute(request, connection, context);
			response.setParams(params);
			httpexecutor.postProcess(response, httpproc, context);
			// Content-Length is found by a case-insensitive scan of all headers; lenght stays 0
			// without it, and a non-numeric value throws NumberFormatException, which the catch
			// (Exception) branch handles.
			int lenght = 0;
			if (response.containsHeader("Content-Length")) {
				Header[] headers = response.getAllHeaders();
				for (Header header : headers){
					String name = header.getName();
					if ("Content-Length".compareToIgnoreCase(name) == 0){
						lenght = Integer.parseInt(header.getValue());
						break;
					}
				}
	
			} 
			Log.v(TAG, "<< Response: " + response.getStatusLine() + " file lenght:" + lenght);

        	// The IOException thrown here is caught by the catch (Exception) branch below, so a
        	// non-200 status ends with result -1.
        	if (response.getStatusLine().getStatusCode() != 200){
                connection.close();
                throw new IOException(response.getStatusLine().getReasonPhrase());
            }else {
                final HttpEntity entity = response.getEntity();
                if (entity != null) {
                    InputStream instream = entity.getContent();
                    // Copies up to 1024 bytes per read; the listener receives the expected total
                    // (0 when unknown) and the running count after every read. A 2500-byte body
                    // read in full buffers gives updates at 1024, 2048 and 2500.
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    int size = 0;
                    while ( (len = instream.read(buffer)) != -1){
                        fos.write(buffer, 0, len);
                        size += len;
                        listener.progressUpdate(lenght, size);
                        Log.v(TAG,"<<<<<<<<< Downloaded: " + len + " size: " + size);
                    }
                    // Success when no length was declared, or when the count matches it: 2500
                    // declared and 2500 read gives 0, while a shorter stream leaves -1.
                    if (lenght == 0 || size == lenght)
                    	result  = 0;
                }
                connection.close();
            }

        } catch (HttpException e) {
            // HttpException and URISyntaxException are rethrown as IOException with their message;
            // any other exception, including stream IOExceptions, is printed and swallowed,
            // leaving result as it was.
            e.printStackTrace();
            throw new IOException(e.getLocalizedMessage());
        } catch (URISyntaxException e) {
            throw new IOException(e.getLocalizedMessage());
        } catch (Exception e) {
			e.printStackTrace();
		}finally {
            // Closes the connection again and then the file; a failure closing the file is
            // rethrown as IOException even after a complete copy.
            if (connection != null) try {
                connection.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (fos != null) try {
                 fos.close();
            } catch (IOException e) {
                throw new IOException(e.getLocalizedMessage());
            }
        }
        return result;
    }
  
}
