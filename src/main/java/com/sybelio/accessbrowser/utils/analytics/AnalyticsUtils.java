/*
 * Shared analytics helpers that map activity names to screen names from the analytics_tracker xml
 * resource, hash the app's signing certificate, and pass exceptions to Crashlytics with
 * identifying keys. The screen-name map is built under the class lock on first use and then kept,
 * even if parsing stopped part-way. The certificate hash is cached only once a digest succeeds.
 * recordException first refreshes the token and apk_hash keys through setCrashlyticsKeys and then
 * records the throwable.
 */
package com.sybelio.accessbrowser.utils.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.Base64;

import com.sybelio.accessbrowser.R;
import com.sybelio.accessbrowser.utils.UtilsCommon;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;

import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AnalyticsUtils {

    /**
     * Built lazily by getScreenNames and never rebuilt; it is unmodifiable so that callers cannot
     * change the shared map.
     */
    public static volatile Map<String, String> cachedScreenNames;

    // Reads the activity name to screen name mapping from the analytics tracker xml
    public static Map<String, String> getScreenNames(Context context) {
        if (cachedScreenNames == null) {
            synchronized (AnalyticsUtils.class) {
                if (cachedScreenNames == null) {
                    Map<String, String> map = new HashMap<>();
                    XmlResourceParser xml = null;
                    try {
                        Resources resources = context.getResources();
                        xml = resources.getXml(R.xml.analytics_tracker);

                        int event, attrCount;
                        for (event = xml.getEventType(); event != XmlResourceParser.END_DOCUMENT; event = xml.next()) {
                            // Only screenName elements with a name attribute count, and the text
                            // must be the very next event. For example, <screenName
                            // name="a.Main">Main</screenName> maps a.Main to Main, while a comment
                            // or child tag before the text skips the entry.
                            if (event == XmlResourceParser.START_TAG && "screenName".equals(xml.getName())) {
                                attrCount = xml.getAttributeCount();
                                for (int i = 0; i < attrCount; ++i) {
                                    if ("name".equals(xml.getAttributeName(i))) {
                                        final String name = xml.getAttributeValue(i);
                                        if (!UtilsCommon.isTextEmpty(name) && xml.next() == XmlResourceParser.TEXT) {
                                            final String screenName = xml.getText();
                                            if (!TextUtils.isEmpty(screenName)) {
                                                map.put(name, screenName);
                                            }
                                        }
                                        // Stops scanning attributes after the first name
                                        // attribute, whatever its value.
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (Throwable e) {
                        // A parse error keeps the entries read so far, and that partial map is
                        // then cached.
                        e.printStackTrace();
                    } finally {
                        if (xml != null) {
                            xml.close();
                        }
                    }
                    cachedScreenNames = Collections.unmodifiableMap(map);
                }
            }
        }
        return cachedScreenNames;
    }

    /**
     * Set only after a successful digest; a failure leaves it null, so the next call tries again.
     */
    public static volatile String cachedApkHash;

    // Base64 of the SHA digest of the signing certificate
    public static String getApkHash(Context context) {
        String result = cachedApkHash;
        // A null context skips the lookup and returns whatever is cached, which may be null.
        if (result == null && context != null) {
            synchronized (AnalyticsUtils.class) {
                result = cachedApkHash;
                if (result == null) {
                    try {
                        final byte[] signature;
                        // From Android P the certificates come from signingInfo, and earlier
                        // versions use the deprecated signatures array. In both cases only the
                        // first signer is hashed.
                        if (UtilsCommon.isAtLeastPie()) {
                            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                            signature = packageInfo.signingInfo.getApkContentsSigners()[0].toByteArray();
                        } else {
                            //noinspection deprecation
                            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                            signature = packageInfo.signatures[0].toByteArray();
                        }
                        // SHA is the standard alias for SHA-1, so the 20-byte digest encodes to 28
                        // Base64 characters. Base64.DEFAULT also appends a line break, which stays
                        // in the cached value.
                        MessageDigest md = MessageDigest.getInstance("SHA");
                        md.update(signature);
                        result = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                        cachedApkHash = result;
                    } catch (Throwable e) {
                        e.printStackTrace();
                        // Returns from inside the lock and leaves the cache unset.
                        return null;
                    }
                }
            }
        }
        return result;
    }

    public static void setCrashlyticsKeys(Context context) {
        try {
            FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
            String token = FirebaseInstanceId.getInstance().getToken();

            firebaseCrashlytics.setCustomKey("token", token);

            String apkHash = AnalyticsUtils.getApkHash(context);
            // apk_hash is set only when the hash could be computed; any Throwable, including one
            // from the token lookup, is printed and swallowed.
            if (apkHash != null) {
                firebaseCrashlytics.setCustomKey("apk_hash", apkHash);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // Falls back to the part after the last '/' and then after the last '.'
    public static String getScreenName(Context context, String activityName) {
        Map<String, String> screenNames = getScreenNames(context);
        // Take "com.app/.ui.MainActivity" with no mapping: the part after '/' is
        // ".ui.MainActivity", and if that is also unmapped, the part after the last '.' gives
        // "MainActivity". A name ending in '/' or '.' skips that step, and a name with neither
        // character is returned as given.
        String screenName = screenNames.get(activityName);
        if (UtilsCommon.isTextEmpty(screenName)) {
            screenName = null;
            final int index = activityName.lastIndexOf('/');
            if (index >= 0 && index + 1 < activityName.length()) {
                activityName = activityName.substring(index + 1);
                screenName = screenNames.get(activityName);
            }
            if (TextUtils.isEmpty(screenName)) {
                final int dotIndex = activityName.lastIndexOf('.');
                if (dotIndex >= 0 && dotIndex + 1 < activityName.length()) {
                    screenName = activityName.substring(dotIndex + 1);
                } else {
                    screenName = activityName;
                }
            }
        }
        return screenName;
    }

    public static void recordException(Throwable throwable, Context context) {
        try {
            // Refreshes the keys before recording so that each report carries the current token
            // and apk hash; a failure in either step is only printed.
            AnalyticsUtils.setCrashlyticsKeys(context);
            FirebaseCrashlytics.getInstance().recordException(throwable);
        } catch (Throwable throwable1) {
            throwable1.printStackTrace();
        }
    }

}
