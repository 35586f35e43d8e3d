/*
 * Stand-in for a Google Analytics tracker (see GoogleAnalytics): it keeps the hits sent to it.
 */
package com.google.android.gms.analytics;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Tracker {

    public final List<Map<String, String>> sentHits = new CopyOnWriteArrayList<>();

    public void send(Map<String, String> hit) {
        // Only keeps the hit in memory; the real Tracker dispatches it to the analytics service.
        sentHits.add(hit);
    }
}
