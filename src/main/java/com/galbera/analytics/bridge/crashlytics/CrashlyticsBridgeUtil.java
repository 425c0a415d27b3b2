/*
 * Offers two test hooks for crash reporting, and both log a tagged line first. One builds a
 * RuntimeException and hands it straight to the process's default uncaught-exception handler
 * without throwing it. The other records the same kind of exception with Firebase Crashlytics as a
 * non-fatal.
 */
package com.galbera.analytics.bridge.crashlytics;

import android.os.Looper;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Objects;

public class CrashlyticsBridgeUtil {

    private static final String LogTag = "AcmeGames";
    private static final String ClassName = CrashlyticsBridgeUtil.class.getSimpleName();

    /*
     * Forcing a crash for testing purposes
     */
    public static void triggerRuntimeException() {
        Log.i(LogTag, formatLogMessage("triggerRuntimeException() method was called!"));
        RuntimeException re = getException();
        passToDefaultHandler(re);
    }

    /*
     * Reporting an exception to crashlytics
     */
    public static void recordRuntimeException() {
        Log.i(LogTag, formatLogMessage("recordRuntimeException() method was called!"));
        RuntimeException re = getException();
        FirebaseCrashlytics.getInstance().recordException(re);
    }

    private static void passToDefaultHandler(RuntimeException re) {
        Looper mainLooper = Looper.getMainLooper();
        Thread mainThread = mainLooper.getThread();
        // The handler is invoked directly, naming the main thread as the source; requireNonNull
        // turns a missing default handler into a NullPointerException here.
        Objects.requireNonNull(Thread.getDefaultUncaughtExceptionHandler()).uncaughtException(
                mainThread, re
        );
    }

    private static RuntimeException getException() {
        final String message = formatLogMessage("Intentional exception for testing purposes.");
        return new RuntimeException(message);
    }

    private static String formatLogMessage(String message) {
        // For example, "x" becomes "[CrashlyticsBridgeUtil] x".
        return String.format("[%s] %s", ClassName, message);
    }
}
