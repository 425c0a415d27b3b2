/*
 * Maps the Advertising ID setting to a consent code. Limited ad tracking gives Denied, otherwise
 * Authorized, and any failure during the lookup gives NativeError.
 */
package com.galbera.privacyservice;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public final class PrivacyNative
{
    /**
     * Only Denied, Authorized and NativeError are returned by this class.
     */
    public class PrivacyUserConsent
    {
        public static final int NativeError    = -3;
        public static final int UnityError     = -2;
        public static final int NotSubmitted   = -1;
        public static final int NotDetermined  = 0;
        public static final int Restricted     = 1;
        public static final int Denied         = 2;
        public static final int Authorized     = 3;
    }

    public static int getUserConsent(Context context) {
        try
        {
            // This call blocks and throws if it is made on the main thread. That exception ends up
            // as NativeError.
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            return info.isLimitAdTrackingEnabled() ? PrivacyUserConsent.Denied : PrivacyUserConsent.Authorized;

        } catch (Exception e) { }

        return PrivacyUserConsent.NativeError;
    }
}
