/*
 * Stand-in for Google Analytics (play-services-analytics-impl is not served, and the service cannot
 * be had): it makes trackers that keep what is sent to them.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    public Tracker newTracker(int configResId) {
        // configResId is ignored here, while the real newTracker reads the tracker's settings from
        // that resource.
        return new Tracker();
    }
}
