package com.evrovel.sdk;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/** An HTTP server on 127.0.0.1 for the tests: it records each request as "URI BODY" and answers as told. */
final class LocalServer {
    final HttpServer http;
    final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    LocalServer() throws IOException {
        // Port 0 takes any free port; url() reads the chosen one back.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Paths without their own answer get 200 with "{}".
        answer("/", request -> new Object[] {200, "{}"});
        http.start();
    }

    String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Answers requests under the path with {status, body} made from "URI BODY". */
    void answer(String path, Function<String, Object[]> answer) {
        try {
            // createContext throws when the path is already taken, so the old answer is removed
            // first.
            http.removeContext(path);
        } catch (IllegalArgumentException none) {
            // the path had no answer yet
        }
        http.createContext(path, exchange -> {
            String request = exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            received.add(request);
            Object[] reply = answer.apply(request);
            byte[] body = ((String) reply[1]).getBytes(StandardCharsets.UTF_8);
            // A length of 0, as for the empty 500 body, means chunked encoding here; close() ends
            // the body.
            exchange.sendResponseHeaders((int) reply[0], body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    String next() throws InterruptedException {
        // Waits at most 10 s; null means nothing came, and the assertion fails.
        String request = received.poll(10, TimeUnit.SECONDS);
        assertNotNull(request);
        return request;
    }

    /** Runs the main looper, its clock included, until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Each pass moves the looper clock on by 20 ms, so delayed posts such as retries come due
        // within the 10 s of real time.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
