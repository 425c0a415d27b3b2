// Stand-in for the ad service that the SDK talks to: a small HTTP server on 127.0.0.1. It answers
// bids and insights by ad type, serves the creatives' page, video and icon, and records what is
// posted to the external_mediation paths and which tracking URLs are hit.
package com.evrovel.adservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.json.JSONObject;

public final class AdService {
    public final HttpServer http;
    /**
     * "URI BODY" of each mediation report and tracking hit, in the order they came.
     */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final AtomicInteger bids = new AtomicInteger();
    private final AtomicInteger auctions = new AtomicInteger(1000);
    private final byte[] icon;

    public AdService() throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 48; x++) {
            for (int y = 0; y < 48; y++) {
                image.setRGB(x, y, Color.ORANGE.getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        icon = png.toByteArray();

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/bid", exchange -> reply(exchange, "application/json", bid(adType(exchange))));
        http.createContext("/insights", exchange -> reply(exchange, "application/json", insight(adType(exchange))));
        http.createContext("/page/", exchange -> reply(exchange, "text/html",
                "<html><head></head><body style=\"margin:0;background:#1565c0;color:#fff\">Banner " + exchange.getRequestURI().getPath().substring(6) + "</body></html>"));
        // Any bytes do for the video: the device's player stands in for decoding it.
        http.createContext("/video.mp4", exchange -> reply(exchange, "video/mp4", new byte[4096]));
        http.createContext("/icon.png", exchange -> reply(exchange, "image/png", icon));
        http.createContext("/track/", exchange -> record(exchange));
        http.createContext("/external_mediation_", exchange -> record(exchange));
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private String bid(String adType) {
        int n = bids.incrementAndGet();
        String url = url();
        if (adType.equals("Banner")) {
            // Every other banner is served as a page of its own; the rest come inline.
            String source = n % 2 == 1 ? url + "/page/" + n : "<div style=\"background:#2e7d32;color:#fff\">Banner " + n + "</div>";
            return """
                {"creative_id": "banner-%d", "creatives": [{"type": "html", "width": 320, "height": 50,
                 "source": %s, "click_url": "%s/click/%d"}]}""".formatted(n, JSONObject.quote(source), url, n);
        }
        return """
            {"creative_id": "fullscreen-%1$d", "auto_click": true, "min_watch_time_ms": 5000,
             "creatives": [{"type": "video", "width": 1280, "height": 720, "url": "%2$s/video.mp4", "click_url": "%2$s/click/%1$d",
                            "complete": ["%2$s/track/complete"], "first_quartile": ["%2$s/track/first_quartile"],
                            "midpoint": ["%2$s/track/midpoint"], "third_quartile": ["%2$s/track/third_quartile"]},
                           {"type": "html", "width": 320, "height": 480, "click_url": "%2$s/click/%1$d",
                            "source": "<div style=\\"background:#6a1b9a;color:#fff\\">End card %1$d</div>"}],
             "store_banner": {"icon_url": "%2$s/icon.png", "delay_ms": [1000, 0], "auto_close_ms": [2000, -1]}}""".formatted(n, url);
    }

    private String insight(String adType) {
        double floor = adType.equals("Banner") ? 0.5 : adType.equals("Interstitial") ? 2 : adType.equals("Rewarded") ? 4 : 0.1;
        return """
            {"auction_id": %d, "floor_price": %s, "ad_unit": "%s-unit", "context": {"segment": "stand-in", "ad_type": "%s"}}"""
                .formatted(auctions.incrementAndGet(), floor, adType.toLowerCase(), adType);
    }

    private static String adType(HttpExchange exchange) throws IOException {
        try {
            return new JSONObject(body(exchange)).optString("ad_type");
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private void record(HttpExchange exchange) throws IOException {
        received.add(exchange.getRequestURI() + " " + body(exchange));
        reply(exchange, "application/json", "{}");
    }

    private static void reply(HttpExchange exchange, String type, String body) throws IOException {
        reply(exchange, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
