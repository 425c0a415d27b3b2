/*
 * Builds and forwards an impression report for an ad shown through an outside mediation provider.
 * It looks up the insight recorded for the ad unit and auction and does nothing if none is found.
 * Otherwise it fills a JSON object with the plugin's identity, session, battery level, extra
 * params, feature context and the insight's auction fields, then hands the text to EvrovelPlugin
 * along with the bidding flag. Any exception while building or sending is logged as a warning and
 * dropped.
 */
package com.evrovel.sdk;

import java.util.Map;

import org.json.JSONObject;

public final class ExternalMediationImpression implements Runnable {
    public final String adUnitId;
    public final String auctionId;
    /**
     * JSON supplied by the caller that the report is written into; when null a new object is used.
     */
    public final JSONObject extraData;
    public final String mediationProvider;
    public final boolean isBidding;

    public ExternalMediationImpression(boolean isBidding, String adUnitId, JSONObject extraData, String auctionId, String mediationProvider) {
        this.adUnitId = adUnitId;
        this.auctionId = auctionId;
        this.extraData = extraData;
        this.mediationProvider = mediationProvider;
        this.isBidding = isBidding;
    }

    @Override
    public final void run() {
        AdInsight insight = EvrovelPlugin.GetImpressionInsight(adUnitId, auctionId);
        if (insight != null) {
            // The given object is filled in place, so any caller keys with the same names are
            // overwritten by the values below.
            JSONObject data = extraData != null ? extraData : new JSONObject();
            try {
                data.put("nuid", EvrovelPlugin._instance._state._nuid);
                data.put("mediation_provider", mediationProvider);
                data.put("app_id", EvrovelPlugin._instance._info._appId);
                data.put("app_version", EvrovelPlugin._instance._info._bundleVersion);
                data.put("sdk_version", EvrovelPlugin.SdkVersion);
                data.put("session_id", EvrovelPlugin._instance._state._sessionId);
                data.put("device_battery_level", EvrovelPlugin.GetBatteryLevel(EvrovelPlugin._instance._context));

                // ext is added only when extra params exist, so an empty map leaves the key out
                // instead of sending an empty object.
                if (!EvrovelPlugin._extraParams.isEmpty()) {
                    JSONObject ext = new JSONObject(EvrovelPlugin._extraParams);
                    data.put("ext", ext);
                }
                if (EvrovelPlugin._instance._state._beContext != null) {
                    JSONObject features = new JSONObject();
                    // Feature context entries are copied one by one into a new object under
                    // feature_context.
                    for (Map.Entry<String, String> feature : EvrovelPlugin._instance._state._beContext.entrySet()) {
                        features.put(feature.getKey(), feature.getValue());
                    }
                    data.put("feature_context", features);
                }
                data.put("ad_opportunity_id", insight._adOpportunityId);
                data.put("auction_id", insight._auctionId);
                data.put("ad_type", insight._type);
                // Both the floor price the plugin calculated and the one requested for the ad are
                // reported.
                data.put("calculated_floor_price", insight._floorPrice);
                data.put("requested_floor_price", insight._requestedFloorPrice);

                // Insight context is sent only when the insight has one, copied key by key.
                if (insight._context != null) {
                    JSONObject context = new JSONObject();
                    for (String key : insight._context.keySet()) {
                        context.put(key, insight._context.get(key));
                    }
                    data.put("insight_context", context);
                }

                // Sent as a string through EvrovelPlugin rather than posted here, with the bidding
                // flag choosing how it is delivered.
                String content = data.toString();

                EvrovelPlugin.SendExternalMediationImpression(isBidding, mediationProvider, content);
            } catch (Exception e) {
                // Only the exception message is logged, and the impression is not retried.
                EvrovelPlugin.NLogW("OnExternalMediationImpression error: " + e.getMessage());
            }
        }
    }
}
