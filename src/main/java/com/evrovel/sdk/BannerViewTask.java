package com.evrovel.sdk;

/**
 * Creates the banner view on the thread that runs it; skipped when the creative was released
 * first.
 */
public final class BannerViewTask implements Runnable {
    public final BannerCreative ad;

    public BannerViewTask(BannerCreative bannerCreative) {
        this.ad = bannerCreative;
    }

    @Override
    public final void run() {
        if (this.ad.ad != null) {
            this.ad.view = new BannerView(this.ad);
        }
    }
}
