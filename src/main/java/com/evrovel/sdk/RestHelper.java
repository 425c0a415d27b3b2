/*
 * Runs each POST as a task on a cached thread pool and reports the result through IOnResponse on
 * that pool thread. The status starts at -1 and stays there when opening, writing or reading the
 * status throws an IOException. The answer stays null unless a body stream was read. An optional
 * InsightRequest is given the connection as soon as it opens. The callback runs only after the
 * connection has been disconnected.
 */
package com.evrovel.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Talks to the ad service off the caller's thread.
 */
public final class RestHelper {
    public interface IOnResponse {
        /**
         * Gets the HTTP status, or -1 when the request failed, and the answer's body.
         */
        void OnResponse(int status, String body);
    }

    /**
     * These static timeouts are read when each request is made and are shared with
     * RestRequestTask, so a change affects every later request.
     */
    public static int connectTimeoutMs = 10000;
    public static int readTimeoutMs = 10000;
    /**
     * The cached pool creates threads as needed, so requests run in parallel and their callbacks
     * may arrive in any order.
     */
    public final ExecutorService executor = Executors.newCachedThreadPool();

    public void post(String url, byte[] body, IOnResponse callback) {
        post(url, body, null, callback);
    }

    /**
     * Posts a JSON body; an insight request keeps the connection while it runs.
     */
    public void post(String url, byte[] body, InsightRequest request, IOnResponse callback) {
        executor.execute(() -> {
            int status = -1;
            String answer = null;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                if (request != null) {
                    // The connection is left set on the request after it has been disconnected.
                    request.connection = connection;
                }
                connection.setConnectTimeout(connectTimeoutMs);
                connection.setReadTimeout(readTimeoutMs);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                // getOutputStream is allowed only because setDoOutput(true) was called;
                // try-with-resources closes the stream before the status is read.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
                status = connection.getResponseCode();
                // For 400 and above getInputStream throws, so the error stream is read instead. It
                // can be null when there is no body, which leaves the answer null.
                InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                if (in != null) {
                    try (in) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        for (int read; (read = in.read(buffer)) != -1; ) {
                            bytes.write(buffer, 0, read);
                        }
                        // The body is decoded as UTF-8, so an answer of "{}" arrives as the
                        // two-character string.
                        answer = bytes.toString(StandardCharsets.UTF_8.name());
                    }
                }
            } catch (IOException e) {
                EvrovelPlugin.NLogW("Error posting to " + url + ": " + e.getMessage());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // A callback can receive a real status with a null answer, or -1 with a null answer.
            if (callback != null) {
                callback.OnResponse(status, answer);
            }
        });
    }
}
