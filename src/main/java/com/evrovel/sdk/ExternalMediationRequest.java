/*
 * Records and reports an ad request made through an outside mediation provider. Under the lock on
 * _insightRequests it finds the insight with the given positive request id, newest first, or else
 * creates one for the ad type. It then stamps that insight with the caller's id, ad unit and floor
 * price, so ExternalMediationResponse can later find it by that id. Outside the lock it builds a
 * JSON body from plugin state and the insight and posts it as UTF-8 to the endpoint; errors are
 * logged, not thrown.
 */
package com.evrovel.sdk;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

public final class ExternalMediationRequest implements Runnable {
    public final int typeId;
    /**
     * Zero or less skips the lookup, so a new insight is always created.
     */
    public final int requestId;
    /**
     * Stored as the insight's _id; ExternalMediationResponse finds the insight by comparing its
     * own request id with this value.
     */
    public final String id;
    public final String requestedAdUnitId;
    public final double requestedFloorPrice;
    public final String mediationProvider;
    public final String endpoint;

    public ExternalMediationRequest(int typeId, int requestId, String id, String requestedAdUnitId, double requestedFloorPrice, String mediationProvider, String endpoint) {
        this.typeId = typeId;
        this.requestId = requestId;
        this.id = id;
        this.requestedAdUnitId = requestedAdUnitId;
        this.requestedFloorPrice = requestedFloorPrice;
        this.mediationProvider = mediationProvider;
        this.endpoint = endpoint;
    }

    @Override
    public final void run() {
        Placement.Types type = Placement.Types.FromInt(typeId);
        AdInsight insight = null;
        // Lookup, creation and the field writes happen under the same lock that
        // ExternalMediationResponse holds while it searches, so that search never runs in the
        // middle of these writes.
        synchronized (EvrovelPlugin._instance._insightRequests) {
            if (requestId > 0) {
                // Searching from the end returns the most recently added insight when several
                // share a request id.
                for (int i = EvrovelPlugin._instance._state._insights.size() - 1; i >= 0; i--) {
                    AdInsight candidate = EvrovelPlugin._instance._state._insights.get(i);
                    if (candidate._requestId == requestId) {
                        insight = candidate;
                        break;
                    }
                }
            }
            if (insight == null) {
                insight = EvrovelPlugin._instance.NewInsight(type);
            }
            insight._id = id;
            insight._requestedAdUnitId = requestedAdUnitId;
            insight._requestedFloorPrice = requestedFloorPrice;
        }

        try {
            JSONObject body = new JSONObject();

            body.put("nuid", EvrovelPlugin._instance._state._nuid);
            body.put("sdk_version", EvrovelPlugin.SdkVersion);
            body.put("session_id", EvrovelPlugin._instance._state._sessionId);
            body.put("app_id", EvrovelPlugin._instance._info._appId);
            body.put("app_version", EvrovelPlugin._instance._info._bundleVersion);
            body.put("time", EvrovelPlugin.Now());
            body.put("mediation_provider", mediationProvider);
            // ad_type comes from typeId here, while the response report sends the insight's stored
            // _type.
            body.put("ad_type", type);
            body.put("ad_opportunity_id", insight._adOpportunityId);
            body.put("auction_id", insight._auctionId);
            body.put("calculated_floor_price", insight._floorPrice);

            if (!EvrovelPlugin._extraParams.isEmpty()) {
                JSONObject ext = new JSONObject(EvrovelPlugin._extraParams);
                body.put("ext", ext);
            }
            if (EvrovelPlugin._instance._state._beContext != null) {
                JSONObject features = new JSONObject();
                for (Map.Entry<String, String> feature : EvrovelPlugin._instance._state._beContext.entrySet()) {
                    features.put(feature.getKey(), feature.getValue());
                }
                body.put("feature_context", features);
            }

            // recommended_ad_unit_id is sent only when the insight has one, next to the ad unit
            // actually requested.
            if (insight._adUnit != null) {
                body.put("recommended_ad_unit_id", insight._adUnit);
            }

            if (insight._context != null) {
                JSONObject context = new JSONObject();
                for (String key : insight._context.keySet()) {
                    context.put(key, insight._context.get(key));
                }
                body.put("insight_context", context);
            }
            // These come from the constructor arguments, the same values just written into the
            // insight.
            body.put("requested_floor_price", requestedFloorPrice);
            body.put("ad_unit_id", requestedAdUnitId);

            String content = body.toString();

            // The full body is logged at debug level before it is sent.
            EvrovelPlugin.NLogD("OnExternalMediationRequest: " + content);

            byte[] postData = content.getBytes(StandardCharsets.UTF_8);
            EvrovelPlugin._instance._restHelper.post(endpoint, postData, null);
        } catch (Exception e) {
            EvrovelPlugin.NLogW("OnExternalMediationRequest error: " + e.getMessage());
        }
    }
}
