/*
 * Drives an emulated Android device in one JUnit run: it sets the clock, process, memory, battery,
 * an installed package, this app's signing certificate and a saved notification record, then calls
 * each plug-in in the order a game would and prints every result as "call -> result". Blocking
 * calls go through CompletableFuture, either on the common pool or completed by a callback, while
 * await idles the main looper so work posted there by the SDKs can run. The ad section points
 * EvrovelPlugin at a local AdService and waits for its reports. It then loads and shows a banner
 * and a rewarded ad, doing by hand the page load and activity launch that the emulator does not
 * perform.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.system.OsConstants;
import android.util.Base64;

import com.evrovel.adservice.AdService;
import com.evrovel.sdk.AdSession;
import com.evrovel.sdk.BannerCreative;
import com.evrovel.sdk.EvrovelPlugin;
import com.evrovel.sdk.NAd;
import com.evrovel.sdk.NBanner;
import com.evrovel.sdk.NError;
import com.evrovel.sdk.NRewarded;
import com.galbera.analytics.bridge.crashlytics.CrashlyticsBridgeUtil;
import com.galbera.antihack.KeyHashChecker;
import com.galbera.appchecker.AppChecker;
import com.galbera.appset.AppSetGetter;
import com.galbera.idfanative.IdfaRetriever;
import com.galbera.nativelib.GalbeRaNativeUtility;
import com.galbera.notificationhandler.NotificationHandler;
import com.galbera.performancechecker.ICpuPercentageCallback;
import com.galbera.performancechecker.IRamConsumptionCallback;
import com.galbera.performancechecker.PerformanceUsageBridge;
import com.galbera.privacyservice.PrivacyNative;
import com.galbera.storelocation.IStoreLocationCallback;
import com.galbera.storelocation.StoreLocation;
import com.ironsource.adqualitysdk.sdk.i.co_2;
import com.ironsource.adqualitysdk.sdk.i.dq;
import com.ironsource.adqualitysdk.sdk.i.dr;
import com.ironsource.adqualitysdk.sdk.i.ed;
import com.ironsource.adqualitysdk.sdk.i.fr;
import com.ironsource.adqualitysdk.sdk.i.fu;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowOs;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

/**
 * Does the host's part that Unity does on a device: the game's activity, the device state the
 * plug-ins read, and each plug-in and SDK call as the game makes it. Robolectric is the device.
 */
@RunWith(RobolectricTestRunner.class)
public class GameHost {
    /**
     * Every output line has the form "call -> result", e.g. "fu body run -> 1".
     */
    private static void print(String call, Object result) {
        System.out.println(call + " -> " + result);
    }

