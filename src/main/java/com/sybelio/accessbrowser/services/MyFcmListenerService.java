/*
 * Receives Firebase push messages and turns data payloads carrying both a title and a body into a
 * notification that opens the app's launch activity with push extras. Each message is tracked as
 * received, successful or not, before anything is shown; successful ones also send a
 * pushext_download_done event. showNotification is public and static, so it needs only a Context
 * and works with any intent and optional picture. New FCM tokens are stored through Utils.
 */
package com.sybelio.accessbrowser.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.sybelio.accessbrowser.R;
import com.sybelio.accessbrowser.utils.DeepLinkHelper;
import com.sybelio.accessbrowser.utils.NotificationUtils;
import com.sybelio.accessbrowser.utils.Utils;
import com.sybelio.accessbrowser.utils.UtilsCommon;
import com.sybelio.accessbrowser.utils.analytics.AnalyticsEvent;
import com.sybelio.accessbrowser.utils.analytics.AnalyticsWrapper;
import com.sybelio.analytics.vmanalytics.EventParams;
import com.sybelio.analytics.vmanalytics.VMAnalyticManager;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

public class MyFcmListenerService extends FirebaseMessagingService {
    public static final String logTag = UtilsCommon.getLogTag(MyFcmListenerService.class);

    /**
     * messageId serves as both the PendingIntent request code and the notification id, so posting
     * with an id already in use replaces the earlier notification.
     */
    public static void showNotification(Context context, int messageId, String title, String text, Bitmap bitmap, Intent intent) {
        // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TOP clears
        // activities above an existing instance of the target.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, messageId, intent, 0);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notificationBuilder;
        // The "push" channel is used only when createChannelIfNeeded reports true; with no
        // manager, or on false, the builder gets a null channel id.
        boolean createdChannel = notificationManager == null ? false : NotificationUtils.createChannelIfNeeded(context, notificationManager, "push", R.string.push_notification_channel);
        if (createdChannel) {
            notificationBuilder = new NotificationCompat.Builder(context, "push");
        } else {
            notificationBuilder = new NotificationCompat.Builder(context, null);
        }
        notificationBuilder.setSmallIcon(R.drawable.ic_notification);
        Resources res = context.getResources();
        // getColor with a theme argument exists from API 23; older versions use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            notificationBuilder.setColor(res.getColor(R.color.colorAccentSecondary, null));
        } else {
            notificationBuilder.setColor(res.getColor(R.color.colorAccentSecondary));
        }
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(text);
        notificationBuilder.setOnlyAlertOnce(true);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSound(defaultSoundUri);
        notificationBuilder.setContentIntent(pendingIntent);
        // With a picture, it becomes both the large icon and the expanded picture, the large icon
        // is hidden when expanded, and the text is the summary; without one, the expanded view
        // shows the full text.
        if (bitmap != null) {
            notificationBuilder.setLargeIcon(bitmap);
            NotificationCompat.BigPictureStyle bigStyle = new NotificationCompat.BigPictureStyle();
            bigStyle.bigPicture(bitmap);
            bigStyle.bigLargeIcon(null);
            bigStyle.setSummaryText(text);
            notificationBuilder.setStyle(bigStyle);
        } else {
            NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
            bigStyle.bigText(text);
            notificationBuilder.setStyle(bigStyle);
        }
        Notification notification = notificationBuilder.build();

        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        notificationManagerCompat.notify(messageId, notification);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // A null data map stops here with nothing tracked.
        if (data == null) {
            return;
        }
        try {
            String action = data.get("action");
            String title = data.get("title");
            String body = data.get("body");
            String campaign = null, flow = null;
            try {
                // The p field is optional JSON: if it is missing or malformed, campaign and flow
                // stay null; if it is present, a missing v1 or v2 becomes an empty string through
                // optString.
                JSONObject p = new JSONObject(data.get("p"));
                campaign = p.optString("v1");
                flow = p.optString("v2");
            } catch (Throwable ignore) {}
            // Example: title "Hi" with an empty body counts as a failure, so it is tracked with
            // success false and no notification is shown.
            boolean success = !TextUtils.isEmpty(title) && !TextUtils.isEmpty(body);
            AnalyticsEvent.trackPushExtReceived(this, success, campaign, flow, action);
            if (!success) return;
            // True while the analytics session has not timed out; passed into the push bundle.
            boolean isNewSession = !AnalyticsWrapper.getInstance(this).isSessionTimedOut();
            // Without a launch intent for this package, nothing is shown.
            Intent baseIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (baseIntent == null) return;
            baseIntent.putExtras(DeepLinkHelper.createPushBundle(action, campaign, flow, isNewSession, false));
            VMAnalyticManager analyticManager = AnalyticsWrapper.getAnalyticManager(this);
            EventParams.Builder params = EventParams.builder();
            params.putBoolean("downloaded", false);
            params.putString("v1", campaign);
            params.putString("v2", flow);
            params.putString("action", action);
            // Sent before showNotification, so the event is recorded even if posting fails; any
            // failure reaches the outer catch and is only logged.
            analyticManager.sendEvent("pushext_download_done", params.build(), false, true);
            // A fixed id, so each new push replaces the previous one instead of stacking; no
            // picture is passed.
            showNotification(this, 1564565234, title, body, null, baseIntent);
        } catch (Throwable e) {
            Log.e(logTag, "onMessageReceived", e);
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Each new token is saved twice: through saveFcmToken with the Flow source, and as the
        // last token.
        Utils.saveFcmToken(this, token, true, AnalyticsEvent.FcmTokenFrom.Flow);
        Utils.saveLastFcmToken(this, token);
    }
}
