/*
 * Builds an impression JSON string by hand and passes it to
 * EvrovelPlugin.SendExternalMediationImpression. It looks up the insight for the ad unit and
 * format and returns silently when there is none. Caller-supplied JSON fields come first, then
 * SDK, app, session and insight fields, the optional insight context, and external params.
 */
package com.evrovel.sdk;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public final class ImpressionSender implements Runnable {
    public final String adUnitId;
    public final String adFormat;
    public final String extraInsightJson;
    public final String mediationProvider;
    public final boolean isExternal;

    public ImpressionSender(boolean isExternal, String adUnitId, String adFormat, String extraInsightJson, String mediationProvider) {
        this.adUnitId = adUnitId;
        this.adFormat = adFormat;
        this.extraInsightJson = extraInsightJson;
        this.mediationProvider = mediationProvider;
        this.isExternal = isExternal;
    }

    @Override
    public final void run() {
        String prefix;
        AdInsight insight = EvrovelPlugin.GetImpressionInsight(this.adUnitId, this.adFormat);
        if (insight == null) {
            return;
        }
        String extra = this.extraInsightJson;
        // Null extras, or extras shorter than three characters such as "{}", hold no fields, so a
        // fresh object is started.
        if (extra == null || extra.length() < 3) {
            prefix = "{";
        } else {
            prefix = this.extraInsightJson;
            // Reopen the caller's JSON object so the SDK fields can be appended to it
            if (prefix.charAt(prefix.length() - 1) == '}') {
                prefix = prefix.substring(0, prefix.length() - 1);
            }
            prefix = prefix + ",";
        }
        // Session id, battery level, opportunity id, auction id and both floor prices are written
        // as bare JSON numbers; the other fields are wrapped in quotes.
        StringBuilder sb = new StringBuilder(prefix + "\"nuid\":\"" + EvrovelPlugin._instance._state._nuid + "\",\"mediation_provider\":\"" + this.mediationProvider + "\",\"app_id\":\"" + EvrovelPlugin._instance._info._appId + "\",\"app_version\":\"" + EvrovelPlugin._instance._info._bundleVersion + "\",\"sdk_version\":\"" + EvrovelPlugin.SdkVersion + "\",\"session_id\":" + EvrovelPlugin._instance._state._sessionId + ",\"device_battery_level\":" + EvrovelPlugin.GetBatteryLevel(EvrovelPlugin._instance._context) + ",\"ad_opportunity_id\":" + insight._adOpportunityId + ",\"ad_type\":\"" + insight._type + "\",\"auction_id\":" + insight._auctionId + ",\"calculated_floor_price\":" + insight._floorPrice + ",\"requested_floor_price\":" + insight._requestedFloorPrice);
        if (insight._context != null) {
            sb.append(",\"insight_context\":{");
            Iterator<Map.Entry<String, String>> it = insight._context.entrySet().iterator();
            // The first flag puts commas only between entries, giving {"k1":"v1","k2":"v2"}.
            boolean first = true;
            while (it.hasNext()) {
                Map.Entry<String, String> next = it.next();
                if (first) {
                    first = false;
                } else {
                    sb.append(",");
                }
                // JSONObject.quote adds the surrounding quotes and escapes special characters in
                // each key and value.
                sb.append(JSONObject.quote(next.getKey()));
                sb.append(":");
                sb.append(JSONObject.quote(next.getValue()));
            }
            sb.append("}");
        }
        // Receives the builder before the closing brace, so whatever it appends lands inside the
        // object.
        EvrovelPlugin.PopulateExtParams(sb);
        sb.append("}");
        EvrovelPlugin.SendExternalMediationImpression(this.isExternal, this.mediationProvider, sb.toString());
    }
}
