/*
 * Parses the ad service's bid JSON into fixed fields and an ordered list of creatives. creative_id
 * and creatives are required. Each creative of type "video" becomes a VideoAd with its url and its
 * completion and quartile tracking lists, and any other type becomes a BannerCreative built from
 * its source. Every creative gets an optional click_url. A bid with an empty creatives array is
 * rejected with a JSONException, so callers can rely on at least one creative.
 */
package com.evrovel.sdk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ad service's answer to a bid request, with its creatives in show order.
 */
public final class Bid {
    public final String _creativeId;
    public final String _redirectClickUrl;
    public final boolean _autoClick;
    public final long _minWatchTimeMs;
    public final ArrayList<Creative> _creatives = new ArrayList<>();
    /**
     * icon_url, delay_ms and auto_close_ms of the store banner, or null when there is none.
     */
    public final JSONObject _storeBanner;

    public Bid(NAd ad, JSONObject json) throws JSONException {
        _creativeId = json.getString("creative_id");
        // null when the key is absent, since null is the fallback given.
        _redirectClickUrl = json.optString("redirect_click_url", null);
        _autoClick = json.optBoolean("auto_click");
        // 0 when absent, which AdSession treats as no minimum, so the close control works at once.
        _minWatchTimeMs = json.optLong("min_watch_time_ms");
        _storeBanner = json.optJSONObject("store_banner");
        JSONArray creatives = json.getJSONArray("creatives");
        for (int i = 0; i < creatives.length(); i++) {
            JSONObject creative = creatives.getJSONObject(i);
            Creative next;
            if ("video".equals(creative.getString("type"))) {
                VideoAd video = new VideoAd(ad, creative.getInt("width"), creative.getInt("height"), creative.getString("url"));
                video.completionUrls = Urls(creative, "complete");
                video.firstQuartileUrls = Urls(creative, "first_quartile");
                video.midpointUrls = Urls(creative, "midpoint");
                video.thirdQuartileUrls = Urls(creative, "third_quartile");
                next = video;
            } else {
                next = new BannerCreative(ad, creative.getInt("width"), creative.getInt("height"), creative.getString("source"));
            }
            next.clickUrl = creative.optString("click_url", null);
            _creatives.add(next);
        }
        // AdSession shows creative 0 straight away, so an empty list must not get through.
        if (_creatives.isEmpty()) {
            throw new JSONException("No creatives");
        }
    }

    /**
     * Returns null for a missing array but an empty list for an empty one, e.g. "midpoint": []
     * gives an empty list.
     */
    private static List<String> Urls(JSONObject creative, String name) throws JSONException {
        JSONArray urls = creative.optJSONArray(name);
        if (urls == null) {
            return null;
        }
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < urls.length(); i++) {
            list.add(urls.getString(i));
        }
        return list;
    }
}
