/*
 * Holds the SDK's single running instance, created by Init, and its session data. A per-install
 * nuid and an ad opportunity counter are kept in the "evrovel" preferences, and a new session id
 * is drawn on each Init. The static report entry points post their work to a single-thread
 * executor, so those reports run one at a time in call order. GetInsights records a new AdInsight
 * and posts it to /insights; a failed attempt is retried on the main handler after a delay, and
 * the callback gets the insight on the main thread. _insightRequests is the lock for both the
 * in-flight requests and the stored insights, which GetImpressionInsight later searches.
 */
package com.evrovel.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONObject;

/**
 * The SDK's entry point: Init starts it, and the game's calls run in order on its executor.
 */
public final class EvrovelPlugin {
    public static final String DefaultRestUrl = "https://rest.evrovel.com";
    public static final String SdkVersion = "4.4.3";
    private static final String Tag = "Evrovel";

    /**
     * Set by Init; the static methods read it without a check, so calling them before Init throws
     * NullPointerException.
     */
    public static EvrovelPlugin _instance;
    /**
     * Extension parameters sent with every report; the game fills them.
     */
    public static final Map<String, String> _extraParams = new HashMap<>();

    public interface IOnInsights {
        void OnInsights(AdInsight insight);
    }

    public static final class Info {
        public float _scale;
        public String _bundleId;
        public String _appId;
        public String _bundleVersion;
        /**
         * Base URL of the ad service; the game may point it elsewhere.
         */
        public String _restUrl = DefaultRestUrl;
    }

    public static final class State {
        public String _nuid;
        public long _sessionId;
        public int _adOpportunityId;
        public final ArrayList<AdInsight> _insights = new ArrayList<>();
        public Map<String, String> _beContext;
    }

    /**
     * Init moves it from Uninitialized through InitInProgress to Inited before returning.
     */
    public InitState _initState = InitState.Uninitialized;
    public final Context _context;
    public final Info _info = new Info();
    public final State _state = new State();
    /**
     * The lock around _state._insights; holds the insight requests in flight.
     */
    public final ArrayList<InsightRequest> _insightRequests = new ArrayList<>();
    public final SharedPreferences _preferences;
    /**
     * One shared editor; each write through it is saved with apply, asynchronously.
     */
    public final SharedPreferences.Editor _preferencesEditor;
    /**
     * Runs the game's calls one at a time, in the order they were made.
     */
    public final ExecutorService _executor = Executors.newSingleThreadExecutor();
    /**
     * Posts insight callbacks and insight retries onto the main thread.
     */
    public final Handler _handler = new Handler(Looper.getMainLooper());
    public final RestHelper _restHelper = new RestHelper();

    private EvrovelPlugin(Context context, String appId) {
        _context = context;
        _preferences = context.getSharedPreferences("evrovel", Context.MODE_PRIVATE);
        _preferencesEditor = _preferences.edit();
        _info._appId = appId;
        _info._scale = context.getResources().getDisplayMetrics().density;
        _info._bundleId = context.getPackageName();
    }

