/*
 * Analytics provider that turns each event into a Google Analytics hit map. "&t" marks the hit as
 * an event, "&ea" carries the event name, and every param is copied under its own key. Each
 * instance holds the tracker that GoogleAnalyticsHelper returns for the given config resource, and
 * it sends through that tracker synchronously.
 */
package com.sybelio.analytics.vmanalytics;

import android.content.Context;

import com.google.android.gms.analytics.Tracker;
import com.sybelio.analytics.GoogleAnalyticsHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends each event as a hit to the Google Analytics tracker: the event name is its action, and the
 * route's params (such as "&ec", the category) go with it.
 */
public class VMGoogleAnalyticsProvider extends IVMAnalyticProvider.BaseVMAnalyticProvider {

    public final Tracker tracker;

    /**
     * The tracker is the one GoogleAnalyticsHelper shares, so each provider sends to the same place.
     */
    public static VMGoogleAnalyticsProvider getInstance(Context context, int configResId) {
        return new VMGoogleAnalyticsProvider(context, configResId);
    }

    public VMGoogleAnalyticsProvider(Context context, int configResId) {
        tracker = GoogleAnalyticsHelper.getTracker(context, configResId);
    }

    @Override
    public void track(VMEvent vmEvent, boolean immediate) {
        // Any failure is printed and swallowed, so tracking never throws to the caller.
        try {
            Map<String, String> hit = new HashMap<>();
            // The fixed keys go in before the params, so a param keyed "&t" or "&ea" would
            // overwrite them.
            hit.put("&t", "event");
            hit.put("&ea", vmEvent.name);
            // Params are copied in list order into a HashMap, so when two params share a key, the
            // later one's value is sent.
            for (VMAnalyticManager.Param param : vmEvent.params) {
                hit.put(param.key, param.value);
            }
            tracker.send(hit);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
