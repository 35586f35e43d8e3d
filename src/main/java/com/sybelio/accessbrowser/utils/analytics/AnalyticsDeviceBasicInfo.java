/*
 * Captures device, locale, network, identifier and preference values once, for use as analytics
 * request parameters. The constructor gathers them from resources, Utils, AnalyticsEvent and a
 * private preferences file named by logTag. Parcelable support writes the nineteen instance fields
 * and reads them back in the same order. buildRequestParams puts static build data, fresh screen
 * metrics and the install id into an ordered map. It then calls addCommonParams, which adds the
 * captured fields plus the time elapsed since first entry.
 */
package com.sybelio.accessbrowser.utils.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.sybelio.accessbrowser.utils.Utils;
import com.sybelio.accessbrowser.utils.UtilsCommon;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TimeZone;

public class AnalyticsDeviceBasicInfo implements Parcelable {
    /**
     * Serves both as the log tag and as the preferences file name for gender, year, the
     * notification counter and first_enter_time.
     */
    public static final String logTag = UtilsCommon.getLogTag(AnalyticsDeviceBasicInfo.class);
    /**
     * Spaces become underscores, as in most values here, so parameter values carry no spaces.
     */
    public static final String appVersion = "0.5.0".replace(' ', '_');
    public static final String versionCode = Integer.toString(14);
    public static final String deviceModel;

    static {
        // Prefixes the manufacturer unless the model already starts with it, case-sensitively. For
        // example, manufacturer "Acme" and model "X 2" give "Acme_X_2".
        String candidate = Build.MODEL;
        if (!candidate.startsWith(Build.MANUFACTURER)) {
            candidate = Build.MANUFACTURER + "_" + candidate;
        }
        deviceModel = candidate.replace(' ', '_');
    }

    public static final String osVersion = Build.VERSION.RELEASE.replace(' ', '_');
    public static final String osApiLevel = Integer.toString(Build.VERSION.SDK_INT);
    public final String screenDensity;
    public final String screenWidth;
    public final String screenHeight;
    public final String isTablet;
    public final String installId;
    public final String country;
    public final String language;
    public final String networkType;
    /**
     * These fields are not final, so callers can replace them after construction.
     */
    public String androidId;
    public String configId;
    public String sessionIndex;
    public String timeZoneId;
    public String hashedDeviceId;
    public String source;
    public String gender;
    public String decrementedYear;
    public String notificationsCounter;
    public String geoipCountry;
    public String extraParam;

    public AnalyticsDeviceBasicInfo(Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        this.screenDensity = String.valueOf(metrics.density);
        this.screenWidth = String.valueOf(metrics.widthPixels);
        this.screenHeight = String.valueOf(metrics.heightPixels);
        this.isTablet = "0";
        this.installId = Utils.getInstallId(context);
        Configuration config = resources.getConfiguration();
        // The country can be "" when the locale has none.
        this.country = config.locale.getCountry().replace(' ', '_');
        this.language = config.locale.getLanguage().replace(' ', '_');
        this.networkType = getNetworkType(context);
        this.androidId = getDeviceIdPrefix(context);
        this.configId = "";
        // The session index stays "" when AnalyticsEvent returns null.
        Integer idx = AnalyticsEvent.getSessionIdxIfEnabled(context);
        this.sessionIndex = idx != null ? String.valueOf(idx) : "";
        this.timeZoneId = getTimeZoneId();
        this.hashedDeviceId = Utils.getHashedDeviceId(context);
        this.source = AnalyticsEvent.getPushSrc(context);
        SharedPreferences prefs = context.getSharedPreferences(logTag, Context.MODE_PRIVATE);
        this.gender = prefs.getString("gender", "");
        this.decrementedYear = prefs.getString("decremented_year", "");
        // A counter that was never stored reads as 0, giving "0".
        this.notificationsCounter = Integer.toString(prefs.getInt("notifications_counter", 0));
        // geoipCountry starts null, so addCommonParams leaves geoip_country out until it is set to
        // a non-empty value.
        this.geoipCountry = null;
        this.extraParam = "";
    }

    public static String getTimeZoneId() {
        TimeZone tz = TimeZone.getDefault();
        if (tz != null) {
            String tzId = tz.getID();
            if (!UtilsCommon.isTextEmpty(tzId)) {
                return tzId;
            }
        }
        return "";
    }

    /**
     * Keeps the first five characters, lowercased. For example, "9F3A2B7C" gives "9f3a2"; a null
     * id or one shorter than five characters gives "".
     */
    public static String getDeviceIdPrefix(Context context) {
        String prefix = Utils.getDeviceId(context);
        if (prefix != null && prefix.length() >= 5) {
            return prefix.substring(0, 5).toLowerCase(Locale.US);
        }
        return "";
    }

