/*
 * Shared base for the app's Robolectric tests. Its helpers launch MainActivity through the
 * manifest's routing, drain the main looper, and read Google Analytics hits from the tracker's
 * recorded list. They also find the latest dialog and click its buttons or list items. Most
 * helpers end with idle(), so assertions see the effect of work the code under test posted.
 * resetProcess runs after every test: it stops the analytics threads first and then nulls the
 * static singletons.
 */
package com.sybelio.accessbrowser;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.sybelio.accessbrowser.activities.MainActivity;
import com.sybelio.accessbrowser.utils.OkHttpUtils;
import com.sybelio.accessbrowser.utils.analytics.AnalyticsDeviceInfo;
import com.sybelio.accessbrowser.utils.analytics.AnalyticsWrapper;
import com.sybelio.analytics.GoogleAnalyticsHelper;
import com.sybelio.analytics.vmanalytics.FirebaseAnalyticsProvider;
import com.sybelio.analytics.vmanalytics.VMAnalyticManager;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app as a phone runs it under Robolectric: App is created first, screens start from intents.
 * The app keeps its singletons in static fields, which outlive a test in Robolectric's sandbox, so
 * they are cleared after each test as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs every task waiting on the main looper, including tasks posted by the code under test.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public MainActivity launch(String link) {
        // Null means a launcher start, using the launch intent the manifest declares. Otherwise
        // the link becomes an ACTION_VIEW intent, as another app would send it.
        Intent intent = link == null
                ? app().getPackageManager().getLaunchIntentForPackage(app().getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return launch(intent);
    }

    /** Starts the screen that the manifest routes the intent to, as the phone would. */
    public MainActivity launch(Intent intent) {
        // Resolving through the package manager applies the manifest's intent filters. A link the
        // app does not declare fails here instead of building the screen anyway.
        ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
        assertNotNull("No screen of the app opens " + intent, info);
        assertEquals(MainActivity.class.getName(), info.activityInfo.name);
        // setup() takes the screen through create, start and resume. idle then runs posted work
        // such as the first page load.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    public static String lastLoadedUrl(MainActivity activity) {
        // Robolectric's WebView fetches nothing, so this is only the URL that was last passed to a
        // load call.
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    /** Names of the events that reached the Google Analytics provider, in order. */
    public static List<String> googleEvents() {
        List<String> names = new ArrayList<>();
        for (Map<String, String> hit : googleHits()) {
            // Each hit keeps its event name under "&ea", so this list lines up index for index
            // with googleHits.
            names.add(hit.get("&ea"));
        }
        return names;
    }

    public static List<Map<String, String>> googleHits() {
        Tracker tracker = GoogleAnalyticsHelper.tracker;
        // sentHits records each hit map the tracker sent. With no tracker yet nothing was sent, so
        // an empty list is returned instead of null.
        return tracker == null ? new ArrayList<>() : tracker.sentHits;
    }

    public static Dialog latestDialog() {
        idle();
        // Idles first, so a dialog shown through a fragment transaction or posted call exists.
        // When no new dialog appeared, this returns the earlier one.
        return ShadowDialog.getLatestDialog();
    }

    public static String messageOf(Dialog dialog) {
        // Works for dialogs whose layout has the standard android.R.id.message view, such as
        // AlertDialog messages.
        TextView message = dialog.findViewById(android.R.id.message);
        return message.getText().toString();
    }

    /**
     * Only for AppCompat AlertDialogs, because of the cast. The click runs the button's listener,
     * and idle then runs what the listener posted.
     */
    public static void clickButton(Dialog dialog, int which) {
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    public static void clickItem(Dialog dialog, int position) {
        ListView list = ((androidx.appcompat.app.AlertDialog) dialog).getListView();
        // performItemClick needs the row's view, so the adapter builds one. The position is also
        // passed as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /**
     * A minimal WebResourceRequest for calling WebViewClient methods directly. It is always a
     * main-frame request, never a redirect, and has no user gesture.
     */
    public static WebResourceRequest request(String url, String method, Map<String, String> headers) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    @After
    public void resetProcess() {
        // The wrapper is found through this static, so its provider must be stopped before the
        // field is nulled.
        AnalyticsWrapper wrapper = AnalyticsWrapper.instance;
        if (wrapper != null) {
            // ends its sender and flush threads
            wrapper.vicmanProvider.stopAndCollectEvents();
        }
        // Nulling these statics gives the next test the state a new process starts with. The
        // MainActivity flag returns to false for the same reason.
        AnalyticsWrapper.instance = null;
        AnalyticsDeviceInfo.instance = null;
        VMAnalyticManager.idfa = null;
        FirebaseAnalyticsProvider.instance = null;
        GoogleAnalyticsHelper.tracker = null;
        OkHttpUtils.proxyClient = null;
        OkHttpUtils.defaultClient = null;
        MainActivity.openedNotificationSettings = false;
    }
}
