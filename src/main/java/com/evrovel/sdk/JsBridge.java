/*
 * Receives messages posted from a banner's JavaScript: unload closes the ad, text starting with
 * open is a click whose remainder is passed on, and anything else is logged as a warning.
 */
package com.evrovel.sdk;

import android.webkit.JavascriptInterface;

public final class JsBridge {
    public final BannerView adView;

    public JsBridge(BannerView adView) {
        this.adView = adView;
    }

    @JavascriptInterface
    public void postMessage(String message) {
        if ("unload".equals(message)) {
            adView.ad.Close();
        } else if (message != null && message.startsWith("open")) {
            // For openXYZ the ad receives XYZ, and a bare open passes an empty string.
            adView.ad.OnClick(message.substring(4));
        } else {
            EvrovelPlugin.NLogW("JS: " + message);
        }
    }
}
