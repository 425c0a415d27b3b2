// Stand-in for Firebase Crashlytics: a non-fatal exception is recorded in the log with its stack
// trace, and nothing else is kept or sent.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void recordException(Throwable throwable) {
        // Only logged; Crashlytics uploads it.
        Log.w("FirebaseCrashlytics", "Non-fatal exception recorded", throwable);
    }
}
