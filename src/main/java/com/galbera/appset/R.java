package com.galbera.appset;

public final class R {
    private R() {
    }
}
