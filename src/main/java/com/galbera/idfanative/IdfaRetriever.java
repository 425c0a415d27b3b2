/*
 * Reads the Google advertising ID and its limit-ad-tracking flag, returning fixed markers instead
 * of throwing when the lookup fails.
 */
package com.galbera.idfanative;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public final class IdfaRetriever {

    public static String getGaid(Context context) {
        try {
            var adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            return adInfo.getId();
        }
        catch (Exception e) {
            return "NATIVE_ERROR";
        }
    }

    public static int getUserConsent(Context context) {
        try {
            var adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            // Limited tracking maps to 2 and unlimited to 3, while -3 means the info could not be
            // read.
            return adInfo.isLimitAdTrackingEnabled() ? 2 : 3;
        }
        catch (Exception e) {
            return -3;
        }
    }
}
