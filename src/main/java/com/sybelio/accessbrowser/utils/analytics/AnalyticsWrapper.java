/*
 * Lifecycle tracker that reports page durations, foreground/background transitions and FCM token
 * info, and feeds a shared VMAnalyticManager. The lazily created singleton builds the manager
 * once: it reads the analytics.json asset, registers the google, vmanalytics and firebase
 * providers, loads the config and copies device parameters into the global parameters. onStart2
 * and onStop2 must be called in pairs for each activity, and they share a started-activity
 * counter, a page timer, a background timestamp and a pending close name. When the counter drops
 * to zero, OnShutdownThread waits 2000 ms and reports going to the background only if no activity
 * has started again since.
 */
package com.sybelio.accessbrowser.utils.analytics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.sybelio.accessbrowser.R;
import com.sybelio.accessbrowser.fragments.EasterEggDialogFragment;
import com.sybelio.accessbrowser.services.OnTerminateAppService;
import com.sybelio.accessbrowser.utils.OkHttpUtils;
import com.sybelio.accessbrowser.utils.Utils;
import com.sybelio.accessbrowser.utils.UtilsCommon;
import com.sybelio.analytics.vmanalytics.FirebaseAnalyticsProvider;
import com.sybelio.analytics.vmanalytics.VMAnalyticManager;
import com.sybelio.analytics.vmanalytics.VMGoogleAnalyticsProvider;
import com.sybelio.analytics.vmanalytics.VMVicmanAnalyticProvider;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AnalyticsWrapper implements VMVicmanAnalyticProvider.IVMAnalyticsUtils, VMAnalyticManager.IInitializeResolver {
    @SuppressLint("StaticFieldLeak")
    public static volatile AnalyticsWrapper instance;
    public static final String TAG = UtilsCommon.getLogTag(AnalyticsWrapper.class);

    static {
        new HashMap<>();
    }

    /**
     * Holds the application context so the static instance does not keep an activity alive.
     */
    public final Context appContext;
    public AnalyticsDeviceInfo deviceInfo;
    /**
     * Measured in uptimeMillis; -1 means no page is being timed yet.
     */
    public volatile long pageStartTime = -1;
    /**
     * Uptime when the last started activity stopped; -1 while the app is in the foreground.
     */
    public volatile long backgroundStartTime = -1;
    public volatile String lastActivityName;
    public volatile String pendingCloseName;
    public volatile int lastOrientation;
    /**
     * Pushed with the previous page when a new page starts; popped when an activity finishes, so
     * the page below becomes the current page again.
     */
    public final Stack<String> activityStack = new Stack<>();
    /**
     * Number of activities started and not yet stopped; zero or below means nothing is visible.
     */
    public final AtomicInteger startedActivityCount = new AtomicInteger(0);

    public volatile OnShutdownThread shutdownThread;
    /**
     * Guards the replacement of shutdownThread between onStart2 and onStop2.
     */
    public final Object lock = new Object();

    public final VMAnalyticManager analyticManager;
    public final VMVicmanAnalyticProvider vicmanProvider;
    /**
     * Set by onSaveInstanceState2 and cleared at the end of onStop2, so it only affects the stop
     * that follows a state save.
     */
    public volatile boolean isSavingInstanceState;

    public AnalyticsWrapper(Context context) {
        appContext = context.getApplicationContext();
        deviceInfo = AnalyticsDeviceInfo.getInstance(appContext);
        analyticManager = new VMAnalyticManager(this);

        InputStream inputStream = null;
        String jsonString = null;
        try {
            inputStream = appContext.getAssets().open("analytics.json");
            // Sizes the buffer from available() and reads once, so the whole asset is expected in
            // one read.
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            jsonString = new String(buffer, "UTF-8");
        } catch (Throwable e) {
            // On any failure jsonString stays null and the config load below is skipped.
            AnalyticsUtils.recordException(e, appContext);
            Log.e(TAG, "error reading param tree", e);
        } finally {
            UtilsCommon.closeQuietly(inputStream);
        }

        vicmanProvider = new VMVicmanAnalyticProvider(appContext, this);

        VMGoogleAnalyticsProvider googleProvider = VMGoogleAnalyticsProvider.getInstance(appContext, R.xml.analytics_tracker);
        analyticManager.providers.put("google", googleProvider);
        analyticManager.providers.put("vmanalytics", vicmanProvider);
        FirebaseAnalyticsProvider firebaseProvider = FirebaseAnalyticsProvider.getInstance(appContext);
        analyticManager.providers.put("firebase", firebaseProvider);
        if (jsonString != null) {
            analyticManager.loadConfig(jsonString);
        }

        // Device parameters are copied into the global parameters last, so they replace any
        // entries with the same keys.
        Map<String, String> deviceParams = deviceInfo.buildRequestParams(appContext);
        for (Map.Entry<String, String> entry : deviceParams.entrySet()) {
            analyticManager.globalParams.put(entry.getKey(), entry.getValue());
        }
    }

    public static AnalyticsWrapper getInstance(Context context) {
        // The context is used only on the first call; later calls return the existing instance.
        if (instance == null) {
            synchronized (AnalyticsWrapper.class) {
                if (instance == null) {
                    instance = new AnalyticsWrapper(context);
                }
            }
        }
        return instance;
    }

    /**
     * Nothing in this app turns analytics off.
     */
    public static boolean isAnalyticsDisabled() {
        return false;
    }

    public static VMAnalyticManager getAnalyticManager(Context context) {
        return getInstance(context).analyticManager;
    }

    public void onStop2(Activity activity) {
        String activityName = Utils.getShortComponentName(activity);
        int count = startedActivityCount.decrementAndGet();
        if (activity.isFinishing()) {
            // Restores the page below a finishing activity as the current page, so the next
            // onStart2 compares against it.
            lastActivityName = activityStack.empty() ? null : activityStack.pop();
        }
        if (count <= 0) {
            // A stop that follows a state save does not send a close duration.
            if (!isSavingInstanceState) {
                trackPageDuration(activityName, "close", true);
            }
            backgroundStartTime = SystemClock.uptimeMillis();
            pendingCloseName = activityName;

            synchronized (lock) {
                try {
                    if (shutdownThread != null && shutdownThread.isAlive()) {
                        shutdownThread.interrupt();
                    }
                    // The new thread checks the state 2000 ms later; starting again in onStart2
                    // within that time stops it from reporting.
                    shutdownThread = new OnShutdownThread();
                    shutdownThread.start();
                } catch (Throwable e) {
                    Log.e(TAG, "onStart", e);
                }
            }

            if (count < 0) {
                Log.e(TAG, "count < 0 !!!");
                // Resets an underflowed counter, but only if no other thread has changed it in
                // between.
                startedActivityCount.compareAndSet(count, 0);
            }

        }
        isSavingInstanceState = false;
    }

    @Override
    public int getPriority() {
        return 10;
    }


    public void onSaveInstanceState2(Activity activity) {
        isSavingInstanceState = true;
    }

    public void onStart2(Activity activity) {
        String currentName = Utils.getShortComponentName(activity);
        // On the first start, the first-enter wall-clock time is stored once in preferences and
        // the page timer starts.
        if (lastActivityName == null || pageStartTime == -1) {
            SharedPreferences prefs = activity.getSharedPreferences(AnalyticsDeviceBasicInfo.logTag, Context.MODE_PRIVATE);
            long firstEnter = prefs.getLong("first_enter_time", -1);
            if (firstEnter == -1) {
                firstEnter = System.currentTimeMillis();
                SharedPreferences.Editor edit = prefs.edit();
                edit.putLong("first_enter_time", firstEnter);
                edit.apply();
            }
            pageStartTime = SystemClock.uptimeMillis();

        } else {
            // Moves the page start forward by the time spent in the background. Example: page
            // started at 1000, background at 5000, resumed at 8000 gives 4000, so at 9000 the
            // duration is 5000 (4000 before plus 1000 after).
            pageStartTime += backgroundStartTime == -1 ? 0 : SystemClock.uptimeMillis() - backgroundStartTime;
            // A different activity name or a new orientation counts as a new page. The previous
            // page's duration is sent, and the timer restarts.
            if (!currentName.equals(lastActivityName) || lastOrientation != activity.getResources().getConfiguration().orientation) {
                trackPageDuration(lastActivityName, currentName, true);
                pageStartTime = SystemClock.uptimeMillis();
                lastOrientation = activity.getResources().getConfiguration().orientation;

                activityStack.push(lastActivityName);
            }
        }
        backgroundStartTime = -1;
        lastActivityName = currentName;


        int count = startedActivityCount.incrementAndGet();
        if (count <= 0) {
            Log.e(TAG, "count < 0 !!!");
            startedActivityCount.compareAndSet(count, 0);

        } else if (count == 1 && pendingCloseName == null) {
            AnalyticsEvent.trackAppBecomeActive(appContext, currentName);
            try {
                String refreshedToken = Utils.getLastFcmToken(activity);
                AnalyticsEvent.trackTokenInfo(appContext, refreshedToken, false, AnalyticsEvent.FcmTokenFrom.Flow);
                Utils.getAndUploadToken(appContext);

            } catch (Throwable e) {
                // Token errors are only printed, so a token failure does not stop the start.
                e.printStackTrace();
            }
        }

        synchronized (lock) {
            try {
                if (shutdownThread != null && shutdownThread.isAlive()) {
                    // Drops the pending thread. If it is still running, its check finds the
                    // counter above zero and reports nothing.
                    shutdownThread.interrupt();
                    shutdownThread = null;
                }
            } catch (Throwable e) {
            }
        }
    }

    @Override
    public boolean sendGetRequest(String url) throws IOException {
        OkHttpClient client = OkHttpUtils.getDefaultClient();
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        // Errors from execute propagate as IOException; the response is closed in the finally
        // block on both return paths.
        Response response = client.newCall(builder.build()).execute();
        try {
            int code = response.code();
            // Only 2xx codes count as success.
            if (code >= 200 && code < 300) {
                return true;
            }
            Log.e(TAG, "responseCode: " + response.code() + ", responseMessage: " + response.message());
        } finally {
            UtilsCommon.closeQuietly(response);
        }
        return false;
    }

    public final void trackPageDuration(String lastActivityName, String currentName, boolean stayDuration) {
        // The duration is the uptime since pageStartTime, which onStart2 shifts to leave out
        // background time.
        long duration = SystemClock.uptimeMillis() - pageStartTime;

        AnalyticsEvent.trackActivity(appContext, lastActivityName, currentName, duration);
    }

    @Override
    public boolean isNetworkAvailable() {
        return UtilsCommon.isNetworkConnected(appContext);
    }
    @Override
    public void stopTerminateService() {
        appContext.stopService(new Intent(appContext, OnTerminateAppService.class));
    }

    @Override
    public boolean isEasterEggEnabled() {
        return EasterEggDialogFragment.Companion.isEnabled(appContext);
    }

    @Override
    public boolean isSessionTimedOut() {
        long now = SystemClock.uptimeMillis();
        // True when nothing is started and either the app never went to the background or 2000 ms
        // have passed since it did.
        return startedActivityCount.get() <= 0 && (backgroundStartTime == -1 || backgroundStartTime + 2000 <= now);
    }

    public boolean isAppEnterBackground2() {
        long now = SystemClock.uptimeMillis();
        // Unlike isSessionTimedOut, this requires a recorded background time.
        return startedActivityCount.get() <= 0 && backgroundStartTime != -1 && backgroundStartTime + 2000 <= now;
    }

    public class OnShutdownThread extends Thread {

        @Override
        public void run() {
            // The wait matches the 2000 ms threshold in isAppEnterBackground2, so the check below
            // passes only if no activity started in the meantime.
            SystemClock.sleep(2000);

            boolean inBackground = isAppEnterBackground2();
            if (inBackground) {
                if (!TextUtils.isEmpty(pendingCloseName)) {
                    AnalyticsEvent.trackAppEnterBackground(appContext, pendingCloseName, null, true);
                }
                // Clearing the name lets the next first start report the app as active again.
                pendingCloseName = null;

                // If sending the queued events returns false, the terminate service is stopped.
                if (!vicmanProvider.sendEvents(false, true)) {
                    appContext.stopService(new Intent(appContext, OnTerminateAppService.class));
                }
            }
        }
    }

}
