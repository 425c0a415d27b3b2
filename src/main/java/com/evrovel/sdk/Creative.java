package com.evrovel.sdk;

import android.app.Activity;

/**
 * One creative of a bid: loads itself and reports the result to its ad.
 */
public abstract class Creative {
    public NAd ad;
    public final int width;
    public final int height;
    public String url;
    public String html;
    public String clickUrl;
    /**
     * Display scale as a percentage, and the size in pixels; set for banners.
     */
    public int initialScale;
    public int scaledWidth;
    public int scaledHeight;
    public long loadStartTime;
    /**
     * Set by show; the view reports the show once it is laid out.
     */
    public boolean pendingGracefulShow;

    public Creative(NAd ad, int width, int height, String url, String html) {
        this.ad = ad;
        this.width = width;
        this.height = height;
        this.url = url;
        this.html = html;
    }

    /**
     * Reports through onLoadFinished when done.
     */
    public abstract void load();

    public abstract void release();

    public abstract void setMuted(boolean mute);

    public void show(Activity activity) {
        this.pendingGracefulShow = true;
    }

    /**
     * A null error means success. With ad null the result is logged but reported to nobody.
     */
    public void onLoadFinished(NError error) {
        EvrovelPlugin.NLogD("Creative " + this.url + " loaded in " + (EvrovelPlugin.Now() - this.loadStartTime) + "ms" + (error != null ? ", " + error : ""));
        if (this.ad != null) {
            this.ad.OnLoadFinished(this, error);
        }
    }
}
