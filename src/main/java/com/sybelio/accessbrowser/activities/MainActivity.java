/*
 * Entry activity built on the shared web view screen. On creation it forwards any Firebase dynamic
 * link to the push-handling intent and closes itself. On each resume it may ask the user to turn
 * notifications on. The prompt appears only when app notifications or the "push" channel are off,
 * a visit name exists, the saved visit URL matches the home URL, and the session index still
 * equals AnalyticsEvent.DEFAULT_SESSION_IDX. The static openedNotificationSettings flag, set when
 * the user taps the button, switches later prompts to the settings wording.
 */
package com.sybelio.accessbrowser.activities;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;

import com.appsflyer.AppsFlyerLib;
import com.sybelio.accessbrowser.R;
import com.sybelio.accessbrowser.utils.DeepLinkHelper;
import com.sybelio.accessbrowser.utils.NotificationUtils;
import com.sybelio.accessbrowser.utils.UtilsCommon;
import com.sybelio.accessbrowser.utils.analytics.AnalyticsEvent;
import com.sybelio.accessbrowser.utils.analytics.AnalyticsUtils;
import com.sybelio.accessbrowser.utils.analytics.AnalyticsWrapper;
import com.sybelio.analytics.vmanalytics.EventParams;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;

public class MainActivity extends AbsWebViewActivity {
	/**
	 * Static, so it lasts for the process rather than one activity instance; once true, the prompt
	 * uses the second message and the go-to-settings button.
	 */
	public static boolean openedNotificationSettings;
	/**
	 * Kept so a later resume can tell whether the previous prompt is still on screen.
	 */
	private AlertDialog notificationPrompt;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppsFlyerLib.getInstance().sendDeepLinkData(this);
		try {
			// The listener is bound to this activity, so it is dropped if the activity stops
			// before the lookup completes; a synchronous failure here is recorded rather than
			// crashing onCreate.
			FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent()).addOnSuccessListener(this, data -> {
				Uri deepLink = null;
				if (data != null) {
					deepLink = data.getLink();
				}
				// Missing link data leaves deepLink null, and then nothing happens.
				if (!UtilsCommon.isUriEmpty(deepLink)) {
					Context context = MainActivity.this;
					// Builds the same intent used for push taps, passing true for the flag when
					// the analytics session has not timed out.
					Intent intent = DeepLinkHelper.createPushIntent(context, null, null, null, !AnalyticsWrapper.getInstance(context).isSessionTimedOut(), false);
					intent.setData(deepLink);
					// This activity is finished and the deep-link target is started in its place.
					finish();
					startActivity(intent);
				}
			});
		} catch (Throwable e) {
			AnalyticsUtils.recordException(e, MainActivity.this);
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		boolean appNotificationsDisabled = !NotificationManagerCompat.from(this).areNotificationsEnabled();
		// null when the push channel state is unknown (pre-Oreo, no manager or channel, or an error)
		Boolean appChannelDisabled = null;
		if (UtilsCommon.isAtLeastOreo()) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager != null) {
				try {
					NotificationChannel channel;
					// The channel is read only when createChannelIfNeeded reports true; a false
					// result leaves the state unknown.
					if (NotificationUtils.createChannelIfNeeded(this, notificationManager, "push", R.string.push_notification_channel)
							&& (channel = notificationManager.getNotificationChannel("push")) != null) {
						appChannelDisabled = channel.getImportance() == NotificationManager.IMPORTANCE_NONE;
					}
				} catch (Throwable e) {
					e.printStackTrace();
					AnalyticsUtils.recordException(e, this);
				}
			}
		}
		// Goes on only when something is off: notifications disabled for the app, or the channel
		// known to be at IMPORTANCE_NONE. An unknown channel state (null) counts as enabled.
		if (!appNotificationsDisabled && !Boolean.TRUE.equals(appChannelDisabled)) {
			return;
		}
		String appName = DeepLinkHelper.getVisitName(this);
		if (TextUtils.isEmpty(appName)) {
			return;
		}
		String savedVisitUrl = getSharedPreferences("firstrun", MODE_PRIVATE).getString("VISITURL", null);
		// Example: a saved VISITURL equal to getHomeUrl() passes; if none was saved or it differs,
		// no prompt is shown.
		if (TextUtils.isEmpty(savedVisitUrl) || !savedVisitUrl.equals(getHomeUrl())) {
			return;
		}
		if (AnalyticsEvent.getSessionIdx(this) != AnalyticsEvent.DEFAULT_SESSION_IDX.intValue()) {
			return;
		}
		// A prompt still showing from an earlier resume is not shown again.
		if (notificationPrompt != null && notificationPrompt.isShowing()) {
			return;
		}

		// The first prompt asks by app name with an OK button; once the user has already been sent
		// to settings, the second text and a go-to-settings button are used.
		boolean showAlerts = !openedNotificationSettings;

		// The shown event is sent once for each prompt actually displayed, before the dialog is
		// built.
		AnalyticsWrapper.getAnalyticManager(this).sendEvent("notification_banner_shown", EventParams.builder().build(), false, false);

		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_Dialog);
		String message = showAlerts ? getString(R.string.allow_push_notification_text, appName) : getString(R.string.allow_push_notification_text_2);
		builder.setMessage(message);
		builder.setPositiveButton(showAlerts ? R.string.ok : R.string.go_to_settings, (dialog, which) -> {
			// The click may arrive after the activity has become unusable; then nothing is
			// recorded or launched.
			if (isActivityUnusable()) {
				return;
			}
			openedNotificationSettings = true;
			AnalyticsEvent.trackNotificationBannerOkTapped(this);
			try {
				Intent intent = new Intent();
				String packageName = getPackageName();
				// On API 26+ the package goes in EXTRA_APP_PACKAGE; otherwise the app_package and
				// app_uid extras are added.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
					intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
				} else {
					intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
					intent.putExtra("app_package", packageName);
					intent.putExtra("app_uid", getApplicationInfo().uid);
				}

				// Failure to start the settings screen is recorded, not thrown.
				startActivity(intent);
			} catch (Throwable e) {
				e.printStackTrace();
				AnalyticsUtils.recordException(e, this);
			}
		});
		// Back and outside taps do not dismiss it, so the positive button is the only way out.
		builder.setCancelable(false);

		notificationPrompt = builder.create();
		notificationPrompt.show();
	}

	@Override
	public String getHomeUrl() {
		// The deep link resolved from the launch intent; an empty result falls back to
		// about:blank.
		String url = DeepLinkHelper.resolveDeepLink(this, getIntent());
		return TextUtils.isEmpty(url) ? "about:blank" : url;
	}
}
