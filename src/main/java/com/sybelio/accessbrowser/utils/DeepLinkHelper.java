/*
 * Turns launch intents into a URL to open and records where the user came from. Push payloads are
 * packed into MainActivity intent extras by createPushIntent, and resolveDeepLink later reads
 * those extras, or else the intent's data URI, back out. Each path that yields a URL goes through
 * handleDeepLinkUri, which reads the query parameters, saves first-visit source fields in the
 * "firstrun" preferences and reports an analytics event. getVisitName and getBannerName read two
 * of those saved fields back.
 */
package com.sybelio.accessbrowser.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.sybelio.accessbrowser.activities.MainActivity;
import com.sybelio.accessbrowser.utils.analytics.AnalyticsDeviceBasicInfo;
import com.sybelio.accessbrowser.utils.analytics.AnalyticsEvent;

public class DeepLinkHelper {

    public static final String logTag = UtilsCommon.getLogTag(DeepLinkHelper.class);

    /**
     * The extra keys written here must match the ones resolveDeepLink reads, and pushAction is
     * later parsed as a query string, so it carries its parameters in key=value&key=value form.
     */
    public static Bundle createPushBundle(String pushAction, String v1, String v2, boolean pushInFg, boolean isPush) {
        Bundle b = new Bundle();
        b.putString("push_action", pushAction);
        b.putString("push_v1", v1);
        b.putString("push_v2", v2);
        b.putBoolean("push_in_foreground", pushInFg);
        b.putBoolean("is_push", isPush);
        return b;
    }

    /**
     * Returns null until a first-visit link that carried a name parameter has been handled.
     */
    public static String getVisitName(Context context) {
        return context.getSharedPreferences("firstrun", Context.MODE_PRIVATE).getString("VISITNAME",null);
    }

    public static String getBannerName(Context context) {
        return context.getSharedPreferences("firstrun", Context.MODE_PRIVATE).getString("BANNERNAME",null);
    }


    public static Intent createPushIntent(Context context, String pushAction, String v1, String v2, boolean pushInFg, boolean isPush) {
        Intent resultIntent = new Intent(context, MainActivity.class);
        Bundle bundle = createPushBundle(pushAction,v1, v2, pushInFg, isPush);
        resultIntent.putExtras(bundle);
        return resultIntent;
    }

    /**
     * NEW_TASK allows starting from a non-activity context, and CLEAR_TOP closes any activities
     * above an existing MainActivity in its task.
     */
    public static Intent createMainIntent(Context context, Uri uri, String installTime) {

        Intent intent = new Intent(context, MainActivity.class);
        intent.setData(uri);
        Bundle b = new Bundle();
        b.putString("install_time", installTime);
        intent.putExtras(b);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        return intent;
    }

    public static String resolveDeepLink(Context context, Intent intent) {

        if (intent == null) {
            return null; // safety check
        }
        Uri data = intent.getData();
        String pushAction = intent.getStringExtra("push_action");
        boolean isPush = intent.getBooleanExtra("is_push", false);

        // Treat the intent as a push notification if the is_push flag is set, or if it has no data but carries a push_action
        if (isPush || (UtilsCommon.isUriEmpty(data) && !TextUtils.isEmpty(pushAction))) {
            // A push with an empty action, or one whose handling throws, does not return here and
            // falls through to the data URI checks below.
            try {

                String pushV1 = intent.getStringExtra("push_v1");
                String pushV2 = intent.getStringExtra("push_v2");
                boolean pushInForeground = intent.getBooleanExtra("push_in_foreground", false);

                if (isPush) {
                    //Track notification received
                    //increase push notification counter
                    SharedPreferences sp = context.getSharedPreferences(AnalyticsDeviceBasicInfo.logTag, Context.MODE_PRIVATE);
                    // The counter grows only for intents flagged is_push, so an intent that
                    // carries just a push_action is not counted.
                    int curNotifCounter = sp.getInt("notifications_counter", 0);
                    curNotifCounter++;
                    sp.edit().putInt("notifications_counter", curNotifCounter).apply();
                    AnalyticsEvent.trackForegroundPushReceived(context, pushInForeground, pushV1, pushV2, pushAction);
                }

                if (!UtilsCommon.isTextEmpty(pushAction)) {

                    // Prefixing "?" makes the action the query of a relative URI so
                    // getQueryParameter can read it: "url=a&name=b" becomes "?url=a&name=b", and
                    // the url parameter yields "a".
                    String str = "?" + pushAction;
                    Uri uri = Uri.parse(str);

                    return handleDeepLinkUri(context, uri);
                }
            } catch (Throwable e) {
                Log.e(logTag, "Redirect failed", e);
            }
        }
        // An intent with neither usable push extras nor data ends here.
        if (UtilsCommon.isUriEmpty(data)) {
            Log.e(logTag, "Missing DeepLink info");
            return null;
        }
        String scheme = data.getScheme();

        //Handle http/https links
        try {
            if ("http".equals(scheme) || "https".equals(scheme)) {

                return handleDeepLinkUri(context, data);
            }
        } catch (Throwable e) {

            // After this failure control reaches the scheme check below, which an http or https
            // URI cannot pass, so the result is null.
            Log.e(logTag, data.toString(), e);
            AnalyticsEvent.trackDeeplink(context, data, 0, null, null, null, null);
        }

        // Custom-scheme links must also have the host "open"; any other host or scheme is
        // rejected.
        if ("accessbrowser".equals(data.getScheme()) && "open".equals(data.getHost())) {

            try {

                return handleDeepLinkUri(context, data);

            } catch (Throwable e) {

                Log.e(logTag, data.toString(), e);
                AnalyticsEvent.trackDeeplink(context, data, 0, null, null, null, null);
                return null;
            }

        } else {

            Log.e(logTag, "DeepLink corrupted");
        }

        return null;
    }

    /**
     * Returns the url query parameter, or null when it is absent. Source fields are saved only on
     * a first visit, meaning no VISITURL is stored and the session index is still at its default;
     * later links report just the url. Android removes a key when putString is given null, so a
     * first link without url leaves first-visit state open for the next link.
     */
    public static String handleDeepLinkUri(Context context, Uri uri) {
         /* Deeplink parameters:
                    ?url=<deeplink>&name=<name>&banner_url=<banner url>&banner_name=<banner name>
                    */
        //test if first visit on visit url
        String visitUrl = uri.getQueryParameter("url");
        boolean isFirstVisit = !(context.getSharedPreferences("firstrun", Context.MODE_PRIVATE).contains("VISITURL")) && AnalyticsEvent.getSessionIdx(context) == AnalyticsEvent.DEFAULT_SESSION_IDX;

        if (isFirstVisit) {
            String visitName = uri.getQueryParameter("name");
            //Save User Source Info
            String bannerUrl = uri.getQueryParameter("banner_url");
            String bannerName = uri.getQueryParameter("banner_name");
            context.getSharedPreferences("firstrun", Context.MODE_PRIVATE).edit().putString("VISITURL", visitUrl).putString("VISITNAME", visitName)
                    .putString("BANNERURL", bannerUrl).putString("BANNERNAME", bannerName).apply();
            // Both tracking calls here pass 1 where the failure paths in resolveDeepLink pass 0.
            AnalyticsEvent.trackDeeplink(context, uri,1, visitUrl, visitName, bannerUrl, bannerName);
        } else {

            AnalyticsEvent.trackDeeplink(context, uri, 1, visitUrl, null, null, null);
        }

        return visitUrl;
    }
}
