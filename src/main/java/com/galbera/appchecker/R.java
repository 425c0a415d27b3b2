package com.galbera.appchecker;

public final class R {
    private R() {
    }
}
