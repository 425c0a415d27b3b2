/*
 * Holds one attempt of an insight request: the attempt number and the maximum, the insight, a
 * delay and a creation time from EvrovelPlugin.Now(). It also carries a mutable connection, a
 * cancel flag and a callback. The first constructor leaves the callback null.
 */
package com.evrovel.sdk;

import java.net.HttpURLConnection;

public final class InsightRequest {
    public final AdInsight insight;
    public final int attempt;
    public final int maxAttempts;
    public final long startTimeMs;
    public final int delayMs;
    public HttpURLConnection connection;
    public boolean cancelled;
    public EvrovelPlugin.IOnInsights callback;

    public InsightRequest(int attempt, int maxAttempts, AdInsight adInsight, int delayMs) {
        this.attempt = attempt;
        this.maxAttempts = maxAttempts;
        this.insight = adInsight;
        this.startTimeMs = EvrovelPlugin.Now();
        this.delayMs = delayMs;
    }

    public InsightRequest(int attempt, int maxAttempts, AdInsight adInsight, EvrovelPlugin.IOnInsights callback, int delayMs) {
        this.attempt = attempt;
        this.maxAttempts = maxAttempts;
        this.insight = adInsight;
        this.callback = callback;
        this.startTimeMs = EvrovelPlugin.Now();
        this.delayMs = delayMs;
    }
}
