/*
 * Analytics provider that writes the text form of each event into the Crashlytics log and ignores
 * the immediate flag. A single instance is created lazily under a class lock, and every
 * getInstance call replaces its context with the one passed in.
 */
package com.sybelio.analytics.vmanalytics;

import android.annotation.SuppressLint;
import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class FirebaseAnalyticsProvider extends IVMAnalyticProvider.BaseVMAnalyticProvider {

    @SuppressLint("StaticFieldLeak")
    public static volatile FirebaseAnalyticsProvider instance = null;

    public Context context;

    public static FirebaseAnalyticsProvider getInstance(Context context) {
        FirebaseAnalyticsProvider i = instance;
        if (i == null) {
            synchronized (FirebaseAnalyticsProvider.class) {
                i = FirebaseAnalyticsProvider.instance;
                if (i == null) {
                    FirebaseAnalyticsProvider.instance = i = new FirebaseAnalyticsProvider(context);
                }
            }
        }
        // Runs on every call, not only on creation, so the latest caller's context replaces the
        // earlier one.
        i.context = context;
        return i;
    }

    public FirebaseAnalyticsProvider(Context context) {
    }

    @Override
    public void track(VMEvent vmEvent, boolean immediate) {
        try {
            Crashlytics.log(vmEvent.toString());
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
