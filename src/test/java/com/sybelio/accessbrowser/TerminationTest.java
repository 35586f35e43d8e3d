/*
 * Checks what becomes of queued analytics when the app's task is removed. Each test drives the
 * service that App started at launch through its lifecycle calls and onTaskRemoved. It then finds
 * the events either as requests at a local collector server or saved in the provider's shared
 * preferences. Events are saved when the device is offline or when the task goes before the
 * session has ended. Every test reads the pending service intent from Robolectric's record once.
 */
package com.sybelio.accessbrowser;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sybelio.accessbrowser.activities.MainActivity;
import com.sybelio.accessbrowser.services.OnTerminateAppService;
import com.sybelio.accessbrowser.utils.analytics.AnalyticsWrapper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** OnTerminateAppService, which App starts, hands on the queued analytics when the task is removed. */
public class TerminationTest extends AppTestBase {

    /** Starts the service as App asked, puts the app in the background for 3 s and removes its task. */
    OnTerminateAppService removeTask() {
        // getNextStartedService takes the intent off Robolectric's record, so it can be read only
        // once per test.
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(OnTerminateAppService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        // Advancing Robolectric's clock instead of sleeping keeps the wait instant and repeatable.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        // startCommand(0, 1) passes flags 0 and start id 1, as a first normal start would.
        OnTerminateAppService service = Robolectric.buildService(OnTerminateAppService.class, started).create().startCommand(0, 1).get();
        service.onTaskRemoved(new Intent());
        assertTrue(shadowOf(service).isStoppedBySelf());
        return service;
    }

    @Test
    public void removedTaskSendsTheQueuedEventsAndStops() throws Exception {
        // Collector.start() gives a MockWebServer that records requests; shutting it down in
        // finally frees it even when an assertion fails.
        MockWebServer collector = Collector.start();
        try {
            AnalyticsWrapper.getAnalyticManager(app()).setIdfa("idfa-1");
            removeTask();
            StringBuilder sent = new StringBuilder();
            // Reads until no request arrives within 3 seconds, joining all paths so the checks
            // hold however the events were split into batches.
            for (RecordedRequest request; (request = collector.takeRequest(3, TimeUnit.SECONDS)) != null; ) {
                sent.append(request.getPath());
            }
            // The '=' and '&' around each name make it match a whole param value, not part of a
            // longer one.
            assertTrue(sent.toString().contains("=kill&"));
            assertTrue(sent.toString().contains("=terminated&"));
            assertTrue(AnalyticsWrapper.instance.vicmanProvider.pendingEvents.isEmpty());
        } finally {
            collector.shutdown();
        }
    }

    @Test
    public void removedTaskSavesTheEventsWhenOffline() {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network leaves the app with no connection, so nothing can be sent.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        removeTask();

        // Unsent events are kept as JSON in the provider's prefs under prefs_important_events; a
        // missing entry gives null and fails the checks below with NullPointerException.
        String saved = app().getSharedPreferences("VMVicmanAnalyticProv", 0).getString("prefs_important_events", null);
        assertTrue(saved.contains("\"event\":\"proxy_supported\""));
        assertTrue(saved.contains("\"nextScreenName\":\"kill\""));
        // The saved events are no longer in the in-memory queue.
        assertNull(AnalyticsWrapper.instance.vicmanProvider.pendingEvents.peek());
    }

    @Test
    public void taskRemovedBeforeTheSessionEndsSavesTheEvents() {
        Intent started = shadowOf(app()).getNextStartedService();
        // The activity is only set up and never paused, and the service gets no startCommand, so
        // the task goes while the session is still open.
        Robolectric.buildActivity(MainActivity.class).setup();
        OnTerminateAppService service = Robolectric.buildService(OnTerminateAppService.class, started).create().get();
        service.onTaskRemoved(new Intent());

        String saved = app().getSharedPreferences("VMVicmanAnalyticProv", 0).getString("prefs_important_events", null);
        // The event from the still-open session is among those saved.
        assertTrue(saved.contains("\"event\":\"app_become_active\""));
        assertTrue(saved.contains("\"nextScreenName\":\"kill\""));
    }
}
