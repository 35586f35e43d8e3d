/*
 * Runs first in the process, before any screen. It forwards each activity's start, stop and
 * save-state events to AnalyticsWrapper, records whether a proxy override is supported, and
 * launches the termination service. It then prepares the proxy. When a proxy is enabled, the
 * WebView gets a ProxyConfig built from the stored host, and readiness is reported only after the
 * override completes. Otherwise readiness is reported at once. Either way readyLiveData gets its
 * value only through ProxySettings.applyStatus, and screens observe it through getReadyLiveData.
 */
package com.sybelio.accessbrowser;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;

import com.sybelio.accessbrowser.services.OnTerminateAppService;
import com.sybelio.accessbrowser.utils.ProxySettings;
import com.sybelio.accessbrowser.utils.analytics.AnalyticsEvent;
import com.sybelio.accessbrowser.utils.analytics.AnalyticsWrapper;

/**
 * Feeds the activity lifecycle to the analytics and makes the proxy ready: the WebView takes the
 * proxy host when ProxySettings.isProxyEnabled, otherwise the OkHttp client carries the proxy.
 */
public class App extends Application {

    /**
     * Holds no value until ProxySettings.applyStatus is called with it from onCreate, so an
     * observer attached early sees nothing until the proxy path is settled.
     */
    private final MutableLiveData<Boolean> readyLiveData = new MutableLiveData<>();

    /**
     * The cast holds only while the manifest names App as the application class; with any other
     * class it throws ClassCastException.
     */
    public static App fromContext(Context context) {
        return (App) context.getApplicationContext();
    }

    /**
     * Turns true once the proxy is ready for the pages.
     */
    public LiveData<Boolean> getReadyLiveData() {
        return readyLiveData;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered in onCreate, so it is in place before any activity of the process is created,
        // and the first screen's start already reaches the analytics.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                AnalyticsWrapper.getInstance(activity).onStart2(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                AnalyticsWrapper.getInstance(activity).onStop2(activity);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                AnalyticsWrapper.getInstance(activity).onSaveInstanceState2(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        AnalyticsEvent.trackProxySupported(this, ProxySettings.isProxyOverrideEnabled());
        OnTerminateAppService.launchService(this);

        if (ProxySettings.isProxyEnabled(this)) {
            ProxyConfig proxyConfig = new ProxyConfig.Builder()
                    .addProxyRule(ProxySettings.getProxyHost(this))
                    .build();
            // Runnable::run as the executor runs the completion listener directly on whichever
            // thread signals completion. There is no hop to the main thread, so readiness is
            // reported from that thread.
            ProxyController.getInstance().setProxyOverride(proxyConfig, Runnable::run,
                    () -> ProxySettings.applyStatus(readyLiveData, "proxy override"));
        } else {
            // This branch sets up nothing asynchronously, so readiness is reported straight away
            // and the first page can load without waiting.
            ProxySettings.applyStatus(readyLiveData, "OkHttp proxy");
        }
    }
}
