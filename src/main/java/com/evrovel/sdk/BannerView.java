/*
 * Hosts one creative's WebView inside a ViewGroup and prepares it for MRAID content. The
 * constructor configures the WebView and caches mraid.js from assets in a static field. It builds
 * a window.MRAID_ENV script giving size, placement type and orientation, then loads the creative
 * html with that script injected, under a base URL taken from the creative URL. onLayout centres
 * the WebView horizontally and fires a pending graceful show once the view is attached. A JsBridge
 * is exposed to the page as jsb, and the injected window.onerror handler posts to it.
 */
package com.evrovel.sdk;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class BannerView extends ViewGroup {
    public static String mraidScript;
    /**
     * Non-null only while this view holds a music-stream mute it set itself.
     */
    public AudioManager audioManager;
    public NAd ad;
    public BannerCreative owner;
    public WebView webView;
    public final int width;

    public final void setMuted(boolean mute) {
        // Muting touches the system music stream only for non-banner ads, and remembers the
        // manager only when this call did the muting, so unmuting never clears a mute set
        // elsewhere.
        if (mute) {
            if (this.ad._type != Placement.Types.Banner) {
                AudioManager audioManager = (AudioManager) EvrovelPlugin._instance._context.getSystemService(Context.AUDIO_SERVICE);
                if (audioManager.isStreamMute(AudioManager.STREAM_MUSIC)) {
                    return;
                }
                this.audioManager = audioManager;
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                return;
            }
            return;
        }
        AudioManager mutedManager = this.audioManager;
        if (mutedManager != null) {
            mutedManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            this.audioManager = null;
        }
        // WebView.resumeTimers resumes timers for every WebView in the process, not only this one.
        this.webView.onResume();
        this.webView.resumeTimers();
    }

    public final void notifyExposure() {
        // Calls the page's mraid._ex with 100; BannerCreative.show calls it right after
        // ShowBanner.
        this.webView.evaluateJavascript("mraid._ex(100)", null);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (this.owner != null) {
            if (changed) {
                int layoutWidth = right - left;
                // Centring offset, rounded: a container 1080 wide with a 480-wide WebView gives
                // (600 * 0.5 + 0.5) = 300. The WebView is laid out across the full width, and then
                // its left edge moves to the offset while its right edge stays at the container
                // edge. A container narrower than the WebView gives an offset of zero or less, so
                // no shift is applied.
                int offset = (int) ((layoutWidth - this.width) * 0.5f + 0.5f);
                this.webView.layout(0, 0, layoutWidth, bottom - top);
                if (offset > 0) {
                    this.webView.setLeft(offset);
                }
            }
            // The flag is cleared before the callback, so OnGracefulShow runs once, and only after
            // the view has a parent.
            if (this.owner.pendingGracefulShow && (this.ad instanceof NBanner) && getParent() != null) {
                this.owner.pendingGracefulShow = false;
                ((NBanner) this.ad).OnGracefulShow();
            }
        }
    }

    public BannerView(BannerCreative bannerCreative) {
        super(EvrovelPlugin._instance._context);
        String orientation;
        this.owner = bannerCreative;
        this.ad = bannerCreative.ad;
        final EvrovelPlugin evrovelPlugin = EvrovelPlugin._instance;
        this.webView = new WebView(evrovelPlugin._context);
        this.webView.setFocusable(true);
        this.webView.setFocusableInTouchMode(true);
        this.webView.setScrollContainer(false);
        this.webView.setVerticalScrollBarEnabled(false);
        this.webView.setHorizontalScrollBarEnabled(false);
        this.webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        this.webView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public final void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Any scroll is snapped back to the origin, so the creative never scrolls inside
                // its frame.
                BannerView.this.webView.scrollTo(0, 0);
            }
        });
        // The script is read once and shared by all instances; if reading throws, it stays null
        // and the next BannerView tries again.
        if (mraidScript == null) {
            StringBuilder sb = new StringBuilder();
            AssetManager assets = evrovelPlugin._context.getAssets();
            try (InputStream open = assets.open("mraid.js");
                 BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(open))) {
                char[] buffer = new char[1024];
                while (true) {
                    int read = bufferedReader.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    sb.append(buffer, 0, read);
                }
                mraidScript = sb.toString();
            } catch (IOException e) {
                EvrovelPlugin.NLogW("Error reading mraid.js");
            }
        }
        // Banner placements report "inline" and every other type "interstitial".
        String placementType = this.ad._type == Placement.Types.Banner ? "inline" : "interstitial";
        int rotation = bannerCreative.ad._rotation;
        // Rotation values 1 and 3 map to landscape, and any other value to portrait.
        if (rotation != 1 && rotation != 3) {
            orientation = "portrait";
        } else {
            orientation = "landscape";
        }
        // The declared position and size use the unscaled creative width and height, and
        // orientation is locked. The onerror handler forwards the error object as JSON to jsb. The
        // mraid.js text comes last, so it runs after MRAID_ENV exists.
        String mraidEnv = ("window.MRAID_ENV={version:\"3.0\",sdk:\"Nefta\",sdkVersion:\"" + EvrovelPlugin.SdkVersion + "\",appId:\"" + evrovelPlugin._info._bundleId + "\",ifa:\"\",limitAdTracking:true,coppa:false,\"_p\":{\"x\":0,\"y\":0,\"width\":" + bannerCreative.width + ",\"height\":" + bannerCreative.height + "},\"_t\":\"" + placementType + "\",\"_o\":{\"locked\":true,\"orientation\":\"" + orientation + "\",\"forceOrientation\":\"" + orientation + "\"},\"sx\":" + bannerCreative.width + ",\"sy\":" + bannerCreative.height + ",\"_ox\":0,\"_oy\":0};") + "window.onerror = (m, u, l, c, e) => { jsb.postMessage(JSON.stringify(e))};" + mraidScript;
        // The client gets the env script only when the creative has no html; otherwise the env
        // script goes into the html below.
        this.webView.setWebViewClient(new MraidWebViewClient(bannerCreative, bannerCreative.html == null ? mraidEnv : null));
        this.webView.resumeTimers();
        WebSettings settings = this.webView.getSettings();
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(false);
        settings.setUseWideViewPort(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setJavaScriptEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        // The name "jsb" must match the postMessage target used in the injected onerror script.
        this.webView.addJavascriptInterface(new JsBridge(this), "jsb");
        // Queued to the WebView so the layout pass and redraw run after it has been attached by
        // addView.
        this.webView.post(() -> {
            this.webView.requestLayout();
            this.webView.invalidate();
        });
        // The scaled width is kept for onLayout's centring; initialScale below keeps the page
        // content in step with the scaled frame.
        this.width = bannerCreative.scaledWidth;
        addView(this.webView, new FrameLayout.LayoutParams(this.width, bannerCreative.scaledHeight, Gravity.CENTER));
        this.webView.setBackgroundColor(Color.TRANSPARENT);
        this.webView.setInitialScale(bannerCreative.initialScale);
        this.webView.setOnTouchListener(new AdTouchListener(this, evrovelPlugin));
        // Used when the creative has no URL, i.e. inline markup.
        String baseUrl = "http://ads";
        if (bannerCreative.url != null) {
            // Base URL is the creative URL without its query and fragment
            String url = bannerCreative.url;
            int queryIndex = url.indexOf('?');
            int hashIndex = url.indexOf('#');
            int length = url.length();
            if (queryIndex == -1) {
                queryIndex = length;
            }
            if (hashIndex == -1 || hashIndex >= queryIndex) {
                hashIndex = queryIndex;
            }
            baseUrl = url.substring(0, hashIndex);
        }
        String html = bannerCreative.html != null ? bannerCreative.html : "";
        // Only the exact text "<html>" selects this branch; every "</head>" is then followed by
        // the env script, and a document without "</head>" gets none.
        if (html.contains("<html>")) {
            html = html.replace("</head>", "</head><script>" + mraidEnv + "</script>");
        } else {
            // A fragment is wrapped in a minimal document with no margin and overflow hidden, with
            // the env script placed before the creative markup.
            html = "<html><head></head><body style=\"overflow:hidden;margin:0\"><script>" + mraidEnv + "</script>" + html + "</body></html>";
        }
        this.webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
    }
}
