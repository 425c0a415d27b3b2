/*
 * Handles the end of a video ad's playback: it fires each completion URL once, marks the video
 * complete, tries to reward when the ad is rewarded, pins the position to the end, pauses and
 * moves the ad on to its next creative.
 */
package com.evrovel.sdk;

import android.media.MediaPlayer;

public final class VideoCompletionListener implements MediaPlayer.OnCompletionListener {
    public final VideoAd videoAd;

    @Override
    public final void onCompletion(MediaPlayer mp) {
        EvrovelPlugin plugin = EvrovelPlugin._instance;
        if (videoAd.completionUrls != null) {
            for (String url : videoAd.completionUrls) {
                RestHelper restHelper = plugin._restHelper;
                restHelper.executor.execute(new RestRequestTask(restHelper, url));
            }
            // Nulling the list means a later completion sends no tracking requests again.
            videoAd.completionUrls = null;
        }
        videoAd.isCompleted = true;
        if (videoAd.ad instanceof NRewarded) {
            ((NRewarded)videoAd.ad).TryReward();
        }
        videoAd.position = videoAd.duration;
        videoAd.mediaPlayer.pause();

        videoAd.ad.NextCreative();
    }

    public VideoCompletionListener(VideoAd videoAd) {
        this.videoAd = videoAd;
    }
}
