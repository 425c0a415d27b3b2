/*
 * Reports the outcome of an outside mediation request. Under the _insightRequests lock it finds,
 * newest first, the insight whose _id equals the given request id and stores the response id on
 * it. With no match it logs a warning and sends nothing. Otherwise it maps the numeric status to a
 * label and builds a JSON body from plugin state, the insight's auction and request fields and the
 * optional revenue and status strings. The body is posted as UTF-8 to the endpoint, and any
 * exception is logged.
 */
package com.evrovel.sdk;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

public final class ExternalMediationResponse implements Runnable {
    /**
     * Compared with the _id set by ExternalMediationRequest, not with that class's integer request
     * id.
     */
    public final String requestId;
    public final String responseId;
    public final int status;
    public final String mediationProvider;
    /**
     * A negative value means no revenue, and then both revenue and precision are left out.
     */
    public final double revenue;
    public final String precision;
    public final String providerStatus;
    public final String networkStatus;
    public final String endpoint;

    public ExternalMediationResponse(String requestId, String responseId, int status, String mediationProvider, double revenue, String precision, String providerStatus, String networkStatus, String endpoint) {
        this.requestId = requestId;
        this.responseId = responseId;
        this.status = status;
        this.mediationProvider = mediationProvider;
        this.revenue = revenue;
        this.precision = precision;
        this.providerStatus = providerStatus;
        this.networkStatus = networkStatus;
        this.endpoint = endpoint;
    }

    @Override
    public final void run() {
        AdInsight insight = null;
        synchronized (EvrovelPlugin._instance._insightRequests) {
            for (int i = EvrovelPlugin._instance._state._insights.size() - 1; i >= 0; i--) {
                AdInsight candidate = EvrovelPlugin._instance._state._insights.get(i);
                // Insights with a null _id are skipped, and the first match from the end wins.
                if (candidate._id != null && candidate._id.equals(requestId)) {
                    insight = candidate;
                    // The response id is stored while the lock is still held, on the newest
                    // matching insight only.
                    insight._responseId = responseId;
                    break;
                }
            }
        }

        if (insight == null) {
            EvrovelPlugin.NLogW("OnExternalMediationResponse unknown ad request: " + requestId + ", have you called OnExternalMediationRequest for it?");
            return;
        }

        // Status 1 maps to ad_loaded, 2 to no_fill, and any other value, including 0 or a
        // negative, to other.
        String adStatus = "other";
        switch (this.status) {
            case 1: {
                adStatus = "ad_loaded";
                break;
            }
            case 2: {
                adStatus = "no_fill";
                break;
            }
        }
        try {
            JSONObject body = new JSONObject();

            body.put("nuid", EvrovelPlugin._instance._state._nuid);
            body.put("sdk_version", EvrovelPlugin.SdkVersion);
            body.put("session_id", EvrovelPlugin._instance._state._sessionId);
            body.put("app_id", EvrovelPlugin._instance._info._appId);
            body.put("app_version", EvrovelPlugin._instance._info._bundleVersion);
            body.put("time", EvrovelPlugin.Now());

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
            body.put("ad_opportunity_id", insight._adOpportunityId);
            body.put("auction_id", insight._auctionId);
            body.put("mediation_provider", mediationProvider);
            body.put("ad_type", insight._type);
            body.put("calculated_floor_price", insight._floorPrice);

            if (insight._adUnit != null) {
                body.put("recommended_ad_unit_id", insight._adUnit);
            }
            // Requested floor price and ad unit come from what the request step stored on the
            // insight, not from this object's fields.
            body.put("requested_floor_price", insight._requestedFloorPrice);
            body.put("ad_unit_id", insight._requestedAdUnitId);
            // For example, revenue 0.0 is sent, while -1 leaves out both revenue and precision;
            // precision is never sent without revenue.
            if (revenue >= 0) {
                body.put("revenue", revenue);
                if (precision != null) {
                    body.put("precision", precision);
                }
            }
            if (insight._context != null) {
                JSONObject context = new JSONObject();
                for (String key : insight._context.keySet()) {
                    context.put(key, insight._context.get(key));
                }
                body.put("insight_context", context);
            }
            body.put("status", adStatus);
            // Provider and network status are optional and are left out when null.
            if (providerStatus != null) {
                body.put("provider_status", providerStatus);
            }
            if (networkStatus != null) {
                body.put("network_status", networkStatus);
            }

            String content = body.toString();

            EvrovelPlugin.NLogD("OnExternalMediationResponse: " + content);

            byte[] postData = content.getBytes(StandardCharsets.UTF_8);
            EvrovelPlugin._instance._restHelper.post(endpoint, postData, null);
        } catch (Exception e) {
            EvrovelPlugin.NLogW("OnExternalMediationResponse error: " + e.getMessage());
        }
    }
}
