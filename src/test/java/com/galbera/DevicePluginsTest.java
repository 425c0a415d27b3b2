/*
 * Robolectric checks for a set of device helpers: the crash bridge, the signing-key hash check,
 * the installed-package check, the app set id, the advertising id with consent, and string length.
 * Many helpers answer differently on and off the main thread, so offMain moves a call to a pool
 * thread while plain calls run on the test thread, which is the main looper's thread here. The
 * tests share the application context, its shadowed package manager and its shared preferences.
 */
package com.galbera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.os.Looper;

import com.galbera.analytics.bridge.crashlytics.CrashlyticsBridgeUtil;
import com.galbera.antihack.KeyHashChecker;
import com.galbera.appchecker.AppChecker;
import com.galbera.appset.AppSetGetter;
import com.galbera.idfanative.IdfaRetriever;
import com.galbera.nativelib.GalbeRaNativeUtility;
import com.galbera.privacyservice.PrivacyNative;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DevicePluginsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * supplyAsync runs the call on the common ForkJoinPool, and get() blocks until it finishes,
     * wrapping any failure in an ExecutionException.
     */
    static <T> T offMain(Supplier<T> call) throws Exception {
        return CompletableFuture.supplyAsync(call).get();
    }

    @Test
    public void crashlyticsBridgeHandsTheExceptionOnOrRecordsIt() {
        AtomicReference<Thread> thread = new AtomicReference<>();
        AtomicReference<Throwable> thrown = new AtomicReference<>();
        // The default handler is swapped so the exception can be captured, and it is restored in
        // finally so later tests keep the original.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { thread.set(t); thrown.set(e); });
        try {
            CrashlyticsBridgeUtil.triggerRuntimeException();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        // The exception reaches the default handler on the main looper thread instead of being
        // thrown to the caller.
        assertSame(Looper.getMainLooper().getThread(), thread.get());
        assertTrue(thrown.get().getMessage().contains("Intentional exception"));

        // The recorded exception is logged under the "FirebaseCrashlytics" tag, which ShadowLog
        // captures.
        CrashlyticsBridgeUtil.recordRuntimeException();
        ShadowLog.LogItem recorded = ShadowLog.getLogsForTag("FirebaseCrashlytics").get(0);
        assertTrue(recorded.throwable.getMessage().contains("Intentional exception"));
    }

    @Test
    public void keyHashMatchesTheSigningCertificateOnly() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        KeyHashChecker checker = new KeyHashChecker();
        // No signing info is installed yet, so any hash is refused.
        assertFalse(checker.CheckHashes(activity, "00"));

        Signature signature = new Signature(new byte[] {1, 2, 3, 4});
        SigningInfo signingInfo = new SigningInfo();
        shadowOf(signingInfo).setSignatures(new Signature[] {signature});
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signingInfo = signingInfo;
        // The expected value is the SHA-1 of the signature bytes. The check accepts it as
        // colon-separated lower-case hex and as plain upper-case hex, and refuses a digest of
        // twenty zero bytes.
        byte[] digest = MessageDigest.getInstance("SHA1").digest(signature.toByteArray());
        assertTrue(checker.CheckHashes(activity, HexFormat.ofDelimiter(":").formatHex(digest)));
        assertTrue(checker.CheckHashes(activity, HexFormat.of().withUpperCase().formatHex(digest)));
        assertFalse(checker.CheckHashes(activity, HexFormat.of().formatHex(new byte[20])));

        // Below API 28 the check reads the older signatures field.
        Signature legacy = new Signature(new byte[] {5, 6, 7, 8});
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures = new Signature[] {legacy};
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is static and shared by every test, so it is restored in finally. At 27 the
        // signingInfo digest fails and the legacy digest passes.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O_MR1);
        try {
            assertFalse(checker.CheckHashes(activity, HexFormat.of().formatHex(digest)));
            assertTrue(checker.CheckHashes(activity, HexFormat.of().formatHex(MessageDigest.getInstance("SHA1").digest(legacy.toByteArray()))));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void appCheckerTellsInstalledPackages() {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        // The shadow package manager now lists this package, so it is reported installed while an
        // unregistered name is not.
        shadowOf(context.getPackageManager()).installPackage(other);
        assertTrue(AppChecker.IsApplicationInstalled(context, "com.example.other"));
        assertFalse(AppChecker.IsApplicationInstalled(context, "com.example.missing"));
    }

    @Test
    public void appSetIdIsKeptAndRefusedOnTheMainThread() throws Exception {
        AtomicReference<String> id = new AtomicReference<>();
        // The callback must run before getAppSetId returns, since id is read right after. Two
        // pool-thread calls give the same id, and a call on the main thread gives "NATIVE_ERROR".
        String first = offMain(() -> { AppSetGetter.getAppSetId(context, id::set); return id.get(); });
        String second = offMain(() -> { AppSetGetter.getAppSetId(context, id::set); return id.get(); });
        assertEquals(first, second);
        assertNotEquals("NATIVE_ERROR", first);
        AppSetGetter.getAppSetId(context, id::set);
        assertEquals("NATIVE_ERROR", id.get());
    }

    @Test
    public void advertisingIdAndConsent() throws Exception {
        String gaid = offMain(() -> IdfaRetriever.getGaid(context));
        assertEquals(gaid, offMain(() -> IdfaRetriever.getGaid(context)));
        assertNotEquals("NATIVE_ERROR", gaid);
        // Without the limit flag, getUserConsent gives 3 and PrivacyNative gives Authorized.
        assertEquals(3, (int) offMain(() -> IdfaRetriever.getUserConsent(context)));
        assertEquals(PrivacyNative.PrivacyUserConsent.Authorized, (int) offMain(() -> PrivacyNative.getUserConsent(context)));

        // commit() writes synchronously, so the next reads see limit-ad-tracking set and drop to 2
        // and Denied.
        context.getSharedPreferences(AdvertisingIdClient.PREFERENCES, 0).edit().putBoolean(AdvertisingIdClient.LIMIT_AD_TRACKING, true).commit();
        assertEquals(2, (int) offMain(() -> IdfaRetriever.getUserConsent(context)));
        assertEquals(PrivacyNative.PrivacyUserConsent.Denied, (int) offMain(() -> PrivacyNative.getUserConsent(context)));

        // On the main thread all three calls return their error values instead of reading the id.
        assertEquals("NATIVE_ERROR", IdfaRetriever.getGaid(context));
        assertEquals(-3, IdfaRetriever.getUserConsent(context));
        assertEquals(PrivacyNative.PrivacyUserConsent.NativeError, PrivacyNative.getUserConsent(context));
    }

    @Test
    public void stringLength() {
        assertEquals(5, new GalbeRaNativeUtility().getStringLength("hello"));
        // Null counts as length 0 rather than throwing.
        assertEquals(0, new GalbeRaNativeUtility().getStringLength(null));
    }
}
