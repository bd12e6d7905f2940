/*
 * Sends GET and POST requests with HttpURLConnection and returns the body as UTF-8 text, or null
 * on a non-200 status or any exception. The two post forms differ in the body: one URL-encodes
 * name-value pairs as a form, the other sends raw text. The connection in flight is kept in a
 * static field so that release can disconnect it from another thread.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.NameValuePair;

/** HTTP for the analytics and MAM jobs: each call returns the response body, or null when it fails. */
public final class HttpHelper {
    /**
     * volatile so that release on another thread sees the latest connection; with calls on several
     * threads, only the last one started is held.
     */
    private static volatile HttpURLConnection current;

    public static String get(String url, Context context) {
        // A null body makes request send no body and no content type.
        return request(url, null, null);
    }

    public static String post(String url, List<NameValuePair> form, Context context) {
        StringBuilder body = new StringBuilder();
        for (NameValuePair pair : form) {
            if (body.length() > 0) {
                body.append('&');
            }
            // Example: pairs a with x y and b with null give a=x+y&b=.
            body.append(URLEncoder.encode(pair.getName(), StandardCharsets.UTF_8)).append('=');
            if (pair.getValue() != null) {
                body.append(URLEncoder.encode(pair.getValue(), StandardCharsets.UTF_8));
            }
        }
        return request(url, body.toString(), "application/x-www-form-urlencoded");
    }

    public static String post(String body, String url, Context context) {
        return request(url, body, "text/plain; charset=UTF-8");
    }

    /** Ends the request in flight, if any. */
    public static void release() {
        HttpURLConnection connection = current;
        if (connection != null) {
            connection.disconnect();
        }
    }

    private static String request(String url, String body, String contentType) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            current = connection;
            // Timeouts are in milliseconds: 10 s to connect and 20 s between reads.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Any other status, 204 or 206 included, gives null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            return null;
        } finally {
            // Disconnects on every path, error and null returns included.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
