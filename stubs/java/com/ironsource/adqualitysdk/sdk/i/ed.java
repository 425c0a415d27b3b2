// Stand-in for the ad-quality library's own expression type: an expression evaluates in a scope
// and a context to a result.
package com.ironsource.adqualitysdk.sdk.i;

public abstract class ed {
    public abstract dr ﻛ(dq data, co_2 context);
}
