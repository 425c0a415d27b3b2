/*
 * Runnable posted to the plugin handler that builds a creative's BannerView, unless the creative
 * has been released and its ad is null.
 */
package com.evrovel.sdk;

public final class BannerViewTask implements Runnable {
    public final BannerCreative creative;

    public BannerViewTask(BannerCreative bannerCreative) {
        this.creative = bannerCreative;
    }

    @Override
    public final void run() {
        if (this.creative.ad != null) {
            this.creative.view = new BannerView(this.creative);
        }
    }
}
