/*
 * Resets the session's store-banner show timer to zero when an animation ends, which lets
 * WatchTimeUpdater start counting how long the banner is displayed.
 */
package com.evrovel.sdk;

import android.animation.Animator;

public final class StoreBannerAnimatorListener implements Animator.AnimatorListener {
    public final AdSession session;

    @Override
    public final void onAnimationCancel(Animator animator) {
    }

    @Override
    public final void onAnimationRepeat(Animator animator) {
    }

    @Override
    public final void onAnimationStart(Animator animator) {
    }

    public StoreBannerAnimatorListener(AdSession adSession) {
        this.session = adSession;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        this.session._storeBannerShowTimeMs = 0L;
    }
}
