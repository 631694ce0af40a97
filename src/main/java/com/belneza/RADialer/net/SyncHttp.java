/*
 * Sends HTTP and HTTPS requests for the native layer and returns the response text, keeping the
 * last response in the inherited lastHTTPResponse field. POSTs go through doPostRequest, which
 * sets SOAP or plain headers and sends either a string body or a file in chunks, reporting
 * progress to the upload log. It retries once when a SOAP reply is empty or the server redirects.
 * GETs go through the static doGetRequest, which uses the same redirect-and-retry pattern. Before
 * each HTTPS POST, configureSSL rebuilds the process-wide default socket factory, adding a client
 * certificate only for bodies that contain the ticket marker.
 */
package com.belneza.RADialer.net;

import com.newrelic.agent.android.instrumentation.HttpInstrumentation;
import com.belneza.RADialer.jni.ax.AxHTTPClientAndroid;
import com.belneza.RADialer.jni.ax.AxHTTPClientAndroidObject;
import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.jni.ax.AxUtils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SyncHttp extends AxHTTPClientAndroidObject
{
	static final String TAG = "CASHttp";
	/**
	 * Shared by every instance and read only between file chunks and between response lines;
	 * nothing in this class assigns it, so a stop request made through it comes from outside.
	 */
	public static boolean isCancelled = false;
	/**
	 * Milliseconds; the first connect timeout of a POST and the read timeout of a GET.
	 */
	static final int CONN_TIMEOUT = 10000;
	/**
	 * Connect timeout used for the POST retry after opening the output stream timed out.
	 */
	static final int CONN_SOCKET_TIMEOUT = 12000;
	/**
	 * Connection of the POST in progress, shared with cancel(); the finally block of each pass of
	 * the retry loop resets it to null.
	 */
	HttpURLConnection m_connection = null;

	/**
	 * Client-certificate key store shared by all instances; null means HTTPS contexts are built
	 * without key managers.
	 */
	static KeyStore ks = null;
	/**
	 * Protects the key entry in createClientKeyStore and unlocks it again in configureSSL, so both
	 * uses depend on the same value.
	 */
	static final String keyPassword = "12345";
	
	/**
	 * The client argument is not used; the full response is stored in lastHTTPResponse before its
	 * body is returned, so callers can read the code and exception afterwards.
	 */
	@Override
	public String get( AxHTTPClientAndroid a_httpClient, String url )
	{
		lastHTTPResponse = doGetRequest( url );

		return lastHTTPResponse.result;
	}

	/**
	 * Passes a null client, so this request can only be stopped through the static isCancelled
	 * flag or cancel().
	 */
	public String post( String url, String data, String soapAction, String subject, boolean isFile, long a_uploadLogEventPtr )
	{
		return post( null, url, data, soapAction, subject, isFile, a_uploadLogEventPtr );
	}

	/**
	 * The returned body is null unless some pass read the whole reply; exceptions are recorded in
	 * the response, not thrown.
	 */
	@Override
	public String post( AxHTTPClientAndroid a_httpClient, String url, String data, String soapAction, String subject, boolean isFile, long a_uploadLogEventPtr )
	{
		lastHTTPResponse = doPostRequest( a_httpClient, url, data, soapAction, subject, isFile, a_uploadLogEventPtr );

		return lastHTTPResponse.result;
	}

	public HTTPResponse doPostRequest(AxHTTPClientAndroid a_httpClient, String url, String data,
		String soapAction, String subject, boolean isFile, long a_uploadLogEventPtr)
	{
		HTTPResponse 	result = new HTTPResponse();
        DataOutputStream 	os = null;
        BufferedReader 	rd;

        // A non-empty soapAction selects SOAP headers and also allows a retry when the reply body
        // is empty.
        boolean isSOAP = (soapAction != null && soapAction.length() != 0);
        String dataToSend = data;
        int 	iConnectTimeout = CONN_TIMEOUT;
        // At most two passes: the counter drops by one at the end of each pass, and the catch
        // blocks around getOutputStream decrement it themselves before continuing.
        int 	iSOAPRetry = 2;
        boolean error = true;

        // construct url to handle possible redirects
        String checkingUrl = url;
        while (iSOAPRetry > 0)
        {
            try
            {
            	// Reset on every pass so that an earlier failed or empty reply is not mistaken for
            	// success.
            	error = true;
            	result.result = null;
            	// notify UploadLog that upload of attached file is started for an event/session
                if (isFile)
                {
                	AxUtils.axUpdateEventForUploadLog(a_uploadLogEventPtr, 0);
                }
                URL u = new URL(checkingUrl);
                m_connection = null;
                // Lower-casing the scheme lets "HTTPS" or "Https" URLs take the TLS branch too.
                if (u.getProtocol().toLowerCase().equals("https"))
                {
                	// Only bodies carrying the ticket marker load the client key store; every
                	// other HTTPS POST clears it, so both PEM files are read again on the next
                	// ticket request.
                	if (data.contains("casUadTicketIn"))
                	{
                		configureSSL(true);
                	}
                	else
                	{
                		configureSSL( false );
                	}
                	// Opened after configureSSL so the connection picks up the default socket
                	// factory just installed.
                	HttpsURLConnection urlConnection = (HttpsURLConnection) HttpInstrumentation.openConnection(u.openConnection());
                	urlConnection.setHostnameVerifier(DO_NOT_VERIFY);
                	m_connection = urlConnection;
                }
                else
                {
                	m_connection = (HttpURLConnection) HttpInstrumentation.openConnection(u.openConnection());
                }

                int dataLen = 0;
                File uploadFile = null;

                if (isFile)
                {
                	uploadFile = new File(dataToSend);
                	// For a file, data holds a path, and the length sent is the file size in
                	// bytes.
                	dataLen = (int) uploadFile.length();
                }
                else if (dataToSend != null)
                {
                	// Counts bytes in the platform default charset, the same encoding used when
                	// the body is written, so Content-Length matches what is sent; a character
                	// that encodes to two bytes adds two here.
                	dataLen = dataToSend.getBytes().length;
                }

                m_connection.setRequestMethod("POST");
                m_connection.setConnectTimeout(iConnectTimeout);
                // The 50-second read timeout is the same on every pass; only the connect timeout
                // changes on retry.
                m_connection.setReadTimeout(50000);

                if (!isSOAP)        // nonsoap
                {
                	if (isFile)
                	{
                		m_connection.setRequestProperty("User-Agent", "RaDialer/4.5.3.6CFNetwork/485.13.8Darwin/10.7.0");
                   		m_connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=aA098F");
                   	}
                   	m_connection.setRequestProperty("Content-Length", "" + Integer.toString(dataLen));
                   	m_connection.setRequestProperty("Accept", "*/*");
                   	m_connection.setRequestProperty("Accept-Language", "en-us");
                   	m_connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
                   	m_connection.setRequestProperty("Connection", "keep-alive");
                   	if (subject != null)
                   		m_connection.setRequestProperty("subject", subject);
                }
                else    // SOAP
                {
                	m_connection.setRequestProperty("User-Agent",  "gSOAP/2.7");
                	m_connection.setRequestProperty("Content-type",  "text/xml; charset=utf-8");
                	m_connection.setRequestProperty("Connection", "close");
                	m_connection.setRequestProperty("SOAPAction", soapAction);
                }
                m_connection.setUseCaches(false);
                m_connection.setDoInput(true);
                m_connection.setDoOutput(true);

                // Checked once before any bytes are written; after this point the client's cancel
                // state is seen only in the finally block.
                if (a_httpClient != null && a_httpClient.isCancelled())
                {
                	if (m_connection != null)
                	{
                		m_connection.disconnect();
                	}
            		AxLog.i( "SyncHttp.doPostRequest(): Explicitly canceled. result=%s\n", result );
            		// Because the finally block breaks out of the loop when the client is
            		// cancelled, that break replaces this return, so the code after the loop still
            		// runs and a file upload is reported as failed.
            		return result;
                }

                try
                {
                	// Only this call's NullPointerException and SocketTimeoutException are handled
                	// here; other IOExceptions fall to the outer catch, and the check at the end
                	// of the loop then decides whether another pass runs.
                	os = new DataOutputStream(m_connection.getOutputStream());
                }
                catch ( NullPointerException e )
                {
                	result.exception = e;
            		if (m_connection != null)
            		{
            			m_connection.disconnect();
            		}
            		m_connection = null;

            		// notify UploadLog that the attempt failed for an event/session
                    AxUtils.axUpdateEventForUploadLog(a_uploadLogEventPtr, 8);
            		// Example: a first failure takes the counter from 2 to 1 and continues,
            		// skipping the decrement at the loop end; a second failure takes it to 0 and
            		// leaves the loop. The finally block runs on both paths.
            		if (--iSOAPRetry > 0)
            		{
            			AxLog.d( "SyncHttp.doPostRequest(): NullPointer - Attempt failed, retrying. e=%s android_retry_hack=%d\n", e, iSOAPRetry );
            			continue;
            		}
            		else
            		{
            			AxLog.w(  "SyncHttp.doPostRequest(): NullPointer - Failed. e=%s\n" );
            			e.printStackTrace();
            			break;
            		}
                }
                catch ( SocketTimeoutException sockEx )
                {
                	// The raised value takes effect through setConnectTimeout on the next pass.
                	iConnectTimeout = CONN_SOCKET_TIMEOUT;        // bump the timeout to avoid a second failure
            		if (--iSOAPRetry > 0)
            		{
            			AxLog.d( "SyncHttp.doPostRequest(): SocketTimeOut - Attempt failed, retrying. sockEx=%s android_retry_hack=%d\n", sockEx, iSOAPRetry );
                        continue;
            		}
            		else
            		{
            			AxLog.w(  "SyncHttp.doPostRequest(): SocketTimeOut - Failed. sockEx=%s\n", sockEx.toString() );
            			break;
            		}
                }

                if (isFile)
                {
                   	int 	count = 0;
                   	int 	readCount;
                   	// Example: a 307200-byte file read in full 131072-byte chunks is sent as
                   	// 131072, 131072 and 45056 bytes, with progress reported as 131072, 262144 and
                   	// 307200 of 307200.
                   	int 	BUFFER_SIZE = 128 * 1024;
                   	byte[] 	bytes = new byte[BUFFER_SIZE];
                   	DataInputStream dis = new DataInputStream(new FileInputStream(uploadFile));
                   	try
                   	{

                   	while ((readCount = dis.read(bytes, 0, BUFFER_SIZE)) != -1)
                   	{
                       // Polled before each chunk; on cancel the method returns with result.result
                       // still null.
                       if (isCancelled)
                       {
                      		if (m_connection != null)
                      		{
                      			m_connection.disconnect();
                      		}
                      		dis.close();
                            // Cleared so the outer finally does not close the stream of the
                            // connection just disconnected.
                            os = null;
                            m_connection = null;
                    		AxLog.i( "SyncHttp.doPostRequest(): File upload explicitly canceled. result=%s count=%d dataSize=%d\n", result, count, dataLen );
                            return result;
                       }
                       os.write(bytes, 0, readCount);
                       count += readCount;

                       // notify UploadLog that upload of attached file is progressing for an event/session
                       AxUtils.axUpdateEventForUploadLog(a_uploadLogEventPtr, 3);
                       AxUtils.axIndicateProgressForUploadLog(a_uploadLogEventPtr, count, dataLen);
                    }
                   	}
                   	finally
                   	{
                   		dis.close();
                   	}
                }
                else
                {
                	// A null or empty body sends nothing, but the stream is still flushed and the
                	// reply read.
                	if (dataLen > 0)
                	{
                        os.write(dataToSend.getBytes());
                    }
                }
                os.flush();

                // Reading the input stream completes the request; a status of 400 or above makes
                // this throw an IOException, so responseCode and message are not updated on that
                // pass.
                rd = new BufferedReader(new InputStreamReader(m_connection.getInputStream()));

                result.responseCode = m_connection.getResponseCode();
                result.message      = m_connection.getResponseMessage();

                // A 301 or 302 with a Location header becomes the target of the next pass; the
                // check at the loop end allows one more pass, so at most one redirect is followed
                // here.
                if ((result.responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                     result.responseCode == HttpURLConnection.HTTP_MOVED_TEMP) &&
                   (m_connection.getHeaderField("location") != null))
                {
                	url = m_connection.getHeaderField("location").trim();
                    checkingUrl = url;

                    AxLog.d( "SyncHttp.doPostRequest(): Redirect. baseUrl=%s result.responseCode=%d\n", checkingUrl, result.responseCode );
                }
                AxLog.d( "SyncHttp.doPostRequest(): dataTosend=%d\n", result.responseCode );

                String         line;
                StringBuilder tempResult = new StringBuilder();
                // A newline is appended after every line, so a non-empty body always ends in "\n"
                // and "\r\n" endings become "\n".
                while ((line = rd.readLine()) != null)
                {
                	tempResult = tempResult.append(line + "\n");
                	// A cancel mid-read returns with result.result still null, dropping the
                	// partial text.
                	if (isCancelled)
                	{
                		if (m_connection != null)
                		{
                			m_connection.disconnect();
                		}
                		os.close();
                		os = null;
                		m_connection = null;
                		AxLog.i( "SyncHttp.doPostRequest(): Explicitly canceled.\n" );
                		return result;
                	}
                }
                result.result = tempResult.toString();
                // Reached only after the whole body is read; this decides the file outcome
                // reported after the loop.
                error = false;
            }
            catch (MalformedURLException e)
            {
            	result.exception = e;
            	AxLog.w( "SyncHttp.doPostRequest(): MalformedURLException. e=%s\n", e );
            }
        	catch (ProtocolException e)
            {
        		result.exception = e;
        		AxLog.w( "SyncHttp.doPostRequest(): ProtocolException. e=%s\n", e );
        	}
        	catch (IOException e)
        	{
        		AxLog.w( "SyncHttp.doPostRequest(): IOException. e=%s\n", e );
        		result.exception = e;
        	}
        	finally
        	{
     			// Runs after every pass, including the early returns and continue, so each
     			// connection is disconnected and its stream closed before the next pass or exit.
     			if (m_connection != null)
     			{
    				m_connection.disconnect();
     			}
     			m_connection = null;
     			if (os != null)
     			{
    				try
    				{
    					os.close();
    				}
    				catch ( IOException e )
    				{
    				}
     			}
          		os = null;
          		// Checking client cancellation here stops any further retry after a cancel during
          		// a pass.
          		if (a_httpClient != null && a_httpClient.isCancelled())
          		{
          			AxLog.i( "SyncHttp.doPostRequest(): Explicitly canceled.\n" );
          			break;
          		}
        	}

        	// Example: a SOAP call whose first reply is empty goes from 2 to 1 and runs again; a
        	// plain POST stops after one pass unless it was redirected.
        	iSOAPRetry--;
        	// retry only when a SOAP request got no result or the server redirected
        	if (!((isSOAP && (result.result == null || result.result.length() <= 0)) ||
        			result.responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
        			result.responseCode == HttpURLConnection.HTTP_MOVED_TEMP))
        	{
        		iSOAPRetry = 0;
        	}
        } // while

        // error is false only when the last pass read a full body; the early returns on the static
        // flag skip this report.
        if (isFile)
        {
        	if (error)
        	{
        		AxLog.w( "SyncHttp.doPostRequest(): Failed to upload file.\n" );

        		// notify UploadLog that upload of attached file is failed for an event/session
        		AxUtils.axUpdateEventForUploadLog(a_uploadLogEventPtr, 8);
        	}
        	else
        	{
        		AxLog.i( "SyncHttp.doPostRequest(): File successfully uploaded.\n" );

        		// notify UploadLog that upload of attached file is successful for an event/session
        		AxUtils.axUpdateEventForUploadLog(a_uploadLogEventPtr, 6);
        	}
        }

        return result;
	}

	@Override
	public void cancel()
	{
   		// Reads the field once into a local so that a reset to null between the check and
   		// disconnect cannot cause a null dereference; GETs use their own local connection and are
   		// not reached here.
   		HttpURLConnection conn = m_connection;
   		if (conn != null)
  		{
   			conn.disconnect();
  		}
	}

	/**
	 * Runs at class load, installing a default socket factory without client keys before any
	 * request is made.
	 */
	static
	{
		AxLog.d( "static block configureSSL()" );

		configureSSL( false );
	}

	/**
	 * Static initializers run in source order, so this one runs after the one above; the field is
	 * assigned here even though it is declared below.
	 */
	static
	{
		DO_NOT_VERIFY = HttpsURLConnection.getDefaultHostnameVerifier();
	}

	// verifies host names with the platform's default hostname verifier
	final static HostnameVerifier DO_NOT_VERIFY;

	/**
	 * Try configure SSL
	 * @param bKeystore : true - try to use keystore (when casUadTicketIn required), false - don't try
	 */
	private static void configureSSL( boolean bKeystore )
	{
		try
		{
			// A true flag loads the key store at most once and then reuses it; false drops it, so
			// the next factory has no client certificate.
			if (bKeystore)
			{
				createClientKeyStore();
			}
			else
			{
				clearClientKeyStore();
			}
			KeyManagerFactory kmf = null;
			if (ks != null)
			{
				// Key managers exist only when a key store does, and they are unlocked with the
				// password used when the entry was stored.
				kmf = KeyManagerFactory.getInstance( "X509" );
				kmf.init( ks, keyPassword.toCharArray() );
			}

			// Use the platform's default trust managers to validate certificate chains
			TrustManagerFactory tmf = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
			// A null key store makes the factory use the platform's default trusted certificates.
			tmf.init( (KeyStore) null );
			TrustManager[] trustManagers = tmf.getTrustManagers();

			// Install the trust managers
			SSLContext sc = SSLContext.getInstance( "TLS" );
			sc.init( kmf != null ? kmf.getKeyManagers() : null, trustManagers, new SecureRandom() );
			// Replaces the default factory for every HttpsURLConnection created afterwards in the
			// process; if an earlier step throws, the previous default stays installed.
			HttpsURLConnection.setDefaultSSLSocketFactory( sc.getSocketFactory() );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	/** create a Keystore from the client certificate and key PEM files */
	private static void createClientKeyStore()
	{
		// The PEM files are read only while ks is null.
		if (ks == null)
		{
			try
			{
				// read all certificates in client.pem
				CertificateFactory cf = CertificateFactory.getInstance( "X.509" );
				FileInputStream certIn = new FileInputStream( "/data/data/com.belneza.RADialer/files/client.pem" );
				Collection<? extends Certificate> certs;
				try
				{
					certs = cf.generateCertificates( certIn );
				}
				finally
				{
					certIn.close();
				}
				// Only the first certificate is used, as a one-element chain; an empty file makes
				// next() throw, which the catch below swallows, leaving ks null.
				Certificate cert = certs.iterator().next();
				Certificate[] cchain = new Certificate[1];
				cchain[ 0 ] = cert;

				// read private key from key.pem
				PrivateKeyReader pk = new PrivateKeyReader( "/data/data/com.belneza.RADialer/files/key.pem" );
				PrivateKey key = pk.getPrivateKey();

				ks = KeyStore.getInstance( KeyStore.getDefaultType() );
				// Loading with null creates an empty store, which is needed before setKeyEntry can
				// be called.
				ks.load( null, null );
				ks.setKeyEntry( "importkey", key, keyPassword.toCharArray(), cchain );
			}
			catch ( Exception e )
			{
				e.printStackTrace();
			}
		}
	}

	/** destroy the Keystore */
	private static void clearClientKeyStore()
	{
		ks = null;
	}	
   /**
    * Static variant that does not update lastHTTPResponse.
    */
   static public String get( String url )
   {
		HTTPResponse result = doGetRequest( url );
		return result.result;
   }

   static public HTTPResponse doGetRequest( String url )
   {
      HTTPResponse result = new HTTPResponse();
		// A local connection, separate from the field, so cancel() cannot reach a GET.
		HttpURLConnection m_connection = null;

		// construct url to handle possible redirects
		String checkingUrl = url;
		// A second pass runs only after an empty or failed body, or after a 301 or 302 reply.
		int iGetRetry = 2;
		while (iGetRetry > 0)
		{
        try
        {
            URL u = new URL( checkingUrl );
            m_connection = null;
            // Only the exact lower-case "http" scheme gets a plain connection; every other scheme
            // is cast to an HTTPS connection.
            if (u.getProtocol().equals( "http" ))
            {
			   m_connection = (HttpURLConnection) HttpInstrumentation.openConnection( u.openConnection() );
            }
            else
            {
            	HttpsURLConnection urlConnection = (HttpsURLConnection) HttpInstrumentation.openConnection( u.openConnection() );
            	urlConnection.setHostnameVerifier( DO_NOT_VERIFY );
            	m_connection = urlConnection;
            }
            m_connection.setRequestMethod( "GET" );
            // Only the read timeout is set, so the connect step uses the platform default.
            m_connection.setReadTimeout( CONN_TIMEOUT );
            m_connection.setRequestProperty( "User-Agent", "Mozilla/5.0 ( compatible ) " );
            m_connection.setRequestProperty( "Accept", "*/*" );
            m_connection.setDoOutput( false );
            m_connection.connect();                
                
            BufferedReader rd = new BufferedReader( new InputStreamReader( m_connection.getInputStream()));

            result.responseCode = m_connection.getResponseCode();
            result.message      = m_connection.getResponseMessage();
            
            if ((result.responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                 result.responseCode == HttpURLConnection.HTTP_MOVED_TEMP) &&
               (m_connection.getHeaderField("location") != null))
            {
            	url = m_connection.getHeaderField("location").trim();
                checkingUrl = url;
            }
            String line;
            StringBuilder str = new StringBuilder();
            while ((line = rd.readLine()) != null)
            {
            	str = str.append( line + "\n" );
            }
            result.result = str.toString();
            
        }
        catch ( MalformedURLException e )
        {
                result.exception = e;
            e.printStackTrace();
        }
        catch ( ProtocolException e )
        {
            result.exception = e;
        e.printStackTrace();
        }
        catch ( IOException e )
        {
                result.exception = e;
        e.printStackTrace();
        }
        finally
        {
        if (m_connection != null)
        {
        	m_connection.disconnect();
        }
                m_connection = null;
        }
      	// result is shared by both passes and result.result is never cleared, so if the second
      	// pass fails, the body from the first pass is still returned, together with the new
      	// exception.
      	iGetRetry--;
      	if ((result.result != null && result.result.length() > 0) &&
      			 !(result.responseCode == 301 || result.responseCode == 302))
      	{
      		iGetRetry = 0;
      	}
		}
        return result;
   }
}
