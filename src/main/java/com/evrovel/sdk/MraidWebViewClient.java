package com.evrovel.sdk;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Reports when a banner's page has loaded or failed, and turns the page's navigations into clicks.
 */
public final class MraidWebViewClient extends WebViewClient {
    /**
     * Only banner creatives report load results; the click path below works for any creative that
     * has an ad.
     */
    public final BannerCreative creative;
    /**
     * Run once the page has finished, when not null.
     */
    public final String script;

    public MraidWebViewClient(BannerCreative bannerCreative, String script) {
        this.creative = bannerCreative;
        this.script = script;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        // A null script skips evaluation, and the banner still reports its load.
        if (this.script != null) {
            view.evaluateJavascript(this.script, null);
        }
        if (this.creative.isBanner) {
            this.creative.onLoadFinished(null);
        }
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (this.creative.isBanner) {
            this.creative.onLoadResult(new NError(NError.Code.Network, "Error loading page: " + description));
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (this.creative.ad != null) {
            this.creative.ad.OnClick(url);
        }
        // Returning true keeps every navigation out of the web view; each one becomes a click
        // instead, and is dropped when there is no ad.
        return true;
    }
}
