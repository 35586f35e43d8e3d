/*
 * Tests of the analytics pipeline as the app wires it. AnalyticsEvent calls go through
 * VMAnalyticManager to every registered provider. Google Analytics hits are read back from the
 * tracker, and the vicman() provider queues numbered events and posts them to a MockWebServer
 * collector. RecordingProvider captures what a provider receives, and loadConfig lets a test
 * replace the routing config. queued() synchronises with the provider's executor so its queue can
 * be read after async adds. Each test starts from the reset state that AppTestBase.resetProcess
 * leaves.
 */
package com.sybelio.accessbrowser;

import com.sybelio.accessbrowser.activities.AboutActivity;
import com.sybelio.accessbrowser.activities.MainActivity;
import com.sybelio.accessbrowser.utils.analytics.AnalyticsDeviceBasicInfo;
import com.sybelio.accessbrowser.utils.analytics.AnalyticsEvent;
import com.sybelio.accessbrowser.utils.analytics.AnalyticsWrapper;
import com.sybelio.analytics.vmanalytics.EventParams;
import com.sybelio.analytics.vmanalytics.IVMAnalyticProvider;
import com.sybelio.analytics.vmanalytics.VMAnalyticManager;
import com.sybelio.analytics.vmanalytics.VMAnalyticManager.Param;
import com.sybelio.analytics.vmanalytics.VMVicmanAnalyticProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AnalyticsTest extends AppTestBase {

    /**
     * Keeps every event it is handed, in order, so a test can check the name, params and common
     * params a real provider would have sent.
     */
    static class RecordingProvider implements IVMAnalyticProvider {
        final List<VMEvent> events = new CopyOnWriteArrayList<>();

        @Override
        public void track(VMEvent event, boolean immediate) {
            events.add(event);
        }
    }

    /**
     * The manager that AnalyticsWrapper holds for this app; tests edit its providers map and
     * config in place.
     */
    VMAnalyticManager manager() {
        return AnalyticsWrapper.getAnalyticManager(app());
    }

    /**
     * The vicman() provider, which owns the numbered event queue and the sender to the collector.
     */
    VMVicmanAnalyticProvider vicman() {
        return AnalyticsWrapper.getInstance(app()).vicmanProvider;
    }

    /** Waits until the provider's queue has taken every event handed to it. */
    List<IVMAnalyticProvider.EventWithNum> queued() throws Exception {
        // This relies on the executor running tasks in submission order. Once the empty task has
        // finished, every add-event task submitted before it has run. The list is copied, so later
        // adds do not change what the test sees.
        vicman().addEventExecutor.get().submit(() -> { }).get();
        return new ArrayList<>(vicman().pendingEvents);
    }

    /**
     * Polls at most 100 times, 50 ms apart, about five seconds in all. It then asserts once more,
     * so a condition that never became true fails the test.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void eachEventGoesToEveryProviderWithItsRouteParams() throws Exception {
        RecordingProvider firebase = new RecordingProvider();
        // Replaces whatever provider was registered as "firebase", so events routed to that name
        // reach the recorder.
        manager().providers.put("firebase", firebase);

        AnalyticsEvent.trackUrlOpened(app(), "https://a.example/", true);

        IVMAnalyticProvider.VMEvent event = firebase.events.get(0);
        assertEquals("url_opened", event.name);
        // The params arrive in the order shown, with the boolean success sent as "1".
        assertEquals(Arrays.asList(new Param("success", "1"), new Param("url", "https://a.example/")), event.params);
        // googleEvents and googleHits share indices, so the event's position in the names finds
        // its hit; "&ec" is the hit's category.
        Map<String, String> hit = googleHits().get(googleEvents().indexOf("url_opened"));
        assertEquals("ui_action", hit.get("&ec"));
        assertEquals("https://a.example/", hit.get("url"));
        List<IVMAnalyticProvider.EventWithNum> queued = queued();
        // The newest queued event is url_opened. Its common params carry the app id and version
        // code, 91 and 14 in the test build.
        List<Param> common = queued.get(queued.size() - 1).event.commonParams;
        assertTrue(common.contains(new Param("app_id", "91")));
        assertTrue(common.contains(new Param("version_code", "14")));
    }

    @Test
    public void configResolvesGroupsNamesAndWebEvents() {
        VMAnalyticManager manager = manager();
        RecordingProvider provider = new RecordingProvider();
        // Clearing the map leaves "test" as the only provider, so nothing else receives these
        // events.
        manager.providers.clear();
        manager.providers.put("test", provider);
        // Group a refers to group b through "&b" and to a group that does not exist through
        // "&none". Group b maps app to the #app_id variable, and the test provider's common params
        // use group a. The event key web_event_ matches event names that start with it.
        manager.loadConfig("{\"param_groups\":{\"a\":{\"x\":\"&b\",\"lost\":\"&none\"},\"b\":{\"app\":\"#app_id\"}},"
                + "\"requests\":{},\"providers\":{\"test\":{\"user\":{},\"common\":{\"g\":\"&a\"},\"event_common\":{}}},"
                + "\"events\":{\"web_event_\":{\"routes\":{\"test\":{\"title\":\"web\",\"params\":"
                + "{\"p\":\"#p\",\"fixed\":\"literal\",\"missing\":\"#nothing\",\"ver\":\"#version_code\"}}}}}}");

        // web_event_click matches the web_event_ key and takes its route's title "web" as its
        // name. not_configured matches nothing and reaches no provider, so only one event is
        // recorded.
        manager.sendEvent("web_event_click", EventParams.builder().putString("p", "1").build(), false, false);
        manager.sendEvent("not_configured", EventParams.builder().build(), false, false);

        assertEquals(1, provider.events.size());
        IVMAnalyticProvider.VMEvent event = provider.events.get(0);
        assertEquals("web", event.name);
        // #p takes the event's own value "1", and #version_code takes the app's 14. #nothing
        // resolves to nothing and is dropped. The plain literal under "fixed" is also left out, as
        // the expected list shows.
        assertEquals(Arrays.asList(new Param("p", "1"), new Param("ver", "14")), event.params);
        // Common params are flattened through the groups. a pulls in b's app=91 under b's key, and
        // the unknown &none adds nothing.
        assertEquals(Collections.singletonList(new Param("app", "91")), event.commonParams);

        // a change of device info keeps the categories and a known idfa
        manager.loadConfig("{\"param_groups\":{},\"requests\":{},\"providers\":{},\"events\":{\"e\":{\"routes\":"
                + "{\"test\":{\"params\":{\"ec\":\"#category_ui\",\"idfa\":\"#idfa\",\"count\":\"#param5\"}}}}}}");
        // Stored in the static VMAnalyticManager.idfa, which resetProcess clears after each test.
        manager.setIdfa("idfa-1");
        // commit writes synchronously, so the counter of 3 is in place when #param5 is resolved
        // for this event.
        app().getSharedPreferences(AnalyticsDeviceBasicInfo.logTag, 0).edit().putInt("notifications_counter", 3).commit();
        manager.sendEvent("e", EventParams.builder().build(), false, false);
        // #category_ui resolves to "ui_action", the same category the url_opened hit carried in
        // the test above.
        assertEquals(Arrays.asList(new Param("ec", "ui_action"), new Param("idfa", "idfa-1"), new Param("count", "3")),
                provider.events.get(1).params);
    }

    @Test
    public void vmanalyticsNumbersAndSendsBatchesOfTwentyToItsCollector() throws Exception {
        MockWebServer collector = Collector.start();
        try {
            // 24 taps plus the proxy_supported event App tracks at startup make 25 queued events.
            for (int i = 0; i < 24; i++) {
                AnalyticsEvent.trackHomeButtonTapped(app());
            }
            assertEquals(25, queued().size());
            // Set before sending; the first request's path shows the idfa at its end.
            manager().setIdfa("idfa-1");
            // Events go twenty to a request. Events 1 to 20 take indices 0 to 19 in the first
            // request, and events 21 to 25 take indices 0 to 4 in the second. In both, app_id and
            // the other common params follow the last event.
            vicman().sendEvents(false, false);

            String first = collector.takeRequest().getPath();
            assertTrue(first.startsWith("/?event_num[0]=1&event[0]=proxy_supported&state[0]=0&event_num[1]=2&event[1]=home_button_tapped"));
            assertTrue(first.contains("&event_num[19]=20&event[19]=home_button_tapped&app_id=91&"));
            assertTrue(first.endsWith("&idfa=idfa-1"));
            String second = collector.takeRequest().getPath();
            assertTrue(second.startsWith("/?event_num[0]=21&event[0]=home_button_tapped"));
            assertTrue(second.contains("&event_num[4]=25&event[4]=home_button_tapped&app_id=91&"));
            // Both requests succeeded, so nothing is left waiting.
            assertTrue(vicman().pendingEvents.isEmpty());

            // After the reset the next event is numbered 26, not 1, so the running count survives
            // the loss of the in-memory singletons.
            resetProcess();
            AnalyticsEvent.trackHomeButtonTapped(app());
            assertEquals(26, queued().get(0).num);
        } finally {
            collector.shutdown();
        }
    }

    @Test
    public void unsentEventsStayQueuedWhileTheCollectorIsDown() throws Exception {
        MockWebServer collector = Collector.start();
        // Shut down before any send, so every request to its address fails.
        collector.shutdown();
        manager().setIdfa("idfa-1");
        AnalyticsEvent.trackHomeButtonTapped(app());
        // Two events wait: proxy_supported from startup and the tap.
        assertEquals(2, queued().size());

        // A failed send returns false and keeps both events queued for a later try.
        assertFalse(vicman().sendEvents(false, false));
        assertEquals(2, vicman().pendingEvents.size());
    }

    @Test
    public void sessionsScreensAndBackgroundFollowTheActivityLifecycle() throws Exception {
        // setup() runs create, start and resume, so app_become_active is tracked with the first
        // screen's name, "Browser".
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("Browser", googleHits().get(googleEvents().indexOf("app_become_active")).get("screenName"));

        ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup();
        // About has already started when Browser stops. The resulting activity hit names Browser
        // as the screen and About as the next one.
        main.pause().stop();
        Map<String, String> screen = googleHits().get(googleEvents().lastIndexOf("activity"));
        assertEquals("Browser", screen.get("screenName"));
        assertEquals("About", screen.get("nextScreenName"));

        // With no screen started, app_enter_background arrives only after the clock is moved on,
        // here by three seconds, and not synchronously, hence the polling.
        about.pause().stop();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        waitFor(() -> googleEvents().contains("app_enter_background"));
        assertEquals("About", googleHits().get(googleEvents().indexOf("app_enter_background")).get("screenName"));
        // Wait until the background close has been handled, so the restart below starts from a
        // settled state.
        waitFor(() -> AnalyticsWrapper.instance.pendingCloseName == null);

        // 31 minutes in the background
        app().getSharedPreferences("VMVicmanAnalyticProv", 0).edit()
                .putLong("prefs_session_time", System.currentTimeMillis() - 31 * 60_000L).commit();
        // The stored session time was moved back 31 minutes, so this restart opens a new session.
        // The index becomes 2 and app_become_active is counted twice. new_user_first_visit stays
        // at one.
        main.restart();
        assertEquals(2, AnalyticsEvent.getSessionIdx(app()));
        assertEquals(2, googleEvents().stream().filter("app_become_active"::equals).count());
        assertEquals(1, googleEvents().stream().filter("new_user_first_visit"::equals).count());
    }
}
