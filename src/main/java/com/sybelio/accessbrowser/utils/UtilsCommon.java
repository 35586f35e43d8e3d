/*
 * Supplies static helpers that Utils inherits: API-level checks, checks for whether an activity or
 * fragment is gone, null-or-empty tests, class-loader setup for Intent and Bundle extras,
 * dp-to-pixel conversion, quiet closing and a main-thread warning. isNetworkConnected and
 * closeQuietly record failures through AnalyticsUtils.recordException instead of throwing.
 */
package com.sybelio.accessbrowser.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;

import androidx.fragment.app.Fragment;

import com.sybelio.accessbrowser.utils.analytics.AnalyticsUtils;

import java.io.Closeable;
import java.util.Collection;
import java.util.Map;

public class UtilsCommon {
    static {
        getLogTag(UtilsCommon.class);
    }

    /**
     * Cuts names longer than 23 characters, the tag length that Log accepts on older Android
     * versions. A 30-character class name becomes its first 23 characters.
     */
    public static String getLogTag(Class clazz) {
        String tag = clazz.getSimpleName();
        if (tag.length() > 23) {
            tag = tag.substring(0, 23);
        }
        return tag;
    }

    public static boolean isAtLeastLollipopMr1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    public static boolean isAtLeastMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isAtLeastOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isAtLeastPie() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /**
     * Returns false only when there is no active network or it is not connected. If the check
     * itself fails, including a missing service, the error is recorded and true is returned, so
     * callers proceed as if online.
     */
    public static boolean isNetworkConnected(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                throw new IllegalStateException("getSystemService(Context.CONNECTIVITY_SERVICE) = null!");
            }
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        } catch (Throwable t) {
            AnalyticsUtils.recordException(t, context);
            t.printStackTrace();
        }
        return true;
    }

    public static boolean isSupported() {
        return true;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static boolean isActivityGone(Activity activity) {
        // isSupported is always true, so isDestroyed (API 17) is always consulted once the
        // activity is not null and not finishing.
        return activity == null || activity.isFinishing() || isSupported() && activity.isDestroyed();
    }

    public static boolean isFragmentGone(Fragment fragment) {
        // A fragment counts as gone when it is null, not added, or its host activity is gone.
        return fragment == null || !fragment.isAdded() || isActivityGone(fragment.getActivity());
    }

    public static boolean isUriEmpty(Uri uri) {
        return uri == null || Uri.EMPTY.equals(uri);
    }

    public static boolean isTextEmpty(CharSequence text) {
        return TextUtils.isEmpty(text);
    }

    public static boolean isCollectionEmpty(Collection collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isMapEmpty(Map map) {
        return map == null || map.size() <= 0;
    }

    /**
     * Puts the app's class loader on the intent extras and on the bundle so Parcelable values of
     * app classes can be unmarshalled. Returns the same bundle, which may be null.
     */
    public static Bundle attachClassLoader(Context context, Intent intent, Bundle bundle) {
        ClassLoader loader = context.getClassLoader();
        if (intent != null) {
            intent.setExtrasClassLoader(loader);
        }
        if (bundle != null) {
            bundle.setClassLoader(loader);
        }
        return bundle;
    }

    public static Intent setIntentClassLoader(Context context, Intent intent) {
        if (intent != null) {
            intent.setExtrasClassLoader(context.getClassLoader());
        }
        return intent;
    }

    public static int dpToPx(int dp) {
        // Uses the system display metrics rather than a context's metrics, and the cast truncates.
        // With density 2.0, 16 dp gives 32 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Throwable t) {
            // No context is available here, so the error is recorded with null.
            AnalyticsUtils.recordException(t, null);
            t.printStackTrace();
        }
    }

    /**
     * Warns when called on the main thread, where the system calls that follow block the UI.
     */
    public static void checkThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.w(getLogTag(UtilsCommon.class), "Called on the main thread");
        }
    }

    public static boolean textEquals(String a, String b) {
        return TextUtils.equals(a, b);
    }
}
