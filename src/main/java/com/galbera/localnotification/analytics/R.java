package com.galbera.localnotification.analytics;

public final class R {
    private R() {
    }
}
