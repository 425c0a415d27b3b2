/*
 * Exercises the ad plugin against a LocalServer. Each test calls the plugin's static entry points,
 * then reads the requests the server recorded, in order, with server.next(). The test inspects the
 * URI and the JSON body of each request, along with the plugin's own _state. start() gives every
 * test a fresh server, a canned /insights answer, empty static extra params and a plugin whose
 * REST URL points at the server. Requests the plugin does not send are shown by an empty received
 * queue at the end of a test.
 */
package com.evrovel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EvrovelPluginTest {
    private LocalServer server;
    private EvrovelPlugin plugin;

    /**
     * Order matters: _extraParams is static and would carry "level" from one test into the next,
     * and _restUrl can only be redirected on the instance Init returns.
     */
    @Before
    public void start() throws Exception {
        server = new LocalServer();
        // The default insight answer: auction 42, floor 1.5, unit "unit-b" and context k=v, which
        // insightsAreFilledAndRetried and the insight-reuse step check field by field.
        server.answer("/insights", request -> new Object[] {200, "{\"auction_id\":42,\"floor_price\":1.5,\"ad_unit\":\"unit-b\",\"context\":{\"k\":\"v\"}}"});
        EvrovelPlugin._extraParams.clear();
        plugin = EvrovelPlugin.Init(RuntimeEnvironment.getApplication(), "app-1");
        plugin._info._restUrl = server.url();
    }

    /**
     * The server records "URI BODY", so everything after the first space is the JSON; "/insights
     * {\"a\":1}" gives {"a":1}.
     */
    private static JSONObject body(String request) throws Exception {
        return new JSONObject(request.substring(request.indexOf(' ') + 1));
    }

    /**
     * GetInsights answers through a callback, so the result is collected in an AtomicReference
     * while LocalServer.await idles the main looper, which lets any callback posted there run.
     */
    private AdInsight insights(int adType) throws Exception {
        AtomicReference<AdInsight> insight = new AtomicReference<>();
        EvrovelPlugin.GetInsights(adType, insight::set);
        LocalServer.await(() -> insight.get() != null);
        return insight.get();
    }

    @Test
    public void idsAreKeptAcrossARestart() throws Exception {
        EvrovelPlugin.OnExternalMediationRequest(1, 0, "r1", "unit-a", 0.5, "max");
        assertEquals(InitState.Inited, plugin._initState);
        // The first request reports the opportunity id. The second Init must restore that id, keep
        // the same nuid and start a new session id.
        int opportunity = body(server.next()).getInt("ad_opportunity_id");
        EvrovelPlugin again = EvrovelPlugin.Init(RuntimeEnvironment.getApplication(), "app-1");
        assertEquals(plugin._state._nuid, again._state._nuid);
        assertNotEquals(plugin._state._sessionId, again._state._sessionId);
        assertEquals(opportunity, again._state._adOpportunityId);
        again._info._restUrl = server.url();
        EvrovelPlugin.OnExternalMediationRequest(1, 0, "r2", "unit-a", 0.5, "max");
        // The restored counter moves on rather than restarting: if the first request sent 5, the
        // request made after the restart sends 6.
        assertEquals(opportunity + 1, body(server.next()).getInt("ad_opportunity_id"));
    }

    @Test
    public void mediationRequestMakesOrReusesAnInsight() throws Exception {
        EvrovelPlugin._extraParams.put("level", "3");
        plugin._state._beContext = Map.of("group", "b");
        // Ad type 3 is sent as "Rewarded". With request id 0 no insight is linked, so the
        // calculated floor is -1 and recommended_ad_unit_id is left out.
        EvrovelPlugin.OnExternalMediationRequest(3, 0, "r1", "unit-a", 0.5, "max");
        String request = server.next();
        assertTrue(request.startsWith("/external_mediation_request "));
        JSONObject body = body(request);
        assertEquals("Rewarded", body.getString("ad_type"));
        assertEquals(plugin._state._adOpportunityId, body.getInt("ad_opportunity_id"));
        assertEquals(-1, body.getDouble("calculated_floor_price"), 0);
        assertEquals(0.5, body.getDouble("requested_floor_price"), 0);
        assertEquals("unit-a", body.getString("ad_unit_id"));
        assertEquals("3", body.getJSONObject("ext").getString("level"));
        assertEquals("b", body.getJSONObject("feature_context").getString("group"));
        assertFalse(body.has("recommended_ad_unit_id"));

        AdInsight insight = insights(2);
        // Drops the /insights request, so the next server.next() returns the mediation request.
        server.next();
        int count = plugin._state._insights.size();
        // Passing the insight's request id links this request to it. The opportunity id, the
        // recommended unit and insight_context come from the insight, and the insight list does
        // not grow.
        EvrovelPlugin.OnExternalMediationRequest(2, insight._requestId, "r2", "unit-b", 1.0, "max");
        body = body(server.next());
        assertEquals(insight._adOpportunityId, body.getInt("ad_opportunity_id"));
        assertEquals("unit-b", body.getString("recommended_ad_unit_id"));
        assertEquals("v", body.getJSONObject("insight_context").getString("k"));
        assertEquals(count, plugin._state._insights.size());

        // After 130 extra insights plus the one the next request adds, the list is trimmed to 128
        // entries.
        for (int i = 0; i < 130; i++) {
            plugin._state._insights.add(new AdInsight(Placement.Types.Banner, 1, i));
        }
        EvrovelPlugin.OnExternalMediationRequest(1, 0, "r3", "unit-a", 0.5, "max");
        server.next();
        assertEquals(128, plugin._state._insights.size());
    }

    @Test
    public void responseReportsTheOutcomeOfAKnownRequest() throws Exception {
        EvrovelPlugin.OnExternalMediationRequest(1, 0, "r1", "unit-a", 0.5, "max");
        server.next();
        // An unknown request id sends nothing; the empty queue at the end shows no request was
        // recorded for it.
        EvrovelPlugin.OnExternalMediationResponse("unknown", "x", 1, "max", 1, "exact", null, null);
        EvrovelPlugin.OnExternalMediationResponse("r1", "resp-1", 1, "max", 0.02, "exact", "ok", null);
        String request = server.next();
        assertTrue(request.startsWith("/external_mediation_response "));
        JSONObject body = body(request);
        assertEquals("ad_loaded", body.getString("status"));
        assertEquals(0.02, body.getDouble("revenue"), 0);
        assertEquals("exact", body.getString("precision"));
        assertEquals("unit-a", body.getString("ad_unit_id"));
        // Status code 1 maps to "ad_loaded", 2 to "no_fill" with no revenue or precision, and 7 to
        // "other".
        EvrovelPlugin.OnExternalMediationResponse("r1", "resp-1", 2, "max", -1, "exact", null, null);
        body = body(server.next());
        assertEquals("no_fill", body.getString("status"));
        assertFalse(body.has("revenue") || body.has("precision"));
        EvrovelPlugin.OnExternalMediationResponse("r1", "resp-1", 7, "max", -1, null, null, null);
        assertEquals("other", body(server.next()).getString("status"));
        assertTrue(server.received.isEmpty());
    }

    @Test
    public void impressionIsReportedForTheMatchingInsight() throws Exception {
        EvrovelPlugin.OnExternalMediationRequest(1, 0, "r1", "unit-a", 0.5, "max");
        server.next();
        EvrovelPlugin.OnExternalMediationResponse("r1", "resp-1", 1, "max", 0.02, null, null, null);
        server.next();
        // "resp-2" matches no earlier response, so no impression is sent for it.
        EvrovelPlugin.OnExternalMediationImpression(false, "unit-a", new JSONObject(), "resp-2", "max");
        JSONObject data = new JSONObject().put("placement", "menu");
        // With bidding true the URI carries ?bidding=true. The body merges the caller's data with
        // the matching request's opportunity id and floor, and nuid is written into the caller's
        // own JSONObject.
        EvrovelPlugin.OnExternalMediationImpression(true, "unit-a", data, "resp-1", "max");
        String request = server.next();
        assertTrue(request.startsWith("/external_mediation_impression?bidding=true "));
        JSONObject body = body(request);
        assertEquals("menu", body.getString("placement"));
        assertEquals(plugin._state._adOpportunityId, body.getInt("ad_opportunity_id"));
        assertEquals(0.5, body.getDouble("requested_floor_price"), 0);
        assertEquals(plugin._state._nuid, data.getString("nuid"));
        assertTrue(server.received.isEmpty());
    }

    @Test
    public void insightsAreFilledAndRetried() throws Exception {
        AdInsight insight = insights(3);
        assertEquals(1.5, insight._floorPrice, 0);
        assertEquals("unit-b", insight._adUnit);
        assertEquals(42, insight._auctionId);
        assertEquals("v", insight._context.get("k"));
        assertTrue(insight._requestId > 0);
        assertTrue(server.next().startsWith("/insights "));

        AtomicInteger attempts = new AtomicInteger();
        // The first /insights attempt gets a 500 and the second succeeds, so exactly two requests
        // are made and auction 43 comes back.
        server.answer("/insights", request -> attempts.incrementAndGet() == 1 ? new Object[] {500, ""} : new Object[] {200, "{\"auction_id\":43,\"floor_price\":2}"});
        assertEquals(43, insights(1)._auctionId);
        assertEquals(2, attempts.get());

        // An unparsable body still yields an insight, with floor -1 and no ad unit.
        server.answer("/insights", request -> new Object[] {200, "not json"});
        insight = insights(1);
        assertEquals(-1, insight._floorPrice, 0);
        assertNull(insight._adUnit);
        // The two requests from the retry step are still queued. The other three are the
        // unparsable case, which was asked three times before its insight arrived.
        assertEquals(2 + 3, server.received.size());
    }
}
