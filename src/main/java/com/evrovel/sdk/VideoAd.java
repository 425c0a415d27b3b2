/*
 * Loading stamps the start time and submits a VideoPreloader to the plugin's executor. The result
 * returns through onPreloadFinished to Creative.onLoadFinished. release cancels a pending preload,
 * frees the player and deletes the downloaded file; the cached-video prefs are updated only when
 * that delete succeeds. It then detaches the creative from its ad.
 */
package com.evrovel.sdk;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.File;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Video creative: downloaded to a file before the ad counts as loaded, then played by AdSession.
 */
public final class VideoAd extends Creative {
    public final String videoUrl;
    public String videoFileName;
    public String videoPath;
    public Future preloadTask;
    public MediaPlayer mediaPlayer;
    public boolean isCompleted;
    /**
     * Playback position and duration in milliseconds.
     */
    public int position;
    public int duration;
    public List<String> completionUrls;
    public List<String> firstQuartileUrls;
    public List<String> midpointUrls;
    public List<String> thirdQuartileUrls;

    public VideoAd(NAd ad, int width, int height, String videoUrl) {
        super(ad, width, height, videoUrl, null);
        this.videoUrl = videoUrl;
    }

    public static String getVideoDirectory(Context context) {
        // Downloads go into a subdirectory of the app's cache directory.
        return context.getCacheDir() + "/evrovel_videos";
    }

    @Override
    public final void load() {
        this.loadStartTime = EvrovelPlugin.Now();
        this.preloadTask = EvrovelPlugin._instance._executor.submit(new VideoPreloader(this, EvrovelPlugin._instance._context, this.ad));
    }

    public final void onPreloadFinished(NError error) {
        onLoadFinished(error);
    }

    @Override
    public final void release() {
        if (this.preloadTask != null) {
            // cancel(true) interrupts the preloader if it is still running.
            this.preloadTask.cancel(true);
            this.preloadTask = null;
        }
        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
        // File.delete returns false for a file that was never written, so the prefs are left alone
        // in that case.
        if (this.videoPath != null && new File(this.videoPath).delete()) {
            EvrovelPlugin._instance.UpdateCachedVideoPrefs(false, this.videoFileName);
        }
        this.ad = null;
    }

    @Override
    public final void setMuted(boolean mute) {
        if (this.mediaPlayer != null) {
            // Volume 0 mutes both channels. Before a player exists this does nothing and the mute
            // setting is not stored.
            this.mediaPlayer.setVolume(mute ? 0f : 1f, mute ? 0f : 1f);
        }
    }
}
