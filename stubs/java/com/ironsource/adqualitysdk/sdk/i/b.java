// Stand-in for the ad-quality library's own shared state: the lock and the index that fu's string
// table uses.
package com.ironsource.adqualitysdk.sdk.i;

public final class b {
    public static final Object ﻛ = new Object();
    public static int ｋ;
}
