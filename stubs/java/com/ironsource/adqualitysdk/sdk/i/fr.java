// Stand-in for the ad-quality library's own statement type, which fu extends: a statement runs in
// a scope and a context and gives a result.
package com.ironsource.adqualitysdk.sdk.i;

public abstract class fr {
    public abstract dr ｋ(dq data, co_2 context);
}
