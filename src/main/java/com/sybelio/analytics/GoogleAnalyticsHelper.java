/*
 * Lazily creates one shared Google Analytics Tracker behind a double-checked lock, and names the
 * event categories whose string values VMAnalyticManager stores as global params.
 */
package com.sybelio.analytics;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class GoogleAnalyticsHelper {

    public enum Category {
        UI("ui_action"),
        TEMPLATE("template_selected"),
        LICENSE("license");

        public final String value;
        Category(String value) {
            this.value = value;
        }
    }

    /**
     * Volatile so that a tracker assigned inside the lock is seen fully built by threads that read
     * it without locking.
     */
    public static volatile Tracker tracker = null;

    /**
     * Only the first call that creates the tracker uses its context and config id; later calls
     * return the cached tracker whatever arguments they pass.
     */
    public static Tracker getTracker(Context context, int analyticsConfigId) {
        Tracker t = GoogleAnalyticsHelper.tracker;
        if (t == null) {
            synchronized (GoogleAnalyticsHelper.class) {
                t = GoogleAnalyticsHelper.tracker;
                if (t == null) {
                    GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
                    GoogleAnalyticsHelper.tracker = t = analytics.newTracker(analyticsConfigId);
                }
            }
        }
        return t;
    }
}