    /** Runs the main looper until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is fixed once, at 20 seconds of wall time. Each round advances the emulated
        // main looper by 20 ms and then sleeps 5 ms of real time so worker threads can progress.
        // On timeout the method simply returns, so the caller carries on whether or not the
        // condition holds.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    @Test
    public void run() throws Exception {
        // Code that asks Os.sysconf for the clock tick rate or the configured processor count now
        // gets 100 and 8.
        ShadowOs.setSysconfValue(OsConstants._SC_CLK_TCK, 100);
        ShadowOs.setSysconfValue(OsConstants._SC_NPROCESSORS_CONF, 8);
        // Process.myPid() then returns the real JVM's process id, so a /proc/<pid> path built from
        // it names an existing process.
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        // The first field of /proc/uptime is the host's uptime in seconds; e.g. "12345.67" becomes
        // 12345670 ms, and the emulated clock is moved forward by that much.
        ShadowSystemClock.advanceBy(Duration.ofMillis((long) (1000 * Double.parseDouble(Files.readString(Path.of("/proc/uptime")).split(" ")[0]))));
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // Code that reads UnityPlayer.currentActivity finds this activity.
        UnityPlayer.currentActivity = game;
        Context context = game.getApplicationContext();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4L << 30 is 4294967296 bytes, the total memory ActivityManager.getMemoryInfo now
        // reports.
        memory.totalMem = 4L << 30;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // Capacity 80 makes EvrovelPlugin.GetBatteryLevel return 0.8.
        shadowOf((BatteryManager) context.getSystemService(Context.BATTERY_SERVICE)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);

        // The device: its memory, battery and uptime above, another app installed, this app's signing certificate, a stored notification.
        PackageInfo store = new PackageInfo();
        // Only the package name is set; it is the package that the AppChecker call below looks
        // for.
        store.packageName = "com.example.store";
        shadowOf(context.getPackageManager()).installPackage(store);
        // The SHA-1 fingerprint of these bytes is computed below and passed to KeyHashChecker.
        Signature signature = new Signature(new byte[] {0x30, 0x0d, 0x06, 0x09});
        SigningInfo signingInfo = new SigningInfo();
        shadowOf(signingInfo).setSignatures(new Signature[] {signature});
        // The signing info is placed on this app's own stored package info, so getPackageInfo for
        // the app's package reports this certificate.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signingInfo = signingInfo;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The record is a four-byte ASCII tag, two ints, four length-prefixed strings, two longs,
        // an int, two booleans and one more length-prefixed string; DataOutputStream writes every
        // int and long big-endian.
        out.write("UNOT".getBytes(StandardCharsets.US_ASCII));
        out.writeInt(2);
        out.writeInt(5);
        for (String text : new String[] {"Daily reward", "Your chest is ready", "", ""}) {
            // The prefix is the char count, which equals the UTF-8 byte count only because these
            // strings are ASCII; each empty string writes a prefix of 0 and no bytes.
            out.writeInt(text.length());
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        out.writeLong(1797000000000L);
        out.writeLong(-1);
        out.writeInt(0);
        out.writeBoolean(false);
        out.writeBoolean(true);
        out.writeInt(5);
        // The prefix 5 written above matches the five ASCII bytes of "chest".
        out.write("chest".getBytes(StandardCharsets.UTF_8));
        // The file name ends in 5, the same id the NotificationHandler call below puts in its
        // intent. The record is stored Base64 encoded under "data", and commit writes it
        // synchronously before any plug-in runs.
        context.getSharedPreferences("u_notification_data_5", 0).edit().putString("data", Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)).commit();

        // The game's plug-in calls; those that block run on a worker thread.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> print("crash on " + thread.getName(), e.getMessage()));
        // Any exception that escapes a thread without its own handler is printed by the default
        // handler set above, with the thread's name and message.
        CrashlyticsBridgeUtil.triggerRuntimeException();
        CrashlyticsBridgeUtil.recordRuntimeException();
        // SHA-1 of the certificate bytes, written as 20 lowercase hex pairs joined by colons; the
        // same certificate sits on the app's package, so the check compares the app against its
        // own fingerprint.
        String fingerprint = HexFormat.ofDelimiter(":").formatHex(MessageDigest.getInstance("SHA1").digest(signature.toByteArray()));
        print("KeyHashChecker.CheckHashes(" + fingerprint + ")", new KeyHashChecker().CheckHashes(game, fingerprint));
        print("AppChecker.IsApplicationInstalled(com.example.store)", AppChecker.IsApplicationInstalled(game, "com.example.store"));
        // These calls run on the common ForkJoin pool, off the main thread; get() waits for them
        // and rethrows any failure as an ExecutionException. The AppSetGetter result arrives
        // through its callback, so its line may print after later ones.
        CompletableFuture.runAsync(() -> {
            AppSetGetter.getAppSetId(game, id -> print("AppSetGetter.getAppSetId", id));
            print("IdfaRetriever.getGaid", IdfaRetriever.getGaid(game));
            print("IdfaRetriever.getUserConsent", IdfaRetriever.getUserConsent(game));
            print("PrivacyNative.getUserConsent", PrivacyNative.getUserConsent(game));
        }).get();
        print("GalbeRaNativeUtility.getStringLength(\"Galbera\")", new GalbeRaNativeUtility().getStringLength("Galbera"));
        // The extra carries id 5, the same number as in the preference file name written above.
        print("NotificationHandler.getNotificationExtras", NotificationHandler.getNotificationExtras(game, new Intent().putExtra("com.unity.NotificationID", 5)));
        print("PerformanceUsageBridge.getTotalRAM", PerformanceUsageBridge.getTotalRAM());
        print("PerformanceUsageBridge.getCoreNumber", PerformanceUsageBridge.getCoreNumber());
        // Either callback completes the future: the success path with the value and a unit, the
        // error path with the message. get() blocks with no time limit until one of them runs.
        CompletableFuture<Object> ram = new CompletableFuture<>();
        PerformanceUsageBridge.getConsumedRAM(new IRamConsumptionCallback() {
            public void onSuccess(float consumedRam) { ram.complete(consumedRam + " MB"); }
            public void onError(String errorMessage) { ram.complete(errorMessage); }
        });
        print("PerformanceUsageBridge.getConsumedRAM", ram.get());
        CompletableFuture<Object> cpu = new CompletableFuture<>();
        PerformanceUsageBridge.getCPUPercentage(new ICpuPercentageCallback() {
            public void onSuccess(float cpuUsage) { cpu.complete(cpuUsage + " %"); }
            public void onError(String errorMessage) { cpu.complete(errorMessage); }
        });
        print("PerformanceUsageBridge.getCPUPercentage", cpu.get());
        // The result is printed from whichever of the two callbacks runs.
        StoreLocation.GetStoreLocation(game, new IStoreLocationCallback() {
            public void onFinished(String storeLocation) { print("StoreLocation.GetStoreLocation", storeLocation); }
            public void onError(String errorMessage) { print("StoreLocation.GetStoreLocation failed", errorMessage); }
        });
        // Runs every task already due on the main looper, so a callback posted there by the calls
        // above prints before the ad section starts.
        shadowOf(Looper.getMainLooper()).idle();

        // The ad SDK, pointed at the ad service's stand-in.
        AdService service = new AdService();
        // Init sends nothing, and every report URL is built from _info._restUrl when its call is
        // made. Redirecting it right after Init therefore sends all later traffic to the local
        // AdService.
        EvrovelPlugin plugin = EvrovelPlugin.Init(game, "example-app");
        plugin._info._restUrl = service.url();
        print("EvrovelPlugin.Init", plugin._initState + ", nuid " + plugin._state._nuid);
        // The callback runs on the main thread and reports a whole mediation round for the
        // insight. It sends a request tying "request-1" to the insight's _requestId, a response
        // giving "response-1", and an impression whose auction id "response-1" is the value
        // GetImpressionInsight compares with an insight's _responseId.
        EvrovelPlugin.GetInsights(3, insight -> {
            print("EvrovelPlugin.GetInsights", insight._adUnit + " floor " + insight._floorPrice + " auction " + insight._auctionId + " " + insight._context);
            EvrovelPlugin.OnExternalMediationRequest(3, insight._requestId, "request-1", insight._adUnit, insight._floorPrice, "mediation");
            EvrovelPlugin.OnExternalMediationResponse("request-1", "response-1", 1, "mediation", 0.05, "exact", null, null);
            EvrovelPlugin.OnExternalMediationImpression(true, insight._adUnit, new JSONObject(), "response-1", "mediation");
        });
        // The insight callback is posted to the main looper, so await's idling is what lets it
        // run; the wait ends once the service holds three reports or after 20 seconds.
        await(() -> service.received.size() >= 3);
        for (String report : service.received) {
            print("ad service got", report);
        }
        // Cleared so that the later loop prints only what the ads send.
        service.received.clear();

        // One listener serves both ads and prints each event with the ad's type; OnShow also
        // prints the bid's creative id.
        NAd.IListener listener = new NAd.IListener() {
            public void OnLoad(NAd ad) { print(ad._type + " ad", "loaded"); }
            public void OnLoadFail(NAd ad, NError error) { print(ad._type + " ad", "failed: " + error); }
            public void OnShow(NAd ad) { print(ad._type + " ad", "shown: " + ad._bid._creativeId); }
            public void OnClick(NAd ad) { print(ad._type + " ad", "clicked"); }
            public void OnClose(NAd ad) { print(ad._type + " ad", "closed"); }
            public void OnReward(NAd ad) { print(ad._type + " ad", "rewarded"); }
        };
        NBanner banner = new NBanner();
        banner._listener = listener;
        banner.Load();
        // The device's web engine finishes the banner's page.
        await(() -> banner._creative != null && ((BannerCreative) banner._creative).view != null);
        ShadowWebView web = shadowOf(((BannerCreative) banner._creative).view.webView);
        // The emulated WebView never loads pages, so the test calls the client's onPageFinished
        // itself, with the base URL of the last loadDataWithBaseURL, as the real engine would.
        web.getWebViewClient().onPageFinished(((BannerCreative) banner._creative).view.webView, web.getLastLoadDataWithBaseURL().baseUrl);
        banner.Show(game);
        // Waits until _banner2State leaves 0 before closing.
        await(() -> banner._banner2State != 0);
        banner.Close();

        // The device's player plays the rewarded video in six seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(6000, 0));
        NRewarded rewarded = new NRewarded();
        rewarded._listener = listener;
        rewarded.Load();
        // Loaded means the bid has arrived and _loadedCount has reached its number of creatives.
        await(() -> rewarded._bid != null && rewarded._loadedCount == rewarded._bid._creatives.size());
        rewarded.Show(game);
        // The emulator records startActivity without launching anything. The test therefore builds
        // AdSession from the intent Show started, runs it through create, start and resume, and
        // gives it window focus; onCreate picks the ad up from AdSession._nextAd.
        Robolectric.buildActivity(AdSession.class, shadowOf(game).getNextStartedActivity()).setup().windowFocusChanged(true);
        // AdSession.onDestroy clears _rendererActivity, so this waits for the session to end.
        await(() -> rewarded._rendererActivity == null);
        for (String tracking : service.received) {
            print("ad service got", tracking);
        }

        // fu runs its body while its condition holds: here three times.
        int[] runs = {0};
        // The condition reads runs[0] before each body run: 0, 1 and 2 give true and 3 gives
        // false, so the body prints 1, 2 and 3.
        fu loop = new fu(new ed() {
            public dr ﻛ(dq data, co_2 context) { return new dr(runs[0] < 3); }
        }, new fr() {
            public dr ｋ(dq data, co_2 context) { print("fu body run", ++runs[0]); return new dr(runs[0]); }
        });
        dr result = loop.ｋ(new dq(), new co_2());
        print("fu", "ran " + runs[0] + " times, result breaks " + result.ﾇ() + ", returns " + result.ｋ());
        // Stops the local ad service once both ads have been shown.
        service.stop();
    }
}
