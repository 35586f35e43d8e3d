/*
 * Short-lived service that reacts when the app's task is removed: it drains the analytics
 * provider's pending events and either sends them or hands them back to be saved. launchService
 * starts it, and onTaskRemoved does the work and ends with stopSelf whatever happens.
 * sendPendingEvents is static and public, so it needs only a Context and an event list.
 */
package com.sybelio.accessbrowser.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.sybelio.accessbrowser.utils.Utils;
import com.sybelio.accessbrowser.utils.UtilsCommon;
import com.sybelio.accessbrowser.utils.analytics.AnalyticsUtils;
import com.sybelio.accessbrowser.utils.analytics.AnalyticsWrapper;
import com.sybelio.analytics.vmanalytics.IVMAnalyticProvider;
import com.sybelio.analytics.vmanalytics.VMVicmanAnalyticProvider;

import java.util.ArrayList;

public class OnTerminateAppService extends BaseService {

	public static final String logTag = UtilsCommon.getLogTag(OnTerminateAppService.class);


	public static void launchService(Context context) {
		Intent intent = new Intent(context, OnTerminateAppService.class);
		Utils.startServiceSafely(context, intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// START_NOT_STICKY keeps the system from restarting the service after it is killed; the
		// super call still sets the intent's class loader.
		return Service.START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		try {
			final ArrayList<IVMAnalyticProvider.EventWithNum> events =
					AnalyticsWrapper.getInstance(this).vicmanProvider.stopAndCollectEvents();
			int size = events.size();
			// Events are re-sent here only when some exist, on API 26+, and after the session has
			// timed out; otherwise they go back to the provider and are saved.
			if (size > 0 && UtilsCommon.isAtLeastOreo() && AnalyticsWrapper.getInstance(this).isSessionTimedOut()) {
				// startService is not allowed on API 26+, so send the events from a thread with a timeout
				final long maxWaitToStop = 4000L;

				Thread thread = null;
				try {
					thread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								sendPendingEvents(OnTerminateAppService.this, events);
							} catch (Throwable e) {
								e.printStackTrace();
								AnalyticsUtils.recordException(e, OnTerminateAppService.this);
							}
						}
					});
					thread.start();
					// Waits at most 4000 ms; if sending has not finished by then, the finally
					// block interrupts the thread and the service stops anyway.
					thread.join(maxWaitToStop);
				} finally {
					try {
						if (thread != null && thread.isAlive()) {
							thread.interrupt();
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			} else if (size > 0) {
				// Puts the events back into the provider and calls saveImportantEvents, so they
				// can be sent on a later run.
				VMVicmanAnalyticProvider provider = AnalyticsWrapper.getInstance(this).vicmanProvider;
				for (IVMAnalyticProvider.EventWithNum event : events) {
					provider.addEventWithNum(event);
				}
				provider.saveImportantEvents();
			}
		} catch (Throwable e) {
			e.printStackTrace();
			AnalyticsUtils.recordException(e, this);
		} finally {
			stopSelf();
		}
	}

	public static void sendPendingEvents(Context ctx,
	                               ArrayList<IVMAnalyticProvider.EventWithNum> events) {
		// Example: a null or empty list returns at once; otherwise the events are re-added, then
		// sent when a network is connected and saved when not.
		if (UtilsCommon.isCollectionEmpty(events)) {
			return;
		}
		VMVicmanAnalyticProvider provider = AnalyticsWrapper.getInstance(ctx).vicmanProvider;
		for (IVMAnalyticProvider.EventWithNum event : events) {
			provider.addEventWithNum(event);
		}
		if (UtilsCommon.isNetworkConnected(ctx)) {
			provider.sendEvents(false, true);
		} else {
			provider.saveImportantEvents();
		}
	}
}
