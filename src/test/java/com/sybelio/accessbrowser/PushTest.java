/*
 * Delivers push messages and new tokens to MyFcmListenerService, run as a Robolectric service. The
 * tests check the posted notification, the analytics hits logged for each message, and the dialog
 * MainActivity shows after a visit link when notifications are blocked. Notification state is set
 * through the shadow NotificationManager before the screen starts, because the prompt is decided
 * during startup.
 */
package com.sybelio.accessbrowser;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.google.firebase.messaging.RemoteMessage;
import com.sybelio.accessbrowser.activities.MainActivity;
import com.sybelio.accessbrowser.services.MyFcmListenerService;
import com.sybelio.accessbrowser.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages, the FCM token and the prompt to allow notifications. */
public class PushTest extends AppTestBase {

    NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The message carries a title, a body, a URL-encoded action and a JSON p field. v1 and v2 from
     * p reappear in the pushext analytics hits.
     */
    static RemoteMessage message(String title, String body) {
        Bundle data = new Bundle();
        data.putString("title", title);
        data.putString("body", body);
        data.putString("action", "url=https%3A%2F%2Fsale.example%2F&name=Sale");
        data.putString("p", "{\"v1\":\"spring\",\"v2\":\"flow2\"}");
        return new RemoteMessage(data);
    }

    /**
     * Returns the parameters of the latest hit for the event. If the event never fired,
     * lastIndexOf gives -1 and get throws.
     */
    static Map<String, String> lastHit(String event) {
        return googleHits().get(googleEvents().lastIndexOf(event));
    }

    @Test
    public void pushPostsANotificationWhoseTapOpensItsPage() {
        // The message is handled directly, without any FCM delivery: it must post a notification
        // on the push channel whose tap opens the decoded sale URL.
        Robolectric.setupService(MyFcmListenerService.class).onMessageReceived(message("Sale", "50% off"));

        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("push", notification.getChannelId());
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("50% off", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("spring", lastHit("pushext_received").get("v1"));
        // valid is 1 for a message with a body. It is 0 in the next test, where the body is null.
        assertEquals("1", lastHit("pushext_received").get("valid"));
        assertEquals("flow2", lastHit("pushext_download_done").get("v2"));

        // The intent saved inside the PendingIntent is what a tap would start.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://sale.example/", lastLoadedUrl(launch(tap)));
    }

    @Test
    public void pushWithoutABodyIsCountedButNotShown() {
        Robolectric.setupService(MyFcmListenerService.class).onMessageReceived(message("Sale", null));

        // A null body posts no notification, yet pushext_received is still logged.
        assertEquals(0, shadowOf(notifications()).size());
        assertEquals("0", lastHit("pushext_received").get("valid"));
    }

    @Test
    public void newTokenIsSavedReportedAndUploadedAgainAtTheFirstScreenStart() {
        Robolectric.setupService(MyFcmListenerService.class).onNewToken("token-1");

        assertEquals("token-1", Utils.getLastFcmToken(app()));
        assertEquals("token-1", lastHit("token_info").get("token"));
        assertEquals("created", lastHit("token_info").get("isUpdated"));
        // With notifications on and no channel blocked, both flags read 1.
        assertEquals("{\"all\":1,\"push\":1}", lastHit("token_info").get("notificationStatus"));

        // Starting the screen sends the stored token again, with isUpdated set to updated.
        launch((String) null);
        assertEquals("updated", lastHit("token_info").get("isUpdated"));
        assertEquals("token-1", lastHit("token_info").get("token"));
    }

    /**
     * A visit link whose name, Shop, appears in the prompt text.
     */
    static final String VISIT = "accessbrowser://open?url=https://shop.example/&name=Shop";

    @Test
    public void promptAsksToAllowNotificationsAndOpensTheirSettings() {
        // Notifications are turned off before setup, so the prompt appears as the screen starts.
        shadowOf(notifications()).setNotificationsEnabled(false);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(VISIT))).setup();

        Dialog prompt = latestDialog();
        assertEquals("Shop would like to send you notifications. Please allow them.", messageOf(prompt));
        // Pausing and resuming must keep the shown dialog rather than open a second one.
        screen.pause().resume();
        assertSame(prompt, latestDialog());
        // The positive button opens the notification settings for this app's package.
        clickButton(prompt, DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app().getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // Returning from settings with notifications still off shows the second message instead.
        screen.pause().resume();
        assertEquals("Notifications are still off. Please turn them on in the settings.", messageOf(latestDialog()));
    }

    @Test
    public void promptShowsForABlockedPushChannelOnly() {
        // Only the push channel is blocked while app-wide notifications stay on, and that alone is
        // enough to show the prompt.
        notifications().createNotificationChannel(new NotificationChannel("push", "Push", NotificationManager.IMPORTANCE_NONE));
        launch(VISIT);
        assertTrue(latestDialog().isShowing());
    }

    @Test
    public void noPromptWhileNotificationsAreOnOrWithoutAVisit() {
        launch(VISIT);
        // Notifications are on, so a visit shows no dialog.
        assertNull(latestDialog());

        shadowOf(notifications()).setNotificationsEnabled(false);
        // Clearing firstrun removes the stored visit, so no prompt appears even with notifications
        // off.
        app().getSharedPreferences("firstrun", 0).edit().clear().commit();
        launch((String) null);
        assertNull(latestDialog());
    }
}
