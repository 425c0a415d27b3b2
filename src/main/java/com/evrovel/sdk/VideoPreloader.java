/*
 * Downloads a video ad's file into the video directory and reports back to the VideoAd when done.
 * The file name joins the ad's hash code and the URL's, so a file already on disk for the same
 * pair is reused without a request. Otherwise it fetches the URL with the REST timeouts, writes
 * the body to that path in 1 KB chunks, and records the file in the cached video preferences. Each
 * path clears videoAd.preloadTask and calls onPreloadFinished, with null when no error was
 * recorded and a network NError otherwise.
 */
package com.evrovel.sdk;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class VideoPreloader implements Runnable {
    public final Context context;
    public final NAd ad;
    public final VideoAd videoAd;

    @Override
    public final void run() {
        HttpURLConnection httpConnection = null;
        NError error = null;
        try {
            String directory = VideoAd.getVideoDirectory(context);
            File directoryFile = new File(directory);
            if (!directoryFile.exists()) {
                // mkdir makes only the last directory level, and its result is not checked, so a
                // failure would surface later when the file is written.
                directoryFile.mkdir();
            }

            // Example: ad hash 12 and URL hash -34 give the name 12_-34; hash codes can be
            // negative, so the name may hold a minus sign.
            videoAd.videoFileName = ad.hashCode() + "_" + videoAd.videoUrl.hashCode();
            videoAd.videoPath = directory + "/" + videoAd.videoFileName;

            File file = new File(videoAd.videoPath);
            if (file.exists()) {
                EvrovelPlugin.NLogI("Video already exists: " + videoAd.videoPath);
                // On this path onPreloadFinished runs before preloadTask is cleared, the reverse
                // of the order at the end of the method.
                videoAd.onPreloadFinished(null);
                videoAd.preloadTask = null;
                return;
            }

            URL url = new URL(videoAd.videoUrl);
            httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setConnectTimeout(RestHelper.connectTimeoutMs);
            httpConnection.setReadTimeout(RestHelper.readTimeoutMs);
            httpConnection.connect();

            // If the thread was interrupted, the response is not read, no file is written, and the
            // method ends with a null error.
            if (!Thread.currentThread().isInterrupted()) {
                int response = httpConnection.getResponseCode();
                if (response != HttpURLConnection.HTTP_OK) {
                    error = new NError(NError.Code.Network, "Error loading video: " + response);
                } else {
                    // getContentLength is -1 when the server sends no length; the value is only
                    // logged, not used to size or check the download.
                    int fileLength = httpConnection.getContentLength();
                    EvrovelPlugin.NLogD("Loading video size: " + fileLength + "b");

                    if (!Thread.currentThread().isInterrupted()) {
                        try (InputStream inputStream = httpConnection.getInputStream();
                             OutputStream outputStream = new FileOutputStream(videoAd.videoPath)) {
                            // Copies in 1024-byte chunks until read returns -1 at the end of the
                            // stream.
                            byte[] data = new byte[1024];
                            int count;
                            while ((count = inputStream.read(data)) != -1) {
                                outputStream.write(data, 0, count);
                            }
                        } catch (Exception e) {
                            // A partly written file would pass the exists check above as a whole
                            // video, so it is deleted.
                            file.delete();
                            throw e;
                        }

                        httpConnection.disconnect();

                        EvrovelPlugin.NLogD("Video preloaded successfully: " + videoAd.videoPath);
                        // The file is recorded in the cached video preferences only after a
                        // complete download.
                        EvrovelPlugin._instance.UpdateCachedVideoPrefs(true, videoAd.videoFileName);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a malformed URL or a write error, is reported as a network
            // error.
            error = new NError(NError.Code.Network, e.getMessage());
        } finally {
            // Disconnect runs on every path once a connection was opened, including after an
            // exception.
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }
        videoAd.preloadTask = null;
        videoAd.onPreloadFinished(error);
    }

    public VideoPreloader(VideoAd videoAd, Context context, NAd ad) {
        this.videoAd = videoAd;
        this.context = context;
        this.ad = ad;
    }
}
