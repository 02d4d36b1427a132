/*
 * Stand-in for Firebase Crashlytics (a Google backend that can't be reached here): it keeps the
 * collection switch and sends nothing.
 */
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private volatile boolean collectionEnabled;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    /** Crash-report breadcrumb: written to the device log here. */
    public void log(String message) {
        android.util.Log.i("Crashlytics", message);
    }

    /** Non-fatal report: written to the device log here. */
    public void recordException(Throwable throwable) {
        android.util.Log.w("Crashlytics", "non-fatal", throwable);
    }
}
