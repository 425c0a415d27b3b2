/*
 * Fetches a creative's HTML over HTTP on an executor thread, stores it on the BannerCreative and
 * reports back through onLoadResult. A response other than 200, or any exception, becomes a
 * network NError. An interrupt from release() cancelling the future skips reading, and error stays
 * null. loadTask is cleared before the callback.
 */
package com.evrovel.sdk;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public final class WebLoadTask implements Runnable {
    public final BannerCreative creative;
    public final String url;

    @Override
    public final void run() {
        HttpURLConnection connection = null;
        NError error;
        try {
            connection = (HttpURLConnection) new URL(this.url).openConnection();
            connection.setConnectTimeout(RestHelper.connectTimeoutMs);
            connection.setReadTimeout(RestHelper.readTimeoutMs);
            connection.connect();
            error = null;
            // With error null and html unset here, onLoadResult meets an already released
            // creative, since only release() cancels with interrupt.
            if (!Thread.currentThread().isInterrupted()) {
                int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    error = new NError(NError.Code.Network, "Error loading web: " + responseCode);
                } else {
                    // HttpURLConnection reports -1 when the length is unknown.
                    EvrovelPlugin.NLogD("Loading web size: " + connection.getContentLength() + "b");
                    if (!Thread.currentThread().isInterrupted()) {
                        InputStream inputStream = connection.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                        StringBuilder builder = new StringBuilder();
                        char[] buffer = new char[1024];
                        while (true) {
                            int read = reader.read(buffer);
                            if (read == -1) {
                                break;
                            }
                            builder.append(buffer, 0, read);
                        }
                        // html is set before onLoadResult runs on this same worker thread, which
                        // then hands view creation to the main thread.
                        this.creative.html = builder.toString();
                        inputStream.close();
                        reader.close();
                    }
                }
            }
        } catch (Exception e) {
            // Runtime exceptions are caught too; the message may be null.
            error = new NError(NError.Code.Network, e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Cleared first, so a release() triggered by the callback does not cancel this finished
        // task.
        this.creative.loadTask = null;
        this.creative.onLoadResult(error);
    }

    public WebLoadTask(BannerCreative bannerCreative, String url) {
        this.creative = bannerCreative;
        this.url = url;
    }
}
