/*
 * Sends a request to a tracking URL with the shared RestHelper timeouts, logs only its status
 * code, and disconnects; any exception is logged and swallowed.
 */
package com.evrovel.sdk;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Hits a tracking URL with a GET and drops the answer.
 */
public final class RestRequestTask implements Runnable {
    public final RestHelper restHelper;
    public final String url;

    public RestRequestTask(RestHelper restHelper, String url) {
        this.restHelper = restHelper;
        this.url = url;
    }

    @Override
    public final void run() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(RestHelper.connectTimeoutMs);
            connection.setReadTimeout(RestHelper.readTimeoutMs);
            // getResponseCode is what actually sends the request, using the default GET method;
            // the body is not read.
            EvrovelPlugin.NLogD("Tracked " + url + ": " + connection.getResponseCode());
        } catch (Exception e) {
            EvrovelPlugin.NLogW("Error tracking " + url + ": " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
