/*
 * Performs a blocking HTTP request and returns the whole response body as text, or null when the
 * URL is malformed or an I/O or protocol error occurs. get calls request with GET; request opens
 * the connection through New Relic's instrumentation wrapper, sets headers and a read timeout,
 * reads the body line by line and disconnects in the finally block.
 */
package com.belneza.cas.network.android;

import android.util.Log;

import com.newrelic.agent.android.instrumentation.HttpInstrumentation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class AndroidCASHttp {

	 String get(String urlStr) {
		return request(urlStr, "GET");
	}
	 
	 String request(String urlStr, String requestMethod) {
		 URL url;
         HttpURLConnection conn = null;
         String data = null;
         try {
                 url = new URL(urlStr);
                 conn = (HttpURLConnection) HttpInstrumentation.openConnection(url.openConnection());

                 conn.setRequestMethod(requestMethod);
                 // 10000 ms bounds each wait for data; no connect timeout is set here, so the
                 // connection's default applies.
                 conn.setReadTimeout(10000);

                 conn.setRequestProperty("User-Agent",
                                "Mozilla/5.0 ( compatible ) ");
                 conn.setRequestProperty("Accept", "*/*");

                 conn.connect();

                 BufferedReader rd = new BufferedReader(new InputStreamReader(
                                conn.getInputStream()));
                 StringBuilder sb = new StringBuilder();
                 String line = null;

                 while ((line = rd.readLine()) != null) {
                         // readLine strips line endings, so each line gets "\n" back: CRLF becomes
                         // LF and a non-empty result always ends in a newline.
                         sb.append(line + "\n");
                 }

                 data = sb.toString();
                 Log.d("CASHttp", data);
         } catch (MalformedURLException e) {
                 e.printStackTrace();
         } catch (ProtocolException e) {
                 e.printStackTrace();
         } catch (IOException e) {
                 e.printStackTrace();
         } finally {
                 if (conn != null) {
                         conn.disconnect();
                 }
         }

             return data;
	 }
	
}
