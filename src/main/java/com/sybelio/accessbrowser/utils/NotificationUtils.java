/*
 * Manages Android 8+ notification channels and takes a snapshot of whether notifications are
 * enabled. createChannelIfNeeded makes a channel once and reports whether channels exist on this
 * OS level. NotificationStatus uses it to make sure the "push" channel exists before reading that
 * channel's importance, so building a status object can create the channel as a side effect.
 */
package com.sybelio.accessbrowser.utils;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

import com.sybelio.accessbrowser.R;
import com.sybelio.accessbrowser.utils.analytics.AnalyticsUtils;
import com.google.gson.annotations.SerializedName;

public class NotificationUtils {

    /**
     * Returns true on Oreo and later, whether the channel already existed or was just made, and
     * false on older versions, where channels do not exist. channelName is a string resource id.
     */
    public static boolean createChannelIfNeeded(Context context, NotificationManager notificationManager, String channelID, int channelName) {

        if (UtilsCommon.isAtLeastOreo()) {

            NotificationChannel mChannel = notificationManager.getNotificationChannel(channelID);

            if (mChannel != null) {

                return true;
            }

            // Only the "push" channel gets default importance. Every other id is created with low
            // importance and with sound and vibration turned off.
            boolean isPushChannel = "push".equals(channelID);
            mChannel = new NotificationChannel(channelID, context.getString(channelName),
                    isPushChannel ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_LOW);

            if (!isPushChannel) {
                try {
                    mChannel.setSound(null, null);
                    mChannel.enableVibration(false);
                } catch (Throwable t) {
                    t.printStackTrace();
                    AnalyticsUtils.recordException(t, context);
                }
            }

            notificationManager.createNotificationChannel(mChannel);
            return true;
        }

        return false;
    }

    /**
     * The fields are Boolean so that an unknown value can stay null. Gson serializes them under
     * the keys "all" and "push".
     */
    public static class NotificationStatus {
        @SerializedName("all")
        public final Boolean allEnabled;
        @SerializedName("push")
        public final Boolean pushEnabled;

        @SuppressLint("NewApi")
        public NotificationStatus(Context context) {

            UtilsCommon.checkThread();
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            this.allEnabled = notificationManager.areNotificationsEnabled();

            Boolean pushEnabled = null;

            if (UtilsCommon.isAtLeastOreo()) {

                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                if (manager != null) {

                    try {

                        if (createChannelIfNeeded(context, manager, "push", R.string.push_notification_channel)) {

                            NotificationChannel channel = manager.getNotificationChannel("push");
                            // pushEnabled stays null below Oreo, when no manager is available,
                            // when anything throws, or when the channel is missing. Otherwise it
                            // is false only when the user has set the channel to IMPORTANCE_NONE.
                            pushEnabled = channel != null ? channel.getImportance() != NotificationManager.IMPORTANCE_NONE : null;
                        }
                    } catch (Throwable t) {

                        t.printStackTrace();
                        AnalyticsUtils.recordException(t, context);
                    }
                }
            }

            this.pushEnabled = pushEnabled;
        }
    }
}
