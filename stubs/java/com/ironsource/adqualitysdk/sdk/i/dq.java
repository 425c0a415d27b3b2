// Stand-in for the ad-quality library's own scope type, handed through to statements unread.
package com.ironsource.adqualitysdk.sdk.i;

public class dq {
}
