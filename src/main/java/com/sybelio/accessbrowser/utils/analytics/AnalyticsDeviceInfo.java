/*
 * Builds and caches a process-wide snapshot of device, locale, network and session attributes for
 * analytics, adding to the base snapshot the advertising id held in idfa. getInstance rebuilds the
 * shared instance whenever isUpToDate finds that a recorded attribute no longer matches its
 * current value. Each new snapshot copies its values into Crashlytics custom keys. addCommonParams
 * and the Parcelable methods carry idfa alongside the base fields. loadIdfa fetches the
 * advertising id on a background thread and writes it into the shared instance and the analytics
 * manager once it arrives.
 */
package com.sybelio.accessbrowser.utils.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.sybelio.accessbrowser.utils.Utils;
import com.sybelio.accessbrowser.utils.UtilsCommon;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.LinkedHashMap;

public class AnalyticsDeviceInfo extends AnalyticsDeviceBasicInfo {
    /**
     * Holds the advertising id from AdvertisingIdClient with spaces replaced by underscores; it
     * stays null until the background lookup started by the constructor stores its result.
     */
    public String idfa;
    /**
     * Nothing sets it, so a snapshot just built counts as up to date.
     */
    public String extraInfo;
    public static final String TAG = UtilsCommon.getLogTag(AnalyticsDeviceInfo.class);
    /**
     * Volatile so that the unlocked first check in getInstance sees a fully built object published
     * by another thread.
     */
    public static volatile AnalyticsDeviceInfo instance;

    public static AnalyticsDeviceInfo getInstance(final Context context) {
        // The outer test skips the lock while the snapshot is current. The inner test stops two
        // threads that both saw a stale snapshot from each building a new one.
        if (instance == null || !isUpToDate(instance, context)) {
            synchronized (AnalyticsDeviceInfo.class) {
                if (instance == null || !isUpToDate(instance, context)) {
                    instance = new AnalyticsDeviceInfo(context);
                }
            }
        }
        return instance;
    }


