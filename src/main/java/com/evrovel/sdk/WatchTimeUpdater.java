/*
 * Runs a 16 ms tick for a session on the plugin handler and reposts itself at the end of every
 * run. Each tick measures elapsed focused time and takes watch time from video playback position,
 * or else adds up focused time. It also fires quartile trackers, drives the store-banner show and
 * auto-close timers, and grants the reward or advances auto-click creatives after the minimum
 * watch time. It ends by calling session.update(false).
 */
package com.evrovel.sdk;

import android.media.MediaPlayer;

import java.util.Iterator;

public final class WatchTimeUpdater implements Runnable {
    public final EvrovelPlugin plugin;
    public final AdSession session;

    @Override
    public final void run() {
        long elapsed;
        if (this.session._hasFocus) {
            long now = EvrovelPlugin.Now();
            // -1 means there is no previous sample, so the first focused tick counts zero; losing
            // focus resets it, so unfocused time is never added.
            if (this.session._lastUpdateTime != -1) {
                elapsed = now - this.session._lastUpdateTime;
            } else {
                elapsed = 0;
            }
            this.session._lastUpdateTime = now;
        } else {
            this.session._lastUpdateTime = -1L;
            elapsed = 0;
        }
        if (this.session._videoCreative != null) {
            VideoAd videoAd = this.session._videoCreative;
            // Video watch time stays 0 unless the ad has a renderer activity and a media player; a
            // completed video uses its stored position.
            int watchTimeMs = 0;
            if (videoAd.ad != null && videoAd.ad._rendererActivity != null) {
                MediaPlayer mediaPlayer = videoAd.mediaPlayer;
                if (mediaPlayer != null) {
                    if (videoAd.isCompleted) {
                        watchTimeMs = videoAd.position;
                    } else if (videoAd.position >= 0 && mediaPlayer.isPlaying()) {
                        // The position is refreshed only before it reaches the duration, and
                        // negative player positions are ignored.
                        if (videoAd.position < videoAd.duration) {
                            int currentPosition = videoAd.mediaPlayer.getCurrentPosition();
                            if (currentPosition >= 0) {
                                videoAd.position = currentPosition;
                            }
                        }
                        EvrovelPlugin evrovelPlugin = EvrovelPlugin._instance;
                        // E.g. position 7500 of a 30000 ms duration gives 0.25, which triggers the
                        // first-quartile URLs.
                        double progress = (float) videoAd.position / videoAd.duration;
                        // Quartile tracking URLs fire once each
                        if (progress >= 0.25d && videoAd.firstQuartileUrls != null) {
                            Iterator<String> it = videoAd.firstQuartileUrls.iterator();
                            while (it.hasNext()) {
                                RestHelper restHelper = evrovelPlugin._restHelper;
                                // Each URL is queued as its own RestRequestTask on the RestHelper
                                // executor.
                                restHelper.executor.execute(new RestRequestTask(restHelper, it.next()));
                            }
                            videoAd.firstQuartileUrls = null;
                        }
                        if (progress >= 0.5d && videoAd.midpointUrls != null) {
                            Iterator<String> it2 = videoAd.midpointUrls.iterator();
                            while (it2.hasNext()) {
                                RestHelper restHelper = evrovelPlugin._restHelper;
                                restHelper.executor.execute(new RestRequestTask(restHelper, it2.next()));
                            }
                            videoAd.midpointUrls = null;
                        }
                        if (progress >= 0.75d && videoAd.thirdQuartileUrls != null) {
                            Iterator<String> it3 = videoAd.thirdQuartileUrls.iterator();
                            while (it3.hasNext()) {
                                RestHelper restHelper = evrovelPlugin._restHelper;
                                restHelper.executor.execute(new RestRequestTask(restHelper, it3.next()));
                            }
                            videoAd.thirdQuartileUrls = null;
                        }
                        watchTimeMs = videoAd.position;
                    }
                }
            }
            // Video watch time is replaced each tick, while non-video watch time accumulates
            // elapsed focused time.
            this.session._watchTimeMs = watchTimeMs;
        } else {
            this.session._watchTimeMs += elapsed;
        }
        if (this.session._storeBannerConfig != null) {
            // Index 0 holds the timings for the first creative and index 1 for any later one.
            int index = this.session._creativeIndex == 0 ? 0 : 1;
            // Show-time states: -1 waits to show, 0 or more counts display time
            // (StoreBannerAnimatorListener sets it to 0), and -2 has auto-closed. A negative delay
            // or auto-close value disables that step; with a delay of 3000, the banner shows once
            // watch time reaches 3000 ms.
            if (this.session._storeBannerShowTimeMs == -1) {
                if (this.session._storeBannerDelayMs[index] >= 0.0f && this.session._watchTimeMs >= this.session._storeBannerDelayMs[index]) {
                    this.session._isStoreBannerTime = true;
                    this.session.setStoreBannerVisible(true, AnimationSpeed.Slow);
                }
            } else if (this.session._storeBannerShowTimeMs >= 0) {
                this.session._storeBannerShowTimeMs += elapsed;
                if (this.session._storeBannerAutoCloseMs[index] >= 0.0f && this.session._storeBannerShowTimeMs >= this.session._storeBannerAutoCloseMs[index]) {
                    this.session._isStoreBannerTime = false;
                    this.session._storeBannerShowTimeMs = -2L;
                    this.session.setStoreBannerVisible(false, AnimationSpeed.Slow);
                }
            }
        }
        // Once the minimum is met, TryReward is called on every tick that follows.
        if (this.session._ad != null && this.session._watchTimeMs >= this.session._minWatchTimeMs) {
            if (this.session._ad instanceof NRewarded) {
                ((NRewarded) this.session._ad).TryReward();
            }
            // Applies only to non-video creatives with a positive minimum, a bid marked auto-click
            // and no recorded click.
            if (this.session._minWatchTimeMs > 0 && this.session._videoCreative == null && !this.session._ad._clickRecorded && this.session._ad._bid._autoClick) {
                this.session._ad.NextCreative();
            }
        }
        this.session.update(false);
        // 16 ms is roughly one tick per frame at 60 fps.
        this.plugin._handler.postDelayed(this, 16L);
    }

    public WatchTimeUpdater(AdSession adSession, EvrovelPlugin evrovelPlugin) {
        this.session = adSession;
        this.plugin = evrovelPlugin;
    }
}