    public static EvrovelPlugin Init(Context context, String appId) {
        // The application context is kept, so the plugin holds no reference to the calling
        // activity.
        EvrovelPlugin plugin = new EvrovelPlugin(context.getApplicationContext(), appId);
        plugin._initState = InitState.InitInProgress;
        try {
            // When the package is not found, _bundleVersion stays null, and app_version is left
            // out of insight requests, because JSONObject.put with a null value removes the key.
            plugin._info._bundleVersion = context.getPackageManager().getPackageInfo(plugin._info._bundleId, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            NLogW("No package info: " + e.getMessage());
        }
        State state = plugin._state;
        // The nuid is created once per install and reused on every later Init.
        state._nuid = plugin._preferences.getString("evrovel.nuid", null);
        if (state._nuid == null) {
            state._nuid = UUID.randomUUID().toString();
            plugin._preferencesEditor.putString("evrovel.nuid", state._nuid).apply();
        }
        // The opportunity counter carries over from earlier sessions. The session id is new each
        // time, from 1 to Long.MAX_VALUE - 1, since nextLong's upper bound is exclusive.
        state._adOpportunityId = plugin._preferences.getInt("evrovel.adOpportunityId", 0);
        state._sessionId = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
        // A second Init replaces the earlier instance for every static entry point.
        _instance = plugin;
        plugin._initState = InitState.Inited;
        NLogI("Inited " + appId + " session " + state._sessionId);
        return plugin;
    }

    public static long Now() {
        return System.currentTimeMillis();
    }

    public static void NLogI(String message) {
        Log.i(Tag, message);
    }

    public static void NLogW(String message) {
        Log.w(Tag, message);
    }

    public static void NLogD(String message) {
        Log.d(Tag, message);
    }

    /**
     * Battery charge from 0 to 1, or -1 when the device does not tell.
     */
    public static float GetBatteryLevel(Context context) {
        BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        int capacity = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        // BatteryManager returns Integer.MIN_VALUE when the property is unsupported; otherwise
        // e.g. 80 becomes 0.8.
        return capacity == Integer.MIN_VALUE ? -1f : capacity / 100f;
    }

    public static void OnExternalMediationRequest(int adType, int requestId, String id, String requestedAdUnitId, double requestedFloorPrice, String mediationProvider) {
        // The URL is built from _info._restUrl at call time, so a base URL changed after Init is
        // the one used.
        _instance._executor.execute(new ExternalMediationRequest(adType, requestId, id, requestedAdUnitId, requestedFloorPrice, mediationProvider, _instance._info._restUrl + "/external_mediation_request"));
    }

    public static void OnExternalMediationResponse(String requestId, String responseId, int status, String mediationProvider, double revenue, String precision, String providerStatus, String networkStatus) {
        _instance._executor.execute(new ExternalMediationResponse(requestId, responseId, status, mediationProvider, revenue, precision, providerStatus, networkStatus, _instance._info._restUrl + "/external_mediation_response"));
    }

    public static void OnExternalMediationImpression(boolean isBidding, String adUnitId, JSONObject extraData, String auctionId, String mediationProvider) {
        _instance._executor.execute(new ExternalMediationImpression(isBidding, adUnitId, extraData, auctionId, mediationProvider));
    }

    /**
     * The newest insight requested for the ad unit and answered with the auction id.
     */
    public static AdInsight GetImpressionInsight(String adUnitId, String auctionId) {
        // Scans from the newest insight back, so the most recent match wins; a null ad unit or
        // auction id never matches.
        synchronized (_instance._insightRequests) {
            for (int i = _instance._state._insights.size() - 1; i >= 0; i--) {
                AdInsight insight = _instance._state._insights.get(i);
                if (adUnitId != null && adUnitId.equals(insight._requestedAdUnitId) && auctionId != null && auctionId.equals(insight._responseId)) {
                    return insight;
                }
            }
        }
        NLogW("No insight for impression of " + adUnitId + ", " + auctionId);
        return null;
    }

    public static void SendExternalMediationImpression(boolean isBidding, String mediationProvider, String content) {
        NLogD("OnExternalMediationImpression " + mediationProvider + ": " + content);
        // Posted with no callback; the bidding flag travels as a query parameter.
        _instance._restHelper.post(_instance._info._restUrl + "/external_mediation_impression?bidding=" + isBidding, content.getBytes(StandardCharsets.UTF_8), null);
    }

    public static void PopulateExtParams(StringBuilder sb) {
        if (!_extraParams.isEmpty()) {
            // Appended as a further member, so the builder must be inside an open JSON object,
            // e.g. ,"ext":{"k":"v"}. Nothing is added when no parameters are set.
            sb.append(",\"ext\":").append(new JSONObject(_extraParams));
        }
    }

    public void UpdateCachedVideoPrefs(boolean add, String fileName) {
        // The stored set is copied before it is changed, since the set that getStringSet returns
        // must not be modified.
        Set<String> files = new HashSet<>(_preferences.getStringSet("evrovel.cachedVideos", new HashSet<>()));
        if (add) {
            files.add(fileName);
        } else {
            files.remove(fileName);
        }
        _preferencesEditor.putStringSet("evrovel.cachedVideos", files).apply();
    }

    /**
     * Starts an opportunity and records its insight; the caller holds the _insightRequests lock.
     */
    public AdInsight NewInsight(Placement.Types type) {
        // The counter is raised before use, so the first opportunity on a fresh install is 1, and
        // the new value is saved at once.
        _state._adOpportunityId++;
        _preferencesEditor.putInt("evrovel.adOpportunityId", _state._adOpportunityId);
        _preferencesEditor.apply();
        AdInsight insight = new AdInsight(type, _state._sessionId, _state._adOpportunityId);
        // -1 marks a floor that the service has not answered yet.
        insight._floorPrice = -1d;
        // Trims the list to the 127 newest before adding, so at most 128 insights are kept; e.g.
        // with 130 stored, the oldest 3 are dropped.
        if (_state._insights.size() > 127) {
            _state._insights.subList(0, _state._insights.size() - 127).clear();
        }
        _state._insights.add(insight);
        return insight;
    }

    /**
     * Asks the ad service for an insight on the next opportunity of the ad type; the callback gets
     * it on the main thread, with floor -1 when every attempt failed. Its _requestId links a later
     * OnExternalMediationRequest to it.
     */
    public static void GetInsights(int adType, IOnInsights callback) {
        _instance._executor.execute(() -> {
            AdInsight insight;
            synchronized (_instance._insightRequests) {
                insight = _instance.NewInsight(Placement.Types.FromInt(adType));
                // The request id is the opportunity id, which is unique because the counter only
                // grows.
                insight._requestId = insight._adOpportunityId;
            }
            // Attempt 1 of at most 3, with 500 ms between attempts.
            _instance.SendInsightRequest(new InsightRequest(1, 3, insight, callback, 500));
        });
    }

    public void SendInsightRequest(InsightRequest request) {
        AdInsight insight = request.insight;
        String content;
        try {
            JSONObject body = new JSONObject();
            body.put("nuid", _state._nuid);
            body.put("sdk_version", SdkVersion);
            body.put("session_id", _state._sessionId);
            body.put("app_id", _info._appId);
            body.put("app_version", _info._bundleVersion);
            body.put("ad_type", insight._type);
            body.put("ad_opportunity_id", insight._adOpportunityId);
            body.put("attempt", request.attempt);
            content = body.toString();
        } catch (Exception e) {
            // A body that cannot be built ends the request with no retry and no callback.
            NLogW("Insight request error: " + e.getMessage());
            return;
        }
        synchronized (_insightRequests) {
            // Tracked as in flight until its answer arrives, under the same lock that guards the
            // insights.
            _insightRequests.add(request);
        }
        _restHelper.post(_info._restUrl + "/insights", content.getBytes(StandardCharsets.UTF_8), request, (status, answer) -> {
            synchronized (_insightRequests) {
                _insightRequests.remove(request);
                request.connection = null;
            }
            try {
                // Any status other than 200 counts as a failed attempt and takes the retry path
                // below.
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new Exception("status " + status);
                }
                JSONObject json = new JSONObject(answer);
                JSONObject context = json.optJSONObject("context");
                // Written under the lock that every reader of the stored insights takes. A missing
                // auction_id or floor_price throws, and the attempt counts as failed.
                synchronized (_insightRequests) {
                    insight._auctionId = json.getLong("auction_id");
                    insight._floorPrice = json.getDouble("floor_price");
                    insight._adUnit = json.optString("ad_unit", null);
                    if (context != null) {
                        insight._context = new HashMap<>();
                        for (Iterator<String> keys = context.keys(); keys.hasNext(); ) {
                            String key = keys.next();
                            insight._context.put(key, context.getString(key));
                        }
                    }
                }
            } catch (Exception e) {
                NLogW("Insights attempt " + request.attempt + " failed: " + e.getMessage() + " after " + (Now() - request.startTimeMs) + "ms");
                // Retries are posted to the main handler after delayMs, so later attempts start on
                // the main thread; e.g. with 3 attempts and 500 ms, up to two retries follow the
                // first failure.
                if (request.attempt < request.maxAttempts) {
                    _handler.postDelayed(() -> SendInsightRequest(new InsightRequest(request.attempt + 1, request.maxAttempts, insight, request.callback, request.delayMs)), request.delayMs);
                    return;
                }
            }
            // Reached after a success or after the last failed attempt, and the insight goes to
            // the callback as it stands; its floor is still -1 if no attempt got as far as reading
            // floor_price.
            if (request.callback != null) {
                _handler.post(() -> request.callback.OnInsights(insight));
            }
        });
    }
}
