/*
 * Unit tests that pin down rules the analytics and networking code relies on. They cover how an
 * analytics event becomes a query string and which pending events a sender groups into one batch.
 * They also check how screen names, split web-view error messages and the hashed device id are
 * derived, when the cached device snapshot is replaced, and that a malformed proxy host gives a
 * client with no proxy. Each test drives real app classes through app() and checks their output.
 * The batch test works on the provider's pendingEvents queue directly, so it first waits on the
 * provider's add-event executor.
 */
package com.sybelio.accessbrowser;

import android.content.Context;
import android.provider.Settings;

import com.sybelio.accessbrowser.fragments.EasterEggDialogFragment;
import com.sybelio.accessbrowser.utils.OkHttpUtils;
import com.sybelio.accessbrowser.utils.Utils;
import com.sybelio.accessbrowser.utils.analytics.AnalyticsDeviceBasicInfo;
import com.sybelio.accessbrowser.utils.analytics.AnalyticsDeviceInfo;
import com.sybelio.accessbrowser.utils.analytics.AnalyticsEvent;
import com.sybelio.accessbrowser.utils.analytics.AnalyticsUtils;
import com.sybelio.accessbrowser.utils.analytics.AnalyticsWrapper;
import com.sybelio.analytics.vmanalytics.IVMAnalyticProvider.EventWithNum;
import com.sybelio.analytics.vmanalytics.IVMAnalyticProvider.VMEvent;
import com.sybelio.analytics.vmanalytics.VMAnalyticManager.Param;
import com.sybelio.analytics.vmanalytics.VMVicmanAnalyticProvider;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The rules that the jobs rest on. */
public class RulesTest extends AppTestBase {

    /**
     * Pairs up alternating keys and values into Param objects in order; no arguments give an empty
     * list, and an odd count makes keysAndValues[i + 1] throw ArrayIndexOutOfBoundsException.
     */
    static List<Param> params(String... keysAndValues) {
        List<Param> params = new ArrayList<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.add(new Param(keysAndValues[i], keysAndValues[i + 1]));
        }
        return params;
    }

    @Test
    public void eventQueryStringIndexesTrimsCutsAndEncodesValues() {
        // new char[300] is all '\0', so replacing it gives 300 'x' characters.
        String longValue = new String(new char[300]).replace('\0', 'x');
        VMEvent event = new VMEvent("page view", params("my key", " a b ", "empty", "  ", "long", longValue), params(), false);

        // With index 3 every key gets a [3] suffix, spaces in names become underscores, ' a b ' is
        // trimmed and encoded as a+b, the all-blank 'empty' value drops out entirely, and the
        // 300-character value is cut to its first 256.
        assertEquals("event[3]=page_view&my_key[3]=a+b&long[3]=" + longValue.substring(0, 256), event.toQueryString(3));
        // Index -1 leaves the keys without any [n] suffix.
        assertTrue(event.toQueryString(-1).startsWith("event=page_view&my_key=a+b&long="));
    }

    @Test
    public void batchTakesEventsWithEqualCommonParamsBesideTimeAndIdfa() throws Exception {
        VMVicmanAnalyticProvider provider = AnalyticsWrapper.getInstance(app()).vicmanProvider;
        // Runs an empty task on the add-event executor and waits for it, so additions already
        // handed to it do not land after the clear() below.
        provider.addEventExecutor.get().submit(() -> { }).get();
        provider.pendingEvents.clear();
        for (int i = 0; i < 3; i++) {
            // e0..e2 share lang=en but differ in timestamp, and e1 also in idfa; those two keys
            // are left out of the comparison, so all three go into one batch.
            provider.pendingEvents.add(new EventWithNum(new VMEvent("e" + i, params(),
                    params("lang", "en", "timestamp", "" + i, "idfa", i == 1 ? "other" : "id"), false), i));
        }
        // lang=fr differs in a compared param, so this event cannot join the en batch.
        provider.pendingEvents.add(new EventWithNum(new VMEvent("fr", params(), params("lang", "fr", "timestamp", "1"), false), 99));
        // SendRequestsThread is an inner class, so it is built on the provider whose pendingEvents
        // it reads.
        VMVicmanAnalyticProvider.SendRequestsThread sender = provider.new SendRequestsThread();

        List<EventWithNum> batch = sender.collectBatch();
        assertEquals(3, batch.size());
        // The test removes the first batch itself before asking again, so the next batch starts at
        // the fr event.
        provider.pendingEvents.removeAll(batch);
        assertEquals("fr", sender.collectBatch().get(0).event.name);
    }

    @Test
    public void screenNamesComeFromTheTrackerConfigElseFromTheClassName() {
        // A name with no entry in the tracker config falls back to the part after the last dot:
        // '.ui.Other' gives 'Other'.
        assertEquals("Other", AnalyticsUtils.getScreenName(app(), "com.sybelio.accessbrowser/.ui.Other"));
        assertEquals("close", AnalyticsUtils.getScreenName(app(), "close"));
    }

    @Test
    public void webViewErrorIsSentInAtMostSevenPartsOfForty() {
        StringBuilder message = new StringBuilder();
        // Thirty copies of ten digits make a 300-character message.
        for (int i = 0; i < 30; i++) {
            message.append("0123456789");
        }
        AnalyticsEvent.trackWebViewInitFailed(app(), message.toString());

        // The hit for web_view_init_failed is found by the event's position in the recorded event
        // list.
        Map<String, String> hit = googleHits().get(googleEvents().indexOf("web_view_init_failed"));
        assertEquals(message.substring(0, 40), hit.get("error1"));
        // 300 characters would need eight 40-character parts, but only error1..error7 are sent:
        // characters 240..279 land in error7 and the last 20 are dropped.
        assertEquals(message.substring(240, 280), hit.get("error7"));
        assertFalse(hit.containsKey("error8"));
    }

    @Test
    public void deviceIdIsHashedKeepingLeadingZeros() {
        // MD5 of "jk8ssl" starts with a zero byte
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "jk8ssl");
        // The expected value keeps all 32 hex digits, leading zeros included.
        assertEquals("0000000018e6137ac2caab16074784a6", Utils.getHashedDeviceId(app()));
    }

    @Test
    public void deviceSnapshotIsKeptUntilAValueItHoldsChanges() {
        Context context = app();
        AnalyticsDeviceInfo snapshot = AnalyticsDeviceInfo.getInstance(context);
        assertTrue(AnalyticsDeviceInfo.isUpToDate(snapshot, context));
        // While isUpToDate holds, getInstance keeps handing back the cached object.
        assertSame(snapshot, AnalyticsDeviceInfo.getInstance(context));

        // notifications_counter is a value the snapshot holds, so changing it makes the snapshot
        // stale; commit() writes synchronously, so the next check sees it.
        context.getSharedPreferences(AnalyticsDeviceBasicInfo.logTag, 0).edit().putInt("notifications_counter", 3).commit();
        assertFalse(AnalyticsDeviceInfo.isUpToDate(snapshot, context));
        // A stale snapshot is replaced by a new object on the next getInstance.
        assertNotSame(snapshot, AnalyticsDeviceInfo.getInstance(context));
    }

    @Test
    public void invalidProxyHostLeavesTheClientWithoutAProxy() {
        EasterEggDialogFragment.proxyHostSetting.set(app(), "host-without-port");
        // A host with no ':port' part gives no proxy address, so the client is built without one
        // instead of failing.
        assertNull(OkHttpUtils.getProxyClient(app(), "agent").proxy());
    }
}
