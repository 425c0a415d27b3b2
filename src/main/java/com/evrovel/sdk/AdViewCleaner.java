/*
 * Tears down a banner view: detaches it from its parent, hides it, then empties, detaches and
 * destroys its web view and drops the reference.
 */
package com.evrovel.sdk;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public final class AdViewCleaner implements Runnable {
    public final BannerView adView;

    public AdViewCleaner(BannerView adView) {
        this.adView = adView;
    }

    @Override
    public final void run() {
        ViewParent parent = adView.getParent();
        if (parent != null) {
            ((ViewGroup)parent).removeView(adView);
        }
        adView.setVisibility(View.GONE);

        adView.webView.loadUrl("about:blank");
        adView.webView.clearCache(true);
        adView.webView.freeMemory();
        adView.removeView(adView.webView);
        adView.webView.destroy();

        // After this runs adView.webView is null, so code running later must check it before use.
        adView.webView = null;
    }
}
