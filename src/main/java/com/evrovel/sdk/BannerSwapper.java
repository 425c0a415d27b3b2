/*
 * Advances a banner's rotation using a time given by the caller. In state 8 it restarts the
 * display timer and starts preloading. In state 5 with a creative queued, it releases the shown
 * creative, adds the first queued one to the same parent with the old layout params resized, shows
 * its bid, resets the timer and preloads the next.
 */
package com.evrovel.sdk;

import android.view.View;
import android.view.ViewGroup;

public final class BannerSwapper implements Runnable {
    public final NBanner banner;
    /**
     * Written to _stateStart so the timer counts from this time rather than from when run
     * executes.
     */
    public final long stateTime;

    public BannerSwapper(NBanner banner, long stateTime) {
        this.banner = banner;
        this.stateTime = stateTime;
    }

    @Override
    public final void run() {
        // state 8: restart the timer and preload the next banner
        if (banner._banner2State == 8) {
            banner._stateStart = stateTime;
            banner._hiddenDuration = 0L;
            banner.StartPreloadingNext();
        }
        // state 5: a preloaded creative is waiting, swap it in
        if (banner._banner2State == 5 && banner._creatives.size() != 0) {
            banner._bid = banner._banner2Bid;

            // The current view, its parent and its layout params are read while the old creative
            // is still current.
            View current = banner.GetView();
            ViewGroup topView = (ViewGroup) current.getParent();
            ViewGroup.LayoutParams lp = current.getLayoutParams();

            banner._creative.release();

            banner._creative = banner._creatives.get(0);
            // Taking index 0 and then removing it makes _creatives a first-in, first-out queue.
            banner._creatives.remove(0);

            View next = banner.GetView();
            // The old layout params object is reused for the new view with only width and height
            // changed.
            lp.width = banner._creative.width;
            lp.height = banner._creative.height;
            topView.addView(next, lp);

            if (banner._creative instanceof BannerCreative) {
                ((BannerCreative) banner._creative).view.notifyExposure();
            }

            banner.ShowBid(banner._bid);

            banner._stateStart = stateTime;
            banner._hiddenDuration = 0L;
            EvrovelPlugin.NLogI("Swapped banner to: " + banner._bid._creativeId);

            banner.StartPreloadingNext();
        }
    }
}
