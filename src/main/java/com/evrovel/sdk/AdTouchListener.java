/*
 * Turns touches on a banner into ad clicks. When the banner's owner has a click URL, the listener
 * consumes every event and counts a down/up pair that moves less than 5 scaled units as a click,
 * passing that URL to the ad. Otherwise it only records where the touch landed on screen and lets
 * the view handle the event. In both cases the screen point is written into the ad's renderer
 * activity when there is one.
 */
package com.evrovel.sdk;

import android.view.MotionEvent;
import android.view.View;

public final class AdTouchListener implements View.OnTouchListener {
    public final BannerView adView;
    public final EvrovelPlugin plugin;

    /**
     * Position of the last ACTION_DOWN in the view's coordinates, compared against the ACTION_UP
     * position to tell a tap from a drag.
     */
    public float downX;
    public float downY;
    /**
     * Set on down and cleared on up, so an up with no earlier down seen by this listener is
     * ignored.
     */
    public boolean touchTracked;

    public AdTouchListener(BannerView adView, EvrovelPlugin plugin) {
        this.adView = adView;
        this.plugin = plugin;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // With no ad loaded, every event is consumed and nothing else happens.
        if (adView.ad == null) {
            return true;
        }
        if (adView.owner.clickUrl != null) {
            int action = motionEvent.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                downX = motionEvent.getX();
                downY = motionEvent.getY();
                touchTracked = true;
            } else if (touchTracked) {
                if (action == MotionEvent.ACTION_UP) {
                    float upX = motionEvent.getX();
                    float upY = motionEvent.getY();

                    float dX = upX - downX;
                    float dY = upY - downY;
                    float dist = (float) Math.hypot(dX, dY);
                    // Dividing by the scale makes the 5 threshold independent of density: with a
                    // scale of 2, moving 3 px right and 4 px down gives a hypot of 5, or 2.5 after
                    // scaling, so it is a click; moving 12 px gives 6 and is not.
                    if (dist / plugin._info._scale < 5.0f) {
                        if (adView.ad._rendererActivity != null) {
                            int[] point = new int[2];
                            adView.webView.getLocationOnScreen(point);
                            // Screen position of the click: the web view's on-screen origin plus
                            // the event's offset.
                            adView.ad._rendererActivity._clickX = point[0] + upX;
                            adView.ad._rendererActivity._clickY = point[1] + upY;
                        }
                        adView.ad.OnClick(adView.owner.clickUrl);
                    }
                    touchTracked = false;
                }
            }
            // Returning true consumes every event in this branch, so only this listener decides on
            // clicks.
            return true;
        }

        if (adView.ad._rendererActivity != null) {
            int[] point = new int[2];
            adView.webView.getLocationOnScreen(point);
            adView.ad._rendererActivity._clickX = point[0] + motionEvent.getX();
            adView.ad._rendererActivity._clickY = point[1] + motionEvent.getY();
        }

        // Returning false lets the view handle the touch itself; only the position is recorded
        // here.
        return false;
    }
}
