/*
 * Static helpers that turn app events into named analytics events. Each helper fills EventParams
 * through a builder and sends them through the manager returned by AnalyticsWrapper. Session state
 * lives in the VMVicmanAnalyticProv preferences. trackAppEnterBackground stores the time the app
 * was backgrounded. trackAppBecomeActive increments the session index when that time is more than
 * 30 minutes old and publishes the index as a global parameter. trackDeeplink saves the link
 * source as push_src during the first session, and getSessionIdx, getPushSrc and
 * getSessionIdxIfEnabled read these values back, for example in AnalyticsDeviceInfo.isUpToDate.
 */
package com.sybelio.accessbrowser.utils.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.sybelio.accessbrowser.utils.JsonUtils.BooleanToIntSerializer;
import com.sybelio.accessbrowser.utils.NotificationUtils;
import com.sybelio.accessbrowser.utils.Utils;
import com.sybelio.accessbrowser.utils.UtilsCommon;
import com.sybelio.analytics.vmanalytics.EventParams;
import com.sybelio.analytics.vmanalytics.VMAnalyticManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class AnalyticsEvent {

    /**
     * This is the index assumed before any increment has been stored; trackDeeplink treats it as
     * the first session.
     */
    public static final Integer DEFAULT_SESSION_IDX = 1;
    public static final String TAG = UtilsCommon.getLogTag(AnalyticsEvent.class);

    public static void trackBackButton(Activity activity, boolean isUpButton) {
        // The short component name is reduced by getScreenName to the part after '/' or the last
        // '.' when the tracker xml has no mapping for it.
        String screenName = AnalyticsUtils.getScreenName(activity, Utils.getShortComponentName(activity));
        VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(activity);
        EventParams.Builder builder = EventParams.builder();
        builder.putString("screenName", screenName);
        builder.putString("from", isUpButton ? "up" : "back");
        EventParams params = builder.build();
        manager.sendEvent("back_button", params, false, false);
    }

    public static void trackPushExtReceived(Context context, boolean valid, String v1,
                                        String v2, String action) {
        VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
        EventParams.Builder builder = EventParams.builder();
        builder.putBoolean("valid", valid);
        builder.putString("v1", v1);
        builder.putString("v2", v2);
        builder.putString("action", action);
        // Adds the serialized notification status from getNotificationStatus alongside the push
        // payload fields.
        builder.putString("notificationStatus", getNotificationStatus(context));
        EventParams params = builder.build();

        manager.sendEvent("pushext_received", params, false, true);
    }

    public static void trackFeedbackTapped(Context context) {
        VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
        EventParams.Builder builder = EventParams.builder();
        EventParams params = builder.build();

        manager.sendEvent("feedback_tapped", params, false, false);
    }

    /**
     * Reads the counter that trackAppBecomeActive increments, returning 1 until a value has been
     * stored.
     */
    public static int getSessionIdx(Context context) {
        return context.getSharedPreferences("VMVicmanAnalyticProv", Context.MODE_PRIVATE)
                .getInt("prefs_session_idx", DEFAULT_SESSION_IDX);
    }

    public static String getNotificationStatus(Context context) {
        NotificationUtils.NotificationStatus status = new NotificationUtils.NotificationStatus(context);
        // BooleanToIntSerializer is registered for Boolean values before NotificationStatus is
        // serialized.
        Gson gson = new GsonBuilder().registerTypeAdapter(Boolean.class, BooleanToIntSerializer.getInstance()).create();
        String json = gson.toJson(status, NotificationUtils.NotificationStatus.class);
        // A json string longer than 40 symbols is a mistake
        if (!TextUtils.isEmpty(json)) {
            // Trims first and then replaces the inner spaces, so " a b " becomes "a_b".
            if (!UtilsCommon.isTextEmpty(json) && json.indexOf(' ') != -1) {
                json = json.trim().replace(' ', '_');
            }
            // An over-long result is still returned; the check only reports it to Crashlytics
            // through recordException.
            if (json.length() > 40) {
                String errorText = "notification status json string has more than 40 characters: " + json;
                RuntimeException e = new IllegalStateException(errorText);
                e.printStackTrace();
                AnalyticsUtils.recordException(e, context);
            }
        }
        return json;
    }

    public static String getPushSrc(Context context) {
        // Returns null until trackDeeplink has stored a source.
        return context.getSharedPreferences("VMVicmanAnalyticProv", Context.MODE_PRIVATE)
                .getString("push_src", null);
    }

    public static Integer getSessionIdxIfEnabled(Context context) {
        // A null result signals that analytics is disabled; AnalyticsDeviceInfo.isUpToDate turns
        // it into an empty session index.
        if (AnalyticsWrapper.isAnalyticsDisabled()) {
            return null;
        } else {
            return getSessionIdx(context);
        }
    }

    public static void trackHomeButtonTapped(Context context) {
        VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
        EventParams.Builder builder = EventParams.builder();
        EventParams params = builder.build();
        manager.sendEvent("home_button_tapped", params, false, false);
    }

    public static void trackNotificationBannerOkTapped(Context context) {
        VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
        EventParams.Builder builder = EventParams.builder();
        EventParams params = builder.build();
        manager.sendEvent("notification_banner_ok_tapped", params, false, false);
    }

    public static void trackRedirectedToGooglePlayUpdate(Context context) {
        VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
        EventParams.Builder builder = EventParams.builder();
        EventParams params = builder.build();
        manager.sendEvent("redirected_to_google_play_wv_update", params, false, false);
    }

    public static void trackDeeplink(Context context, Uri data, int result,
                                     String visitUrl, String visitName, String bannerUrl, String bannerName) {
        String src = null;
        boolean srcParsed = false;
        // The src parameter takes precedence, with utm as the fallback. An exception here, for
        // example from a null or opaque Uri, is recorded and skips storing the source, but the
        // event is still sent.
        try {
            src = data.getQueryParameter("src");
            if (src == null) {
                src = data.getQueryParameter("utm");
            }
            srcParsed = true;
        } catch (Throwable e) {
            e.printStackTrace();
            AnalyticsUtils.recordException(e, context);
        }

        // The source is stored only on the first session
        if (srcParsed && DEFAULT_SESSION_IDX.equals(getSessionIdx(context)) && TextUtils.isEmpty(getPushSrc(context))) {
            AnalyticsWrapper.getAnalyticManager(context).globalParams.put("src", src);
            context.getSharedPreferences("VMVicmanAnalyticProv", Context.MODE_PRIVATE)
                    .edit().putString("push_src", src).apply();
        }

        VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
        EventParams.Builder builder = EventParams.builder();
        builder.putString("result", Integer.toString(result));
        builder.putString("visit_url", visitUrl);
        builder.putString("visit_name", visitName);
        builder.putString("banner_url", bannerUrl);
        builder.putString("banner_name", bannerName);
        EventParams params = builder.build();

        manager.sendEvent("deeplink_received", params, false, false);
    }

    public static void trackEasterEggDialogShown(Context context) {
        VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
        EventParams.Builder builder = EventParams.builder();
        EventParams params = builder.build();

        manager.sendEvent("easter_egg_dialog_shown", params, false, false);
    }

    public static void trackWebViewInitFailed(Context context, String errorMessage) {
        VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
        EventParams.Builder builder = EventParams.builder();

        try {
            // The message is split into at most 7 parts of 40 characters
            final int errorStep = 40;
            int length = errorMessage == null ? 0 : errorMessage.length();
            // For a 95-character message this gives error1 = characters 0–39, error2 = 40–79 and
            // error3 = 80–94, with Math.min keeping the last substring in range. A null message
            // gives length 0 and adds no error fields.
            for (int i = 0, j = 1; i < length; i += errorStep, j++) {
                final String errorField = "error" + j;
                final String errorContent = errorMessage.substring(i, Math.min(i + errorStep, length));
                builder.putString(errorField, errorContent);
                // Stopping once j reaches 7 caps the fields at error7, so characters past 280 are
                // dropped.
                if (j >= 7) {
                    break;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        EventParams params = builder.build();
        manager.sendEvent("web_view_init_failed", params, false, false);
    }

    public static void trackAppBecomeActive(Context context, String activityName) {
        String screenName = AnalyticsUtils.getScreenName(context, activityName);
        SharedPreferences prefs = context.getSharedPreferences("VMVicmanAnalyticProv", Context.MODE_PRIVATE);
        // prefs_visited makes new_user_first_visit fire only while that flag has not yet been
        // stored.
        boolean isFirstVisit = !prefs.getBoolean("prefs_visited", false);
        if (isFirstVisit) {
            VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
            EventParams.Builder builder = EventParams.builder();
            EventParams params = builder.build();
            manager.sendEvent("new_user_first_visit", params, false, false);
            prefs.edit().putBoolean("prefs_visited", true).apply();
        }

        VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
        int sessionIdx;
        SharedPreferences sharedPreferences = context.getSharedPreferences("VMVicmanAnalyticProv", Context.MODE_PRIVATE);
        sessionIdx = sharedPreferences.getInt("prefs_session_idx", AnalyticsEvent.DEFAULT_SESSION_IDX);
        // A value of -1 means the app has never entered the background, so the first activation
        // keeps the stored index.
        long sessionTime = sharedPreferences.getLong("prefs_session_time", -1);
        // A new session starts after 30 minutes in background
        if (sessionTime != -1 && System.currentTimeMillis() - sessionTime > 1800000L) {
            // For example, when the app is backgrounded at T and resumed at T plus 31 minutes,
            // 1,860,000 ms exceeds 1,800,000 and index 1 becomes 2. Resuming at T plus 20 minutes
            // keeps 1.
            ++sessionIdx;
            sharedPreferences
                    .edit()
                    .putInt("prefs_session_idx", sessionIdx)
                    .apply();
        }
        // The index goes into the manager's global params on every activation, whether or not it
        // changed.
        manager.globalParams.put("session_idx", sessionIdx);

        int playServicesVersion = 0;
        try {
            // The version stays 0 when the Google Play services package is not installed.
            playServicesVersion = context.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        manager = AnalyticsWrapper.getAnalyticManager(context);
        EventParams.Builder builder1 = EventParams.builder();
        builder1.putString("screenName", screenName);
        builder1.putString("playServicesVer", Integer.toString(playServicesVersion));
        EventParams params1 = builder1.build();

        manager.sendEvent("app_become_active", params1, false, false);
    }

    public static void trackAppEnterBackground(Context context, String activityName, String reason, boolean notification_is_showing) {
        String screenName = AnalyticsUtils.getScreenName(context, activityName);
        SharedPreferences prefs = context.getSharedPreferences("VMVicmanAnalyticProv", Context.MODE_PRIVATE);
        // trackAppBecomeActive measures the background gap from this time to decide whether a new
        // session starts.
        prefs.edit()
                .putLong("prefs_session_time", System.currentTimeMillis())
                .apply();

        VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
        EventParams.Builder builder = EventParams.builder();
        builder.putString("screenName", screenName);
        builder.putString("reason", reason);
        builder.putString("activityFullName", activityName);
        EventParams params2 = builder.build();

        // notification_is_showing is passed through as the third sendEvent argument; every other
        // helper here passes false there.
        manager.sendEvent("app_enter_background", params2, notification_is_showing, false);
    }


    public static void trackActivity(Context context, String currentScreenName,
                                     String nextScreenName, long durationMs) {
        currentScreenName = AnalyticsUtils.getScreenName(context, currentScreenName);
        nextScreenName = AnalyticsUtils.getScreenName(context, nextScreenName);
        // The duration is truncated to whole seconds, so 2999 ms becomes "2".
        String durationString = Long.toString(durationMs / 1000);
        Configuration config = context.getResources().getConfiguration();
        // Any orientation other than portrait, including undefined, is reported as "h".
        String orientation = config.orientation == Configuration.ORIENTATION_PORTRAIT ? "v" : "h";

        VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
        EventParams.Builder builder = EventParams.builder();
        builder.putString("screenName", currentScreenName);
        builder.putString("nextScreenName", nextScreenName);
        builder.putString("durationString", durationString);
        builder.putString("orientation", orientation);
        EventParams params = builder.build();

        manager.sendEvent("activity", params, false, false);
    }

    public static void trackTokenInfo(Context context, String tokenStr, boolean isNewToken, FcmTokenFrom tokenFrom) {
        // With a null token the error is only logged and no event is sent.
        if (tokenStr == null) {
            Log.e(TAG, "FMC token == null!");
            return;
        }

        VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
        EventParams.Builder builder = EventParams.builder();
        builder.putString("token", tokenStr);
        builder.putString("isUpdated", isNewToken ? "created" : "updated");
        // Sends the lowercase value string of the enum, not the constant name.
        builder.putString("from", tokenFrom.value);
        builder.putString("notificationStatus", getNotificationStatus(context));
        EventParams params = builder.build();

        manager.sendEvent("token_info", params, false, false);
    }

    public static void trackNotificationRequest(Context context, int result) {
        VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
        EventParams.Builder builder = EventParams.builder();
        // Only a result of exactly 0 counts as accept; any other value, negative or positive, is
        // reported as decline.
        builder.putString("accept", result == 0 ? "accept" : "decline");
        EventParams params = builder.build();
        manager.sendEvent("notification_request", params, false, true);
    }

    public static void trackForegroundPushReceived(Context context, boolean isAppInForeground, String v1,
                                             String v2, String action) {
        VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
        EventParams.Builder builder = EventParams.builder();
        builder.putBoolean("isAppInForeground", isAppInForeground);
        builder.putString("v1", v1);
        builder.putString("v2", v2);
        builder.putString("action", action);
        EventParams params = builder.build();

        manager.sendEvent("push_received", params, false, true);
    }

    public static void trackUrlOpened(Context context, String url, boolean success) {
        VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
        EventParams.Builder builder = EventParams.builder();
        // The flag is sent as "1" or "0", the same encoding trackProxySupported uses for its
        // state.
        builder.putString("success", Integer.toString(success ? 1 : 0));
        builder.putString("url", url);
        EventParams params = builder.build();

        manager.sendEvent("url_opened", params, false, false);
    }

    public static void trackAddressbarBannerShown(Context context, String bannerUrl, String bannerName) {
        VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
        EventParams.Builder builder = EventParams.builder();
        builder.putString("banner_url", bannerUrl);
        builder.putString("banner_name", bannerName);
        EventParams params = builder.build();

        manager.sendEvent("addressbar_banner_shown", params, false, false);
    }

    public static void trackAddressbarBannerTapped(Context context) {
        VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
        EventParams.Builder builder = EventParams.builder();
        EventParams params = builder.build();

        manager.sendEvent("addressbar_banner_tapped", params, false, false);
    }

    public static void trackProxySupported(Context context, boolean state) {
        VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
        EventParams.Builder builder = EventParams.builder();
        builder.putString("state", Integer.toString(state ? 1 : 0));
        EventParams params = builder.build();

        manager.sendEvent("proxy_supported", params, false, false);
    }

    /**
     * Says which path obtained the token; each constant maps to the lowercase string that
     * trackTokenInfo sends.
     */
    public enum FcmTokenFrom {
        Sync("sync"),
        Flow("flow"),
        Schedule("schedule");

        public final String value;

        FcmTokenFrom(String value) {
            this.value = value;
        }
    }
}
