package com.belneza.RADialer.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

/**
 * A small REST client: collects headers and parameters, runs one request and keeps the status,
 * reason phrase, body and headers of the answer. Parameters always go in the query string. An
 * error status does not throw, callers check getResponseCode() themselves; a request that does
 * not get through throws RuntimeException.
 */
public class RestClient {

    public enum RequestMethod {
        GET, POST, DELETE
    }

    private static final int TIMEOUT_MILLISECONDS = 10000;

    private final String url;
    private final List<String[]> headers = new ArrayList<>();
    private final List<String[]> params = new ArrayList<>();

    private int responseCode;
    private String errorMessage;
    private String response;
    private BasicHttpResponse httpResponse;

    public RestClient(String url) {
        this.url = url;
    }

    /** The same name may be added more than once; each value is sent. */
    public void addHeader(String name, String value) {
        headers.add(new String[] { name, value });
    }

    /** The same name may be added more than once ("phone_numbers[]"); each value is sent. */
    public void addParam(String name, String value) {
        params.add(new String[] { name, value });
    }

    public int getResponseCode() {
        return responseCode;
    }

    /** The reason phrase of the status line. */
    public String getErrorMessage() {
        return errorMessage;
    }

    /** The body of the answer, also for an error status. */
    public String getResponse() {
        return response;
    }

    public String getResponseHeader(String name) {
        return (httpResponse != null && httpResponse.getFirstHeader(name) != null)
                ? httpResponse.getFirstHeader(name).getValue() : null;
    }

    public HttpResponse getHttpResponse() {
        return httpResponse;
    }

    /** The body of a POST; none here. */
    protected byte[] getBody() {
        return null;
    }

    public void execute(RequestMethod method) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url + buildQuery()).openConnection();
            connection.setRequestMethod(method.name());
            connection.setConnectTimeout(TIMEOUT_MILLISECONDS);
            connection.setReadTimeout(TIMEOUT_MILLISECONDS);
            for (String[] header : headers) {
                connection.addRequestProperty(header[0], header[1]);
            }
            byte[] body = (method == RequestMethod.POST) ? getBody() : null;
            if (body != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }

            responseCode = connection.getResponseCode();
            errorMessage = connection.getResponseMessage();
            InputStream in = (responseCode >= 400) ? connection.getErrorStream() : connection.getInputStream();
            response = (in != null) ? readAll(in, "UTF-8") : "";

            httpResponse = new BasicHttpResponse(new BasicStatusLine(HttpVersion.HTTP_1_1, responseCode, errorMessage));
            for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
                if (field.getKey() != null) {
                    for (String value : field.getValue()) {
                        httpResponse.addHeader(field.getKey(), value);
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private String buildQuery() throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        for (String[] param : params) {
            query.append(query.length() == 0 ? "?" : "&");
            query.append(URLEncoder.encode(param[0], "UTF-8")).append('=').append(URLEncoder.encode(param[1], "UTF-8"));
        }
        return query.toString();
    }

    /** Reads the stream to its end, decoded in charset, and closes it. */
    public static String readAll(InputStream in, String charset) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString(charset);
        } finally {
            in.close();
        }
    }

    /** Closes c, if there is one; a failure to close is ignored. */
    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // Nothing more to do with this stream.
            }
        }
    }
}
