package com.evrovel.sdk;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * A banner at the bottom of the game's activity; while shown it preloads the next bid and swaps
 * to it once the refresh interval has passed.
 */
public final class NBanner extends NAd {
    public static final long RefreshIntervalMs = 30000;

    /**
     * 0 loading the first bid, 3 preloading the next, 5 next creative ready to swap, 8 restart
     * timer and preload, -1 closed.
     */
    public int _banner2State;
    public long _stateStart;
    /**
     * Time the banner was hidden since _stateStart, which does not count towards the interval.
     */
    public long _hiddenDuration;
    public Bid _banner2Bid;
    public Creative _creative;
    /**
     * Preloaded creatives ready to swap in, oldest first.
     */
    public final ArrayList<Creative> _creatives = new ArrayList<>();
    public Activity _activity;

    public NBanner() {
        super(Placement.Types.Banner);
    }

    @Override
    public final void OnBid(Bid bid) {
        // A preloaded bid loads only its first creative and skips super.OnBid, so _bid and the
        // counters stay those of the shown banner. Bids in states 5, 8 and -1 are dropped.
        if (_banner2State == 3) {
            _banner2Bid = bid;
            bid._creatives.get(0).load();
        } else if (_banner2State == 0) {
            _creative = bid._creatives.get(0);
            super.OnBid(bid);
        }
    }

    @Override
    public final synchronized void OnLoadFinished(Creative creative, NError error) {
        // Outside preloading only the first load reaches NAd; results in states 5, 8 and -1 are
        // ignored.
        if (_banner2State != 3) {
            if (_banner2State == 0) {
                super.OnLoadFinished(creative, error);
            }
            return;
        }
        EvrovelPlugin plugin = EvrovelPlugin._instance;
        if (error != null) {
            EvrovelPlugin.NLogW("Preloading the next banner failed: " + error);
            // A failed preload waits a full interval before trying again.
            _banner2State = 8;
            plugin._handler.postDelayed(new BannerSwapper(this, EvrovelPlugin.Now() + RefreshIntervalMs), RefreshIntervalMs);
            return;
        }
        _creatives.add(creative);
        _banner2State = 5;
        // Hidden time pushes the swap back. E.g. _stateStart 0, hidden 5000, now 20000: swap at
        // 35000, 15000 ms away. If that time has passed, the delay is 0.
        long swapTime = Math.max(EvrovelPlugin.Now(), _stateStart + _hiddenDuration + RefreshIntervalMs);
        plugin._handler.postDelayed(new BannerSwapper(this, swapTime), swapTime - EvrovelPlugin.Now());
    }

    @Override
    public final void Show(Activity activity) {
        _activity = activity;
        // The creative is shown on the plugin's handler, not the caller's thread.
        EvrovelPlugin._instance._handler.post(() -> _creative.show(activity));
    }

    public final void ShowBanner(BannerCreative creative) {
        // Needs Show to have set _activity first.
        _activity.addContentView(creative.view, new FrameLayout.LayoutParams(creative.scaledWidth, creative.scaledHeight, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    public final void OnGracefulShow() {
        ShowBid(_bid);
        _banner2State = 8;
        // Runs on this thread, starting the refresh cycle right away.
        new BannerSwapper(this, EvrovelPlugin.Now()).run();
    }

    public final void StartPreloadingNext() {
        _banner2State = 3;
        RequestBid();
    }

    public final View GetView() {
        // Only valid while _creative is a BannerCreative.
        return ((BannerCreative) _creative).view;
    }

    @Override
    public final void Close() {
        // Set at once so bid and load results still in flight are ignored. The release is posted
        // before super.Close posts its own, so it runs first.
        _banner2State = -1;
        EvrovelPlugin._instance._handler.post(() -> {
            for (Creative creative : _creatives) {
                creative.release();
            }
            _creatives.clear();
        });
        super.Close();
    }
}
