/*
 * Full-screen activity that plays one ad's creatives in turn. It takes the ad from the static
 * _nextAd, clears it and links itself through _ad._rendererActivity. It builds a black root that
 * holds the creative frame, an optional hidden store banner bar at the bottom and a close control
 * at the top end. ShowCreative swaps the creative in the frame, playing a video through
 * MediaPlayer on a SurfaceView or showing a BannerCreative's view. The close ring's fill follows
 * _watchTimeMs against the bid's minimum through update, and the WatchTimeUpdater runs on the
 * plugin's main-thread handler only between onResume and onPause.
 */
package com.evrovel.sdk;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The full-screen renderer: shows an ad's creatives in order, with a close control that can be
 * used once the minimum watch time has passed, and the bid's store banner.
 */
public final class AdSession extends Activity {
    /**
     * The ad that the next session shows; NAd.Show sets it before starting the session.
     */
    public static NAd _nextAd;

    public NAd _ad;
    public ImageView _appIcon;
    public Future _iconLoadingTask;
    public float _clickX;
    public float _clickY;
    public BannerCreative _staticCreative;
    public VideoAd _videoCreative;
    public View _creativeView;
    public int _creativeIndex;
    public boolean _hasFocus;
    public long _lastUpdateTime = -1L;
    public long _watchTimeMs;
    public long _minWatchTimeMs;
    public JSONObject _storeBannerConfig;
    /**
     * Store banner timings: index 0 for the first creative, 1 for the later ones.
     */
    public final float[] _storeBannerDelayMs = new float[2];
    /**
     * Both timing arrays hold -1 wherever the bid gives no value.
     */
    public final float[] _storeBannerAutoCloseMs = new float[2];
    /**
     * -1 not shown yet, -2 closed, 0 or more the time it has been shown.
     */
    public long _storeBannerShowTimeMs = -1L;
    public boolean _isStoreBannerTime;
    public FrameLayout _creativeFrame;
    public View _storeBanner;
    public ProgressDrawable _closeProgress;
    public TextView _close;
    public WatchTimeUpdater _watchTimeUpdater;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handoff is consumed, so a later creation without a new Show finds null and finishes
        // at once instead of showing the same ad again.
        _ad = _nextAd;
        _nextAd = null;
        if (_ad == null) {
            finish();
            return;
        }
        // Lets the ad reach this renderer; onDestroy clears the link only while it still points
        // here.
        _ad._rendererActivity = this;
        EvrovelPlugin plugin = EvrovelPlugin._instance;
        float density = plugin._info._scale;
        // A bid without min_watch_time_ms gives 0 here, which fills the close ring at once.
        _minWatchTimeMs = _ad._bid._minWatchTimeMs;
        _watchTimeUpdater = new WatchTimeUpdater(this, plugin);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        _creativeFrame = new FrameLayout(this);
        root.addView(_creativeFrame, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        if (_ad._bid._storeBanner != null) {
            _storeBannerConfig = _ad._bid._storeBanner;
            JSONArray delay = _ad._bid._storeBanner.optJSONArray("delay_ms");
            JSONArray autoClose = _ad._bid._storeBanner.optJSONArray("auto_close_ms");
            for (int i = 0; i < 2; i++) {
                // optDouble falls back to -1 for a missing index: e.g. "delay_ms": [2000] gives
                // [2000, -1], and a missing array gives -1 for both.
                _storeBannerDelayMs[i] = delay != null ? (float) delay.optDouble(i, -1) : -1f;
                _storeBannerAutoCloseMs[i] = autoClose != null ? (float) autoClose.optDouble(i, -1) : -1f;
            }
            FrameLayout bar = new FrameLayout(this);
            bar.setBackgroundColor(Color.DKGRAY);
            _appIcon = new ImageView(this);
            // A plain placeholder until the icon has loaded.
            _appIcon.setImageDrawable(new ColorDrawable(Color.LTGRAY));
            // 48 dp in pixels, e.g. 96 px at density 2.
            int iconSize = (int) (48 * density);
            bar.addView(_appIcon, new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER_VERTICAL));
            // The bar starts GONE; setStoreBannerVisible reveals it.
            bar.setVisibility(View.GONE);
            _storeBanner = bar;
            root.addView(bar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (64 * density), Gravity.BOTTOM));
            // The icon loads on the plugin's single-thread executor, behind any queued game calls;
            // the Future is kept so onDestroy can cancel it.
            _iconLoadingTask = plugin._executor.submit(new IconLoadTask(this, _ad._bid._storeBanner.optString("icon_url")));
        }

        int closeSize = (int) (40 * density);
        _closeProgress = new ProgressDrawable(4 * density, closeSize);
        _close = new TextView(this);
        _close.setText("X");
        _close.setTextColor(Color.WHITE);
        _close.setGravity(Gravity.CENTER);
        _close.setBackground(_closeProgress);
        _close.setOnClickListener(view -> {
            // Closes only once the ring is full.
            if (_closeProgress.progress >= 1f) {
                _ad.Close();
            }
        });
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(closeSize, closeSize, Gravity.TOP | Gravity.END);
        // Each margin is a quarter of the control's size, e.g. 20 px for an 80 px control at
        // density 2.
        closeParams.setMargins(closeSize / 4, closeSize / 4, closeSize / 4, closeSize / 4);
        root.addView(_close, closeParams);
        setContentView(root);

        // Creative 0 always exists, since Bid rejects a bid with no creatives; the bid is reported
        // only after its first creative is in place.
        ShowCreative(0);
        _ad.ShowBid(_ad._bid);
    }

    /**
     * The index must lie within the bid's creative list, or get throws. The previous view is
     * removed first, so the frame holds one creative at a time.
     */
    public final void ShowCreative(int index) {
        if (_creativeView != null) {
            _creativeFrame.removeView(_creativeView);
        }
        _creativeIndex = index;
        Creative creative = _ad._bid._creatives.get(index);
        if (creative instanceof VideoAd) {
            VideoAd video = (VideoAd) creative;
            _videoCreative = video;
            _staticCreative = null;
            SurfaceView view = new SurfaceView(this);
            view.setOnTouchListener(new SessionClickListener(this, _ad._bid._redirectClickUrl, video, EvrovelPlugin._instance._info._scale));
            view.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    // The player is assigned below, before the view is added to the frame, so it
                    // exists by the time the surface is created.
                    if (video.mediaPlayer != null) {
                        video.mediaPlayer.setDisplay(holder);
                    }
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                }
            });
            _creativeView = view;
            MediaPlayer player = new MediaPlayer();
            video.mediaPlayer = player;
            try {
                // Preparation is asynchronous. The prepared listener records the duration, which
                // onResume uses to tell a prepared video from one still preparing, and then starts
                // playback.
                player.setDataSource(video.videoPath);
                player.setOnCompletionListener(new VideoCompletionListener(video));
                player.setOnPreparedListener(mediaPlayer -> {
                    video.duration = mediaPlayer.getDuration();
                    mediaPlayer.start();
                });
                player.prepareAsync();
            } catch (Exception e) {
                // On a failed setup the creative is skipped for the next one, and its view is
                // never added.
                EvrovelPlugin.NLogW("Error playing video: " + e.getMessage());
                _ad.NextCreative();
                return;
            }
        } else {
            BannerCreative html = (BannerCreative) creative;
            _staticCreative = html;
            _videoCreative = null;
            // A view built earlier for this creative is reused; otherwise one is created here.
            if (html.view == null) {
                html.view = new BannerView(html);
            }
            html.show(this);
            _creativeView = html.view;
        }
        _creativeFrame.addView(_creativeView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // Forced, so the ring is redrawn for the new creative even when its progress is unchanged.
        update(true);
    }

    /**
     * Fills the close ring as the watch time nears the minimum.
     */
    public final void update(boolean force) {
        // E.g. with a 5000 ms minimum, 2500 ms watched gives 0.5 and 7000 ms gives 1; a minimum of
        // 0 or less gives 1 straight away.
        float progress = _minWatchTimeMs > 0 ? Math.min(1f, _watchTimeMs / (float) _minWatchTimeMs) : 1f;
        if (force || progress != _closeProgress.progress) {
            _closeProgress.progress = progress;
            _close.invalidate();
        }
    }

    public final void setStoreBannerVisible(boolean visible, AnimationSpeed speed) {
        // Nothing to do without a bar, or when it is already in the requested state.
        if (_storeBanner == null || visible == (_storeBanner.getVisibility() == View.VISIBLE)) {
            return;
        }
        // Made visible even when hiding, so the fade-out can be seen; a reveal starts from alpha
        // 0.
        _storeBanner.setVisibility(View.VISIBLE);
        if (visible) {
            _storeBanner.setAlpha(0f);
        }
        // Slow fades take 500 ms, Fast ones 150 ms, and any other speed is instant.
        ViewPropertyAnimator animator = _storeBanner.animate().alpha(visible ? 1f : 0f)
                .setDuration(speed == AnimationSpeed.Slow ? 500 : speed == AnimationSpeed.Fast ? 150 : 0);
        if (visible) {
            animator.setListener(new StoreBannerAnimatorListener(this));
        } else {
            // The listener is cleared so a reveal's listener does not fire on this fade-out, and
            // the bar is set GONE once the fade ends.
            animator.setListener(null).withEndAction(() -> _storeBanner.setVisibility(View.GONE));
        }
    }

    @Override
    protected final void onResume() {
        super.onResume();
        // A video paused by a click plays on when the player comes back.
        if (_videoCreative != null && _videoCreative.mediaPlayer != null && _videoCreative.duration > 0 && !_videoCreative.isCompleted) {
            _videoCreative.mediaPlayer.start();
        }
        // The watch-time updater runs on the plugin's main-thread handler only while the activity
        // is resumed; onPause removes it.
        EvrovelPlugin._instance._handler.post(_watchTimeUpdater);
    }

    @Override
    protected final void onPause() {
        super.onPause();
        EvrovelPlugin._instance._handler.removeCallbacks(_watchTimeUpdater);
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        _hasFocus = hasFocus;
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();
        if (_iconLoadingTask != null) {
            // cancel(true) also interrupts an icon load that is still running on the executor.
            _iconLoadingTask.cancel(true);
        }
        _appIcon = null;
        // Cleared only if the ad still points at this activity, so a newer session's link is kept.
        if (_ad != null && _ad._rendererActivity == this) {
            _ad._rendererActivity = null;
        }
    }
}
