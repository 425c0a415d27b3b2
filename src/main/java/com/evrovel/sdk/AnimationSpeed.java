/*
 * Speed options passed with store-banner visibility changes, such as setStoreBannerVisible.
 */
package com.evrovel.sdk;

public enum AnimationSpeed {
    Slow,
    Fast,
    Immediate
}