    /**
     * A mobile network yields its subtype name with underscores for spaces, and Wi-Fi yields
     * "wifi". Any other type, no connecting network, or a thrown error yields "unknown"; an error
     * is recorded first.
     */
    public static String getNetworkType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
                    int networkType = activeNetwork.getType();
                    if (networkType == ConnectivityManager.TYPE_MOBILE) {
                        return activeNetwork.getSubtypeName().replace(' ', '_');
                    }
                    if (networkType == ConnectivityManager.TYPE_WIFI) {
                        return "wifi";
                    }
                }
            }
        } catch (Throwable t) {
            AnalyticsUtils.recordException(t, context);
            t.printStackTrace();
        }
        return "unknown";
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        AnalyticsDeviceBasicInfo info = (AnalyticsDeviceBasicInfo) object;
        return country.equals(info.country) && language.equals(info.language) && networkType.equals(info.networkType) && androidId.equals(info.androidId) && configId.equals(info.configId) && timeZoneId.equals(info.timeZoneId) && sessionIndex.equals(info.sessionIndex) && hashedDeviceId.equals(info.hashedDeviceId) && UtilsCommon.textEquals(source, info.source) && gender.equals(info.gender) && decrementedYear.equals(info.decrementedYear) && notificationsCounter.equals(info.notificationsCounter) && TextUtils.equals(geoipCountry, info.geoipCountry) && TextUtils.equals(extraParam, info.extraParam);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.screenDensity);
        dest.writeString(this.screenWidth);
        dest.writeString(this.screenHeight);
        dest.writeString(this.isTablet);
        dest.writeString(this.installId);
        dest.writeString(this.country);
        dest.writeString(this.language);
        dest.writeString(this.networkType);
        dest.writeString(this.androidId);
        dest.writeString(this.configId);
        dest.writeString(this.sessionIndex);
        dest.writeString(this.timeZoneId);
        dest.writeString(this.hashedDeviceId);
        dest.writeString(this.source);
        dest.writeString(this.gender);
        dest.writeString(this.decrementedYear);
        dest.writeString(this.notificationsCounter);
        dest.writeString(this.geoipCountry);
        dest.writeString(this.extraParam);
    }

    /**
     * LinkedHashMap keeps insertion order, so parameters come out in the order added. Screen
     * metrics and plid are read again from the context, not taken from the stored fields.
     */
    public LinkedHashMap<String, String> buildRequestParams(Context context) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("app_id", String.valueOf(91));
        params.put("app_version", appVersion);
        params.put("version_code", versionCode);
        params.put("device", deviceModel);
        params.put("os", "android");
        params.put("os_version", osVersion);
        params.put("os_version_code", osApiLevel);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        params.put("screen_density", String.valueOf(metrics.density));
        params.put("screen_w", String.valueOf(metrics.widthPixels));
        params.put("screen_h", String.valueOf(metrics.heightPixels));
        params.put("is_tablet", "0");
        params.put("plid", Utils.getInstallId(context));
        return addCommonParams(params, context);
    }

    /**
     * Adds to the given map and returns that same map.
     */
    public LinkedHashMap<String, String> addCommonParams(LinkedHashMap<String, String> params, Context context) {
        params.put("country", this.country);
        params.put("lang", this.language);
        params.put("network", this.networkType);
        params.put("android_id", this.androidId);
        params.put("config_id", this.configId);
        params.put("session_idx", this.sessionIndex);
        params.put("localtz", this.timeZoneId);
        params.put("aid", this.hashedDeviceId);
        params.put("src", this.source);
        params.put("param0", this.gender);
        params.put("param1", this.decrementedYear);
        params.put("param5", this.notificationsCounter);
        long firstEnterTime = context.getSharedPreferences(logTag, Context.MODE_PRIVATE).getLong("first_enter_time", -1L);
        // A stored -1 means there is no first-entry time and gives 0. Otherwise the value is
        // elapsed milliseconds; a first entry 1,000 ms ago gives "1000".
        long value = (firstEnterTime == -1) ? 0 : System.currentTimeMillis() - firstEnterTime;
        params.put("param6", Long.toString(value));
        if (!TextUtils.isEmpty(geoipCountry)) {
            params.put("geoip_country", geoipCountry);
        }
        return params;
    }

    /**
     * Parcel uses this creator to rebuild instances through the Parcel constructor.
     */
    public static final Parcelable.Creator<AnalyticsDeviceBasicInfo> CREATOR = new Parcelable.Creator() {
        @Override
        public Object createFromParcel(Parcel p1) {
            return new AnalyticsDeviceBasicInfo(p1);
        }

        @Override
        public Object[] newArray(int p1) {
            return new AnalyticsDeviceBasicInfo[p1];
        }
    };

    /**
     * Reads in the same order writeToParcel writes, and any field written as null comes back null.
     */
    public AnalyticsDeviceBasicInfo(Parcel parcel) {
        this.screenDensity = parcel.readString();
        this.screenWidth = parcel.readString();
        this.screenHeight = parcel.readString();
        this.isTablet = parcel.readString();
        this.installId = parcel.readString();
        this.country = parcel.readString();
        this.language= parcel.readString();
        this.networkType = parcel.readString();
        this.androidId = parcel.readString();
        this.configId = parcel.readString();
        this.sessionIndex = parcel.readString();
        this.timeZoneId = parcel.readString();
        this.hashedDeviceId = parcel.readString();
        this.source= parcel.readString();
        this.gender= parcel.readString();
        this.decrementedYear = parcel.readString();
        this.notificationsCounter = parcel.readString();
        this.geoipCountry = parcel.readString();
        this.extraParam = parcel.readString();
    }

}
