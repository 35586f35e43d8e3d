/*
 * Stand-in for the old Crashlytics SDK (com.crashlytics.android), which no registry serves. It hands
 * on to FirebaseCrashlytics and never throws, since its callers call it from catch blocks.
 */
package com.crashlytics.android;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Crashlytics {

    public static void log(String message) {
        try {
            FirebaseCrashlytics.getInstance().log(message);
        } catch (Throwable ignored) {
            // Firebase is not set up
        }
    }

    public static void logException(Throwable throwable) {
        try {
            FirebaseCrashlytics.getInstance().recordException(throwable);
        } catch (Throwable ignored) {
            // Firebase is not set up
        }
    }
}
