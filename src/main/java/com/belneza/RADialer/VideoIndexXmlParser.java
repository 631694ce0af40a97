/*
 * Downloads a video index over HTTP and turns it into a list of Video objects using Android's SAX
 * element callbacks. parse first registers a listener on the root element that rejects any index
 * whose version attribute does not start with "1.". It then registers one on group/video elements
 * that keeps only the entries for this platform. Only after both are in place does it stream the
 * response from getInputStream through Xml.parse. If download or parsing fails, including the
 * version rejection, parse returns null and stores the exception message in lastError.
 */
package com.belneza.RADialer;

import android.sax.Element;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.newrelic.agent.android.instrumentation.HttpInstrumentation;
import com.belneza.RADialer.jni.ax.AxLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class VideoIndexXmlParser {
    
    public static class UnsupportedVideoIndexVersionException extends RuntimeException {

        private static final long serialVersionUID = 1L;
        
        public UnsupportedVideoIndexVersionException() {
        }

        public UnsupportedVideoIndexVersionException(String detailMessage) {
            super(detailMessage);
        }

        public UnsupportedVideoIndexVersionException(Throwable throwable) {
            super(throwable);
        }

        public UnsupportedVideoIndexVersionException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

    }

    /**
     * Message of the latest failure in parse; a later successful parse does not clear it.
     */
    private String lastError;

    public String getLastError() {
        return lastError;
    }

    /**
     * Returns the gathered videos, or null on failure. The version check's exception is caught
     * below like any other exception, so it does not reach the caller.
     */
    public List<Video> parse(String url) throws UnsupportedVideoIndexVersionException {
        // Ensure Version is compatible
        RootElement root = new RootElement("video-index");
        root.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                String version = attributes.getValue("version");
                // For example "1.0" and "1.12" pass, while "2.0" or a missing attribute abort the
                // whole parse.
                if (version == null || !version.startsWith("1.")) {
                    throw new UnsupportedVideoIndexVersionException(String.format("Unsupported video index XML version: %s", version));
                }
            }
        });
        
        // Get Video List
        final List<Video> list = new ArrayList<Video>();
        // Only video elements inside a group directly under the root get this listener; videos
        // placed elsewhere in the tree are ignored.
        Element video = root.getChild("group").getChild("video");
        video.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                String device = attributes.getValue("device");
                // Elements with no device attribute, or naming another device, are skipped; the
                // list is final so that the anonymous listener can add to it.
                if ("android".equals(device) || "all".equals(device)) {
                    Video video = new Video(attributes.getValue("title"), attributes.getValue("href"), attributes.getValue("resolution"), attributes.getValue("helpscreen"), attributes.getValue("minversion"), attributes.getValue("maxversion"));
                    list.add(video);
                }
            }
        });
        
        InputStream in = null;
        try {
            in = getInputStream(url);
            // Network reading and parsing both happen synchronously on the calling thread.
            Xml.parse(in, Xml.Encoding.UTF_8, root.getContentHandler());
        } catch (Exception e) {
            lastError = e.getLocalizedMessage();
            AxLog.e("VideoIndexXmlParser.parse(): Failed. Exception when trying to parse video index XML. url=%s e=%s\n", url, e.toString());
            // Any partly filled list is dropped, so callers get either the full list or null.
            return null;
        } finally {
            // The stream is closed on both the success and failure paths, and an error while
            // closing is ignored.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        
        return list;
    }

    /**
     * Returns the body stream of the last response after redirects; URL and I/O errors come back
     * wrapped in RuntimeException, which parse's catch handles.
     */
    private InputStream getInputStream(String url) {
        HttpURLConnection conn = null;
        try {
            URL inputUrl = new URL(url);
            conn = (HttpURLConnection) HttpInstrumentation.openConnection(inputUrl.openConnection());
            // Connect timeout of 30 000 ms on the first connection.
            conn.setConnectTimeout(30 * 1000);
            
            int status = conn.getResponseCode();
            
            // Follow 301/302/303 redirects manually.
            while (status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_MOVED_TEMP || status == HttpURLConnection.HTTP_SEE_OTHER) {
                String newUrl = conn.getHeaderField("Location");
                // Each hop disconnects the previous connection before opening the next one.
                conn.disconnect();
                conn = (HttpURLConnection) HttpInstrumentation.openConnection(new URL(newUrl).openConnection());
                status = conn.getResponseCode();
            }
            
            // For error statuses (400 and above) getInputStream throws IOException, which leads to
            // the disconnect and rethrow below.
            return conn.getInputStream();
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            if (conn != null) {
                conn.disconnect();
            }
            throw new RuntimeException(e);
        }
    }

}
