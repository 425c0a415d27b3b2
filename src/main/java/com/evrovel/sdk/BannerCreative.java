/*
 * Loads a banner creative and builds its BannerView. load() first scales the size for NBanner ads.
 * It then uses inline html at once, or submits a WebLoadTask that fills html and calls back
 * onLoadResult. onLoadResult reports errors and releases. On success it creates the view for
 * banners on the main thread, either directly or through BannerViewTask, and finishes at once for
 * other ads. release() cancels the fetch, posts WebView cleanup and drops references, so late
 * callbacks see a null ad and stop.
 */
package com.evrovel.sdk;

import android.app.Activity;
import android.os.Looper;

import java.util.concurrent.Future;

public final class BannerCreative extends Creative {
    public Future loadTask;
    public boolean isBanner;
    public BannerView view;

    @Override
    public final void load() {
        this.isBanner = this.ad instanceof NBanner;
        if (this.isBanner) {
            // The scale becomes a percentage rounded to nearest, e.g. a scale of 1.5 gives
            // (int)(150 + 0.5) = 150, and a width of 320 then becomes 320 * 1.5 = 480.
            this.initialScale = (int) ((EvrovelPlugin._instance._info._scale * 100.0f) + 0.5d);
            this.scaledWidth = (int) (this.width * (this.initialScale * 0.01d));
            this.scaledHeight = (int) (this.height * (this.initialScale * 0.01d));
        }
        this.loadStartTime = EvrovelPlugin.Now();
        // Inline markup needs no download, so the result is reported synchronously on the calling
        // thread.
        if (this.html != null) {
            onLoadResult(null);
        } else {
            this.loadTask = EvrovelPlugin._instance._executor.submit(new WebLoadTask(this, this.url));
        }
    }

    public BannerCreative(NAd nAd, int width, int height, String source) {
        // The source is handed to the superclass in two slots and one is then cleared: a source
        // not starting with "http" (https included) is markup and loses its url, while a link
        // loses its html.
        super(nAd, width, height, source, source);
        if (source == null || !source.startsWith("http")) {
            this.url = null;
            return;
        }
        this.html = null;
    }

    @Override
    public final void release() {
        // cancel(true) interrupts the worker, which WebLoadTask checks before reading the
        // response.
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }
        BannerView view = this.view;
        if (view != null) {
            if (view.webView != null) {
                // WebView teardown goes through the plugin handler, the same one used to create
                // the view off-thread.
                EvrovelPlugin._instance._handler.post(new AdViewCleaner(view));
            }
            view.audioManager = null;
            view.owner = null;
            view.ad = null;
            this.view = null;
        }
        // A null ad marks the creative released; onLoadResult and BannerViewTask check it and do
        // nothing.
        this.ad = null;
        this.html = null;
    }

    @Override
    public final void setMuted(boolean mute) {
        // Requires the view to exist, i.e. it is called only after BannerView creation finished.
        this.view.setMuted(mute);
    }

    @Override
    public final void show(Activity activity) {
        if (this.isBanner) {
            ((NBanner) this.ad).ShowBanner(this);
            this.view.notifyExposure();
        }
        super.show(activity);
    }

    public final void onLoadResult(NError nError) {
        // A fetch that finishes after release() ends here without side effects.
        if (this.ad == null) {
            return;
        }
        if (nError != null) {
            onLoadFinished(nError);
            release();
        } else if (this.isBanner) {
            if (this.ad._bid._redirectClickUrl != null) {
                String trim = this.ad._bid._redirectClickUrl.trim();
                if (trim.length() > 0) {
                    this.clickUrl = trim;
                }
            }
            // The web view has to be created on the main thread
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // On the main thread the view is built synchronously; otherwise it appears later,
                // after BannerViewTask runs.
                this.view = new BannerView(this);
            } else {
                EvrovelPlugin._instance._handler.post(new BannerViewTask(this));
            }
        } else {
            onLoadFinished(null);
        }
    }
}
