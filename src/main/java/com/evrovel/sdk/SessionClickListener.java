/*
 * Turns a press and release on a session view into a click on the session's ad. A release within 5
 * density-independent units of the press counts as a click. The click stores the press point on
 * the session, takes its URL from this listener or else from the session's creatives, and calls
 * OnClickMain. Every event is consumed by returning true.
 */
package com.evrovel.sdk;

import android.view.MotionEvent;
import android.view.View;

public final class SessionClickListener implements View.OnTouchListener {
    public boolean isTouching;
    public float downX;
    public float downY;
    public final AdSession session;
    public final String clickUrl;
    public final VideoAd creative;
    public final float density;

    public SessionClickListener(AdSession adSession, String clickUrl, VideoAd videoCreative, float density) {
        this.session = adSession;
        this.clickUrl = clickUrl;
        this.creative = videoCreative;
        this.density = density;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            this.downX = motionEvent.getRawX();
            this.downY = motionEvent.getRawY();
            this.isTouching = true;
        } else if (this.isTouching && action == MotionEvent.ACTION_UP) {
            float rawX = motionEvent.getRawX();
            float rawY = motionEvent.getRawY();
            // Only a release close to the press point counts as a click
            if (((float) Math.hypot(rawX - this.downX, rawY - this.downY)) / this.density < 5) {
                // The press point, not the release point, is stored.
                this.session._clickX = this.downX;
                this.session._clickY = this.downY;
                String url = this.clickUrl;
                // Fallback order: the listener's URL, then the static creative's, then the video
                // creative's; it may stay null.
                if (url == null) {
                    if (this.session._staticCreative != null) {
                        url = this.session._staticCreative.clickUrl;
                    } else if (this.session._videoCreative != null) {
                        url = this.session._videoCreative.clickUrl;
                    }
                }
                this.session._ad.OnClickMain(url, this.creative);
            }
            this.isTouching = false;
        }
        return true;
    }
}
