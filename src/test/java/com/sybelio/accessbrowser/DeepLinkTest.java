/*
 * Launches MainActivity with custom-scheme links, web links, push intents and Firebase dynamic
 * links. Each test checks which URL the web view loads, what is saved in the firstrun and
 * analytics preferences, and which analytics events are logged. The launch, lastLoadedUrl and
 * googleEvents/googleHits helpers are inherited from AppTestBase. The dynamic-link test calls
 * setUpFirebaseDynamicLinks before launching and clears Firebase afterwards.
 */
package com.sybelio.accessbrowser;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.components.ComponentDiscoveryService;
import com.google.firebase.dynamiclinks.internal.DynamicLinkData;
import com.sybelio.accessbrowser.activities.MainActivity;
import com.sybelio.accessbrowser.utils.DeepLinkHelper;
import com.sybelio.accessbrowser.utils.analytics.AnalyticsDeviceBasicInfo;

import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeepLinkTest extends AppTestBase {

    /**
     * The first visit's link fields are kept in this file under VISITURL, VISITNAME, BANNERURL and
     * BANNERNAME.
     */
    SharedPreferences firstRun() {
        return app().getSharedPreferences("firstrun", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored link source, taken from src or utm. Returns null when no source has been
     * stored yet.
     */
    static String storedSource(Context context) {
        return context.getSharedPreferences("VMVicmanAnalyticProv", Context.MODE_PRIVATE).getString("push_src", null);
    }

    @Test
    public void firstVisitStoresItsSourceAndLaterVisitsKeepIt() {
        MainActivity activity = launch("accessbrowser://open?url=https://shop.example/&name=Shop"
                + "&banner_url=https://shop.example/deals&banner_name=Deals&src=newsletter");

        assertEquals("https://shop.example/", lastLoadedUrl(activity));
        assertEquals("https://shop.example/", firstRun().getString("VISITURL", null));
        assertEquals("Shop", firstRun().getString("VISITNAME", null));
        assertEquals("https://shop.example/deals", firstRun().getString("BANNERURL", null));
        assertEquals("Deals", firstRun().getString("BANNERNAME", null));
        assertEquals("newsletter", storedSource(activity));
        // googleHits is indexed in step with googleEvents, so the event's position finds its
        // parameters. A missing event gives -1, and get then throws.
        Map<String, String> shown = googleHits().get(googleEvents().indexOf("addressbar_banner_shown"));
        assertEquals("https://shop.example/deals", shown.get("banner_url"));
        assertEquals("Deals", shown.get("banner_name"));

        // A second link still loads its own URL but must not overwrite the first visit's stored
        // URL, name or source.
        MainActivity later = launch("accessbrowser://open?url=https://other.example/&name=Other&src=ad");
        assertEquals("https://other.example/", lastLoadedUrl(later));
        assertEquals("https://shop.example/", firstRun().getString("VISITURL", null));
        assertEquals("Shop", firstRun().getString("VISITNAME", null));
        assertEquals("newsletter", storedSource(later));
        assertTrue(googleEvents().contains("deeplink_received"));
    }

    @Test
    public void webLinksAndPushExtrasResolveTheSameWay() {
        // A web link that carries utm instead of src: its url parameter is loaded and the utm
        // value is stored as the source.
        MainActivity web = launch("https://links.example/open?url=https://web.example/&utm=ads");
        assertEquals("https://web.example/", lastLoadedUrl(web));
        assertEquals("ads", storedSource(web));

        Intent push = DeepLinkHelper.createPushIntent(app(), "url=https%3A%2F%2Fpush.example%2F&name=Push", "v1", "v2", true, true);
        assertEquals("https://push.example/", lastLoadedUrl(launch(push)));
        // One push launch raises notifications_counter from 0 to 1.
        assertEquals(1, app().getSharedPreferences(AnalyticsDeviceBasicInfo.logTag, 0).getInt("notifications_counter", 0));
        assertTrue(googleEvents().contains("push_received"));
    }

    @Test
    public void corruptOrEmptyLinksFallBackToTheBlankPage() {
        // A dynamic link's target reaches the screen in an explicit intent, whatever its form
        Intent forwarded = new Intent(app(), MainActivity.class).setData(Uri.parse("accessbrowser://elsewhere?url=https://x.example/"));
        // The host here is elsewhere rather than open, so no URL is taken, even though a url
        // parameter is present.
        assertEquals("about:blank", lastLoadedUrl(launch(forwarded)));
        // An open link without a url parameter also falls back to about:blank.
        assertEquals("about:blank", lastLoadedUrl(launch("accessbrowser://open?name=NoUrl")));
    }

    /** Does Firebase's part: its dynamic-link component is registered and the default app set up. */
    void setUpFirebaseDynamicLinks() {
        // Firebase finds its components through ComponentDiscoveryService metadata, so the
        // dynamic-links registrar is registered with Robolectric's package manager.
        ServiceInfo discovery = new ServiceInfo();
        discovery.packageName = app().getPackageName();
        discovery.name = ComponentDiscoveryService.class.getName();
        discovery.metaData = new Bundle();
        discovery.metaData.putString("com.google.firebase.components:com.google.firebase.dynamiclinks.internal.FirebaseDynamicLinkRegistrar",
                "com.google.firebase.components.ComponentRegistrar");
        shadowOf(app().getPackageManager()).addOrUpdateService(discovery);
        // Sets up the default FirebaseApp that the dynamic-links component is looked up from
        // during launch.
        FirebaseApp.initializeApp(app(), new FirebaseOptions.Builder()
                .setApplicationId("1:1:android:1").setApiKey("key").setProjectId("project").build());
    }

    @Test
    public void dynamicLinkIsForwardedAsAPushStyleIntent() {
        setUpFirebaseDynamicLinks();
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.page.link/x"));
            // The link data is serialised into the intent extra that Firebase reads. Its deep link
            // is the custom-scheme URL the app must forward.
            SafeParcelableSerializer.serializeToIntentExtra(new DynamicLinkData("https://app.page.link/x",
                    "accessbrowser://open?url=https://dynamic.example/", 0, 0L, null, null),
                    intent, "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA");

            MainActivity activity = launch(intent);
            // The receiving screen finishes itself and starts MainActivity again with an explicit
            // intent.
            assertTrue(activity.isFinishing());
            Intent forwarded = shadowOf(activity).getNextStartedActivity();
            assertEquals(new ComponentName(app(), MainActivity.class), forwarded.getComponent());
            assertEquals("accessbrowser://open?url=https://dynamic.example/", forwarded.getDataString());
            // The default of true makes this fail when the extra is absent, so the forwarded
            // intent must set is_push to false explicitly.
            assertFalse(forwarded.getBooleanExtra("is_push", true));
            assertEquals("https://dynamic.example/", lastLoadedUrl(launch(forwarded)));
        } finally {
            // Clearing runs even when an assertion fails, so the default app never carries over
            // into later tests.
            FirebaseApp.clearInstancesForTest();
        }
    }
}
