/*
 * Robolectric tests that drive the SDK against a local AdService and, for failure cases, against a
 * LocalServer with scripted answers. Each test loads an ad with a listener that turns every
 * callback into an event string. It then waits for those strings with LocalServer.await and
 * advances the main looper's clock with idle so that delayed handler tasks run. ShadowMediaPlayer
 * reports a 60-second duration for every source, which lets a video be played to its end by
 * idling.
 */
package com.evrovel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.evrovel.adservice.AdService;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private AdService service;
    private EvrovelPlugin plugin;
    private Activity game;
    /**
     * A copy-on-write list is used because listener callbacks can arrive from executor threads
     * while the test thread reads the list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void start() throws Exception {
        service = new AdService();
        plugin = EvrovelPlugin.Init(RuntimeEnvironment.getApplication(), "app-1");
        // Every request from the plugin goes to the local AdService unless a test points _restUrl
        // elsewhere.
        plugin._info._restUrl = service.url();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // The 60000 ms duration matches the idle(60000) that later plays a rewarded video to its
        // end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    private <T extends NAd> T load(T ad) {
        // Events are recorded as "load", "fail <message>", "show <creativeId>", "click", "close"
        // and "reward", which the assertions match exactly.
        ad._listener = new NAd.IListener() {
            public void OnLoad(NAd ad) { events.add("load"); }
            public void OnLoadFail(NAd ad, NError error) { events.add("fail " + error._message); }
            public void OnShow(NAd ad) { events.add("show " + ad._bid._creativeId); }
            public void OnClick(NAd ad) { events.add("click"); }
            public void OnClose(NAd ad) { events.add("close"); }
            public void OnReward(NAd ad) { events.add("reward"); }
        };
        ad.Load();
        return ad;
    }

    /** Lets the web view of the bid's creative finish its page, once the creative has made it. */
    private static BannerView finishPage(Supplier<Bid> bid) throws Exception {
        // The banner's view is created asynchronously, so the test waits for it. It then calls
        // onPageFinished by hand, which is what completes the banner's load through its web view
        // client.
        LocalServer.await(() -> bid.get() != null && ((BannerCreative) bid.get()._creatives.get(0)).view != null);
        BannerView view = ((BannerCreative) bid.get()._creatives.get(0)).view;
        shadowOf(view.webView).getWebViewClient().onPageFinished(view.webView, null);
        return view;
    }

    private static void idle(long ms) {
        // idleFor moves the paused main looper's clock forward and runs every task that falls due,
        // including postDelayed banner swaps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void touch(View view, int action, float x) {
        // The event is placed at (x, 10). The tests press at 10 and release at 200 for a drag, and
        // release at 12 for a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10, 0));
    }

    private static Intent nextStarted() {
        // This pops the next intent started from the application context, so each call checks a
        // different started intent.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void bannerLoadsShowsSwapsAndCloses() throws Exception {
        NBanner banner = load(new NBanner());
        BannerView first = finishPage(() -> banner._bid);
        String page = shadowOf(first.webView).getLastLoadDataWithBaseURL().data;
        // The loaded page must carry the MRAID environment, the bridge script and the first
        // banner's markup.
        assertTrue(page.contains("window.MRAID_ENV") && page.contains(BannerView.mraidScript) && page.contains("Banner 1"));
        assertEquals(List.of("load"), events);
        banner.Show(game);
        LocalServer.await(() -> events.contains("show banner-1"));
        assertSame(game.findViewById(android.R.id.content), first.getParent());

        // After Show, the banner preloads a second bid, whose page the test completes in the same
        // way as the first.
        BannerView second = finishPage(() -> banner._banner2Bid);
        page = shadowOf(second.webView).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("window.MRAID_ENV") && page.contains("Banner 2</div>"));
        // After 29000 ms of looper time the second view is not attached yet; the test then waits
        // for its show event and checks that it has replaced the first view.
        idle(NBanner.RefreshIntervalMs - 1000);
        assertNull(second.getParent());
        LocalServer.await(() -> events.contains("show banner-2"));
        assertEquals("banner-2", banner._bid._creativeId);
        assertNull(first.getParent());
        assertSame(game.findViewById(android.R.id.content), second.getParent());

        // Closing must detach the view that is currently shown.
        banner.Close();
        LocalServer.await(() -> events.contains("close"));
        assertNull(second.getParent());
    }

    @Test
    public void bannerAndVideoLoadFailures() throws Exception {
        LocalServer server = new LocalServer();
        plugin._info._restUrl = server.url();
        // A 500 from /bid fails the load before any creative exists.
        server.answer("/bid", request -> new Object[] {500, ""});
        load(new NBanner());
        LocalServer.await(() -> events.contains("fail Bid status 500"));
        // This bid parses, but its html creative's source answers 404, so the creative fails with
        // "Error loading web: 404".
        server.answer("/bid", request -> new Object[] {200, "{\"creative_id\":\"c\",\"creatives\":[{\"type\":\"html\",\"width\":1,\"height\":1,\"source\":\"" + server.url() + "/gone\"}]}"});
        server.answer("/gone", request -> new Object[] {404, ""});
        load(new NBanner());
        LocalServer.await(() -> events.contains("fail Error loading web: 404"));

        // A video cut off midway fails to load, and the next load fetches it whole.
        server.answer("/bid", request -> new Object[] {200, "{\"creative_id\":\"v\",\"creatives\":[{\"type\":\"video\",\"width\":1,\"height\":1,\"url\":\"" + server.url() + "/video\"}]}"});
        server.http.createContext("/video", exchange -> {
            // A length of 0 selects chunked transfer. The handler writes 100 bytes and then
            // throws, so the download is cut off and becomes the third failure event.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[100]);
            exchange.getResponseBody().flush();
            throw new IOException("cut off");
        });
        NRewarded rewarded = load(new NRewarded());
        LocalServer.await(() -> events.size() == 3);
        server.answer("/video", request -> new Object[] {200, "whole video"});
        rewarded.Load();
        LocalServer.await(() -> events.contains("load"));
        // "whole video" is 11 bytes, so a file of length 11 shows that the second load replaced
        // the partial download.
        assertEquals(11, new File(((VideoAd) rewarded._bid._creatives.get(0)).videoPath).length());
        events.clear();

        plugin._info._restUrl = service.url();
        NBanner banner = load(new NBanner());
        LocalServer.await(() -> banner._bid != null && ((BannerCreative) banner._creative).view != null);
        BannerView view = ((BannerCreative) banner._creative).view;
        // A web view error after the creative exists fails the banner with the page message, and
        // the released creative no longer points at its ad.
        shadowOf(view.webView).getWebViewClient().onReceivedError(view.webView, -2, "offline", banner._creative.url);
        assertTrue(events.contains("fail Error loading page: offline"));
        assertNull(banner._creative.ad);
    }

    @Test
    public void bannerTapsAndBridgeMessages() throws Exception {
        NBanner banner = load(new NBanner());
        BannerView view = finishPage(() -> banner._bid);
        banner.Show(game);
        LocalServer.await(() -> events.contains("show banner-1"));
        touch(view.webView, MotionEvent.ACTION_DOWN, 10);
        // Pressing at 10 and releasing at 200 is a drag and must not count as a click, while a
        // release at 12 is a tap that opens the bid's click URL.
        touch(view.webView, MotionEvent.ACTION_UP, 200);
        assertFalse(events.contains("click"));
        touch(view.webView, MotionEvent.ACTION_DOWN, 10);
        touch(view.webView, MotionEvent.ACTION_UP, 12);
        assertEquals(service.url() + "/click/1", nextStarted().getDataString());
        assertTrue(events.contains("click") && banner._clickRecorded);

        // The bridge is registered as "jsb". "open" followed by a URL opens that URL, and "unload"
        // closes the banner and detaches its view.
        JsBridge bridge = (JsBridge) shadowOf(view.webView).getJavascriptInterface("jsb");
        bridge.postMessage("openhttps://example.com/store");
        assertEquals("https://example.com/store", nextStarted().getDataString());
        bridge.postMessage("unload");
        LocalServer.await(() -> events.contains("close"));
        assertNull(view.getParent());
    }

    private ActivityController<AdSession> showFullScreen(NAd ad) throws Exception {
        LocalServer.await(() -> events.contains("load"));
        ad.Show(game);
        // The AdSession is built from the intent that Show started, then given window focus and
        // 100 ms of looper time so it can show its first creative.
        ActivityController<AdSession> session = Robolectric.buildActivity(AdSession.class, shadowOf(game).getNextStartedActivity()).setup().windowFocusChanged(true);
        idle(100);
        assertTrue(events.contains("show " + ad._bid._creativeId));
        return session;
    }

    @Test
    public void rewardedVideoPlaysToItsEndCardAndCloses() throws Exception {
        NRewarded rewarded = load(new NRewarded());
        LocalServer.await(() -> events.contains("load"));
        events.clear();
        // The second load finds the video already downloaded, which the "Video already exists" log
        // confirms.
        rewarded.Load();
        AdSession session = showFullScreen(rewarded).get();
        assertTrue(ShadowLog.getLogsForTag("Evrovel").stream().anyMatch(log -> log.msg.startsWith("Video already exists")));
        VideoAd video = session._videoCreative;
        assertTrue(video.mediaPlayer.isPlaying());

        // The store banner is visible after 1 s. It hides 500 ms after its icon task has finished
        // and its show time has been set to -2.
        idle(1000);
        assertEquals(View.VISIBLE, session._storeBanner.getVisibility());
        LocalServer.await(() -> session._iconLoadingTask == null);
        LocalServer.await(() -> session._storeBannerShowTimeMs == -2);
        idle(500);
        assertEquals(View.GONE, session._storeBanner.getVisibility());

        // Idling the full 60000 ms completes the video and brings up the static end card. The
        // reward must come before the close, and each quartile and completion tracker must be
        // received exactly once, with nothing more after another second.
        idle(60000);
        assertTrue(video.isCompleted);
        assertNotNull(session._staticCreative);
        LocalServer.await(() -> events.contains("close"));
        assertTrue(session.isFinishing());
        idle(100);
        assertEquals(List.of("reward", "close"), events.stream().filter(event -> event.equals("reward") || event.equals("close")).toList());
        for (String tracker : List.of("first_quartile", "midpoint", "third_quartile", "complete")) {
            assertTrue(service.received.remove("/track/" + tracker + " "));
        }
        idle(1000);
        assertTrue(service.received.isEmpty());

        List<Boolean> iconSetOnMain = new CopyOnWriteArrayList<>();
        session._appIcon = new ImageView(session) {
            @Override public void setImageBitmap(Bitmap bitmap) { iconSetOnMain.add(Looper.myLooper() == Looper.getMainLooper()); }
        };
        // IconLoadTask runs on the executor, but it must set the bitmap on the main looper.
        plugin._executor.submit(new IconLoadTask(session, session._storeBannerConfig.optString("icon_url")));
        LocalServer.await(() -> !iconSetOnMain.isEmpty());
        assertEquals(List.of(true), iconSetOnMain);
    }

    @Test
    public void tapOnTheVideoClicks() throws Exception {
        NAd ad = load(new NAd(Placement.Types.Interstitial));
        AdSession session = showFullScreen(ad).get();
        // A tap on the video clicks through to the click URL and pauses playback.
        touch(session._creativeView, MotionEvent.ACTION_DOWN, 10);
        touch(session._creativeView, MotionEvent.ACTION_UP, 11);
        assertTrue(events.contains("click"));
        assertEquals(service.url() + "/click/1", nextStarted().getDataString());
        assertFalse(session._videoCreative.mediaPlayer.isPlaying());
    }
}