    public AnalyticsDeviceInfo(Context context) {
        super(context);

        // If the current shared instance already has an id, the new snapshot copies it, so a
        // rebuild keeps the previous id. Otherwise this starts the background fetch and idfa stays
        // null here.
        idfa = loadIdfa(context, true);

        // Any Throwable from Crashlytics or the instance-id lookup is printed and swallowed, so
        // the snapshot is still built.
        try {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.setCustomKey("token", FirebaseInstanceId.getInstance().getToken());
            crashlytics.setCustomKey("session_idx", sessionIndex);
            crashlytics.setCustomKey("plid", installId);
            crashlytics.setCustomKey("config_id", configId);
            crashlytics.setCustomKey("src", source);
            // This is whatever loadIdfa returned above, which is null while the background lookup
            // is pending.
            crashlytics.setCustomKey("idfa", idfa);
            crashlytics.setCustomKey("aid", hashedDeviceId);
            crashlytics.setCustomKey("android_id", androidId);
            crashlytics.setCustomKey("network", networkType);
            crashlytics.setCustomKey("lang", language);
            crashlytics.setCustomKey("country", country);
            crashlytics.setCustomKey("config_id", configId);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        boolean isEqual = false;

        if ((obj != null) && (AnalyticsDeviceInfo.class == obj.getClass())) {
            final AnalyticsDeviceInfo other = (AnalyticsDeviceInfo) obj;
            // The idfa values match when both are null or when they are equal; only then is the
            // base comparison consulted. The exact class check means an instance of a subclass is
            // never equal to this one.
            isEqual = !(((this.idfa != null) && (!this.idfa.equals(other.idfa))) || (this.idfa == null && other.idfa != null))
                    && (super.equals(obj));
        }

        return isEqual;
    }



    public static boolean isUpToDate(AnalyticsDeviceInfo deviceInfo, Context context) {
        boolean updated = false;

        // The network type is checked first, so the locale and preference reads are skipped when
        // it already differs.
        if (deviceInfo.networkType.equals(getNetworkType(context))) {
            Resources r = context.getResources();
            Configuration conf = r.getConfiguration();
            // The gender, decremented_year and notifications_counter values come from the
            // preferences file named by the base class logTag; a missing counter compares as "0".
            SharedPreferences prefs = context.getSharedPreferences(AnalyticsDeviceBasicInfo.logTag, Context.MODE_PRIVATE);
            Integer sessionIdx = AnalyticsEvent.getSessionIdxIfEnabled(context);

            // Any single mismatch leaves the result false. configId must be empty and extraInfo
            // must be null. sessionIndex is compared with "" when analytics is disabled, because
            // getSessionIdxIfEnabled then returns null. TextUtils.equals handles fields that may
            // be null, such as source, which getPushSrc returns as null when push_src was never
            // stored.
            if (deviceInfo.country.equals(conf.locale.getCountry().replace(' ', '_')) &&
                    deviceInfo.language.equals(conf.locale.getLanguage().replace(' ', '_')) &&
                    deviceInfo.androidId.equals(getDeviceIdPrefix(context)) &&
                    deviceInfo.configId.equals("") &&
                    deviceInfo.sessionIndex.equals(sessionIdx != null ? String.valueOf(sessionIdx) : "") &&
                    deviceInfo.timeZoneId.equals(getTimeZoneId()) &&
                    deviceInfo.hashedDeviceId.equals(Utils.getHashedDeviceId(context)) &&
                    TextUtils.equals(deviceInfo.source, AnalyticsEvent.getPushSrc(context)) &&
                    TextUtils.equals(deviceInfo.gender, prefs.getString("gender", "")) &&
                    TextUtils.equals(deviceInfo.decrementedYear, prefs.getString("decremented_year", "")) &&
                    TextUtils.equals(deviceInfo.notificationsCounter,
                            Integer.toString(prefs.getInt("notifications_counter", 0))) &&
                    TextUtils.equals(deviceInfo.extraInfo, null)) {
                updated = true;
            }
        }

        return updated;
    }


    // When runThreaded is set, the advertising id is fetched in the background and null is returned;
    // the fetched value is stored in the shared instance.
    public final String loadIdfa(final Context context, boolean runThreaded) {
        // An id already held by the shared instance is returned at once in either mode, without a
        // new lookup.
        if (instance != null && instance.idfa != null) return instance.idfa;

        if (runThreaded) {
            try {
                // The thread calls this method again in synchronous mode, because
                // getAdvertisingIdInfo blocks and must not run on the main thread.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        loadIdfa(context, false);
                    }
                });

                thread.start();
            } catch (Throwable e) {
                Log.i(TAG, "updateIdfa", e);
            }
        } else {
            // If the lookup throws, the result stays an empty string. If it succeeds with a null
            // or empty id, that value is kept unchanged.
            String result = "";
            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                if (adInfo != null) {
                    final String id = adInfo.getId();
                    result = id;
                    if (!TextUtils.isEmpty(id)) {
                        result = id.replace(' ', '_');
                    }
                }
            } catch (Throwable e) {
                Log.e(TAG, "updateIdfa thread", e);
            }

            // The lock and the null check stop a second lookup from overwriting an id that another
            // thread already stored. The analytics manager and the shared instance receive the
            // same value.
            synchronized (AnalyticsDeviceInfo.class) {
                if (instance == null || instance.idfa == null) {
                    AnalyticsWrapper.getAnalyticManager(context).setIdfa(result);

                    instance.idfa = result;
                }
            }
            return result;
        }

        // Threaded mode returns null straight away; callers get the id later through the shared
        // instance.
        return null;
    }

    private AnalyticsDeviceInfo(Parcel in) {
        super(in);
        // Read last, after the base fields, matching the order in which writeToParcel writes them.
        idfa = in.readString();
    }

    @Override
    public LinkedHashMap<String, String> addCommonParams(LinkedHashMap<String, String> map, Context context) {
        super.addCommonParams(map, context);

        // May put a null value while the advertising id lookup is still pending.
        map.put("idfa", idfa);

        return map;
    }

    /**
     * Lets Android recreate a snapshot from a Parcel through the private Parcel constructor.
     */
    public static final Parcelable.Creator<AnalyticsDeviceInfo> CREATOR = new Parcelable.Creator<AnalyticsDeviceInfo>() {
        @Override
        public AnalyticsDeviceInfo createFromParcel(Parcel in) {
            return new AnalyticsDeviceInfo(in);
        }

        @Override
        public AnalyticsDeviceInfo[] newArray(int size) {
            return new AnalyticsDeviceInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the base fields, so that the Parcel constructor finds it in the same
        // position.
        dest.writeString(idfa);
    }

}
