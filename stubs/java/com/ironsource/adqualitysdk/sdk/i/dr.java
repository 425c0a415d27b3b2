// Stand-in for the ad-quality library's own result type: a statement's or expression's value, and
// whether it breaks out of a loop or returns from it.
package com.ironsource.adqualitysdk.sdk.i;

public class dr {
    public static final int NORMAL = 0;
    public static final int BREAK = 1;
    public static final int RETURN = 2;

    private final Object value;
    private final int flow;

    public dr(Object value) {
        this(value, NORMAL);
    }

    public dr(Object value, int flow) {
        this.value = value;
        this.flow = flow;
    }

    // Breaks the loop
    public boolean ﾇ() {
        return flow == BREAK;
    }

    // Returns from the loop
    public boolean ｋ() {
        return flow == RETURN;
    }

    // The value is true
    public boolean ﻐ() {
        return Boolean.TRUE.equals(value);
    }
}
