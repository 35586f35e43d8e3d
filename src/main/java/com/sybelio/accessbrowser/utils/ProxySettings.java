/*
 * Reads the user's proxy choices and applies them to OkHttp. The host and mode come from settings
 * held on EasterEggDialogFragment. Proxying counts as enabled only when WebView supports proxy
 * override and the mode is 1, and applyProxy turns the host:port string into an HTTP proxy on a
 * client builder.
 */
package com.sybelio.accessbrowser.utils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.webkit.WebViewFeature;

import com.sybelio.accessbrowser.fragments.EasterEggDialogFragment;

import java.net.InetSocketAddress;
import java.net.Proxy;

import okhttp3.OkHttpClient;

public class ProxySettings {

    public static final String TAG = UtilsCommon.getLogTag(ProxySettings.class);

    /**
     * Returns the stored authority, or a built-in default authority when none is stored.
     */
    public static String getProxyHost(Context context) {

        String res = EasterEggDialogFragment.proxyHostSetting.get(context);
        return TextUtils.isEmpty(res) ? "proxy.relay-host.example:3130" : res;
    }

    public static boolean isProxyEnabled(Context context) {

        return isProxyOverrideEnabled() &&
                EasterEggDialogFragment.proxyModeSetting.get(context) == 1;
    }

    /**
     * Accepts only an authority with both a host and an explicit port: "host:8080" passes, but
     * "host" alone fails because getPort returns -1.
     */
    public static boolean isValidProxy(String host) {

        try {

            Uri proxyLinkUri = new Uri.Builder()
                    .encodedAuthority(host)
                    .build();

            return !UtilsCommon.isTextEmpty(proxyLinkUri.getHost()) && proxyLinkUri.getPort() != -1;
        } catch (Throwable t) {

            t.printStackTrace();
        }

        return false;
    }

    public static boolean isProxyOverrideEnabled() {

        return WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE);
    }

    /**
     * The authority is parsed the same way as in isValidProxy. With no port, getPort returns -1
     * and createUnresolved throws, so the catch logs and the builder comes back without a proxy.
     * The address is created unresolved, so the host name is not looked up here.
     */
    public static OkHttpClient.Builder applyProxy(Context context, OkHttpClient.Builder builder) {

        try {

            Uri.Builder proxyHostBuilder = new Uri.Builder();
            String proxyString = getProxyHost(context);

            Uri proxyLinkUri = proxyHostBuilder
                    .encodedAuthority(proxyString)
                    .build();

            Proxy proxy = new Proxy(Proxy.Type.HTTP,
                    InetSocketAddress.createUnresolved(
                            proxyLinkUri.getHost(),
                            proxyLinkUri.getPort())
            );
            builder.proxy(proxy);
        } catch (Throwable t) {

            Log.e(TAG, "setOkHttpProxy failed", t);
        }

        return builder;
    }

    /**
     * postValue delivers the value to observers on the main thread, so this can be called from any
     * thread.
     */
    public static void applyStatus(MutableLiveData<Boolean> liveData, String status) {

        liveData.postValue(true);
    }
}
