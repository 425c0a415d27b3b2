package com.galbera.idfanative;

public final class R {
    private R() {
    }
}
