/*
 * Downloads an app icon over HTTP on a worker thread and puts the decoded bitmap into the
 * session's icon view on the UI thread. IOExceptions are logged, and a connection that was opened
 * is disconnected in finally. The session's _iconLoadingTask is cleared after the attempt.
 */
package com.evrovel.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class IconLoadTask implements Runnable {
    public final String iconUrl;
    public final AdSession session;

    public IconLoadTask(AdSession adSession, String iconUrl) {
        this.session = adSession;
        this.iconUrl = iconUrl;
    }

    @Override
    public final void run() {
        HttpURLConnection httpURLConnection = null;
        try {
            URL url = new URL(this.iconUrl);
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setConnectTimeout(RestHelper.connectTimeoutMs);
            httpURLConnection.setReadTimeout(RestHelper.readTimeoutMs);
            httpURLConnection.connect();
            // An interrupt during connect skips the download entirely.
            if (!Thread.currentThread().isInterrupted()) {
                InputStream inputStream = httpURLConnection.getInputStream();
                // A local copy is used, so the lambda sets the same view that passed the null
                // check even if the session field changes later.
                ImageView appIcon = this.session._appIcon;
                if (appIcon != null) {
                    // decodeStream returns null for data it cannot decode, which then clears the
                    // view's image.
                    Bitmap icon = BitmapFactory.decodeStream(inputStream);
                    // The view belongs to the main thread, so the icon is set there.
                    this.session.runOnUiThread(() -> appIcon.setImageBitmap(icon));
                    inputStream.close();
                }
            }
        } catch (IOException e) {
            EvrovelPlugin.NLogW("Error loading store banner icon: " + e.getMessage());
        } finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
        // Clearing the session's reference marks that no icon load is in progress.
        this.session._iconLoadingTask = null;
    }
}
