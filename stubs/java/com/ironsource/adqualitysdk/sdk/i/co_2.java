// Stand-in for the ad-quality library's own context type, handed through to statements unread.
package com.ironsource.adqualitysdk.sdk.i;

public class co_2 {
}
