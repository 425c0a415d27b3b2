package com.evrovel.sdk;

import java.util.Map;

/**
 * What the SDK knows of one ad opportunity: the service's insight and the mediation's request.
 */
public final class AdInsight {
    public final Placement.Types _type;
    public final long _sessionId;
    public final int _adOpportunityId;
    /**
     * Set for an insight that GetInsights asked for, so a mediation request can name it.
     */
    public int _requestId;
    /**
     * These four fields come from the service's /insights answer. _floorPrice stays at -1 until an
     * answer is read.
     */
    public long _auctionId;
    public double _floorPrice;
    public String _adUnit;
    public Map<String, String> _context;
    /**
     * The mediation's request id, and the response id it reported.
     */
    public String _id;
    public String _responseId;
    /**
     * Compared by GetImpressionInsight, with _responseId, to find the insight of an impression.
     */
    public String _requestedAdUnitId;
    public double _requestedFloorPrice;

    public AdInsight(Placement.Types type, long sessionId, int adOpportunityId) {
        _type = type;
        _sessionId = sessionId;
        _adOpportunityId = adOpportunityId;
    }
}
