package com.sybelio.accessbrowser.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.sybelio.accessbrowser.utils.analytics.AnalyticsEvent;
import com.sybelio.accessbrowser.utils.analytics.AnalyticsUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.iid.zzu;

/**
 * Completion callback for an instance-id request. The token is saved and reported only when it
 * differs from the last stored one.
 */
public final class Utils$1 implements OnCompleteListener<InstanceIdResult> {
    public final Context context;

    public Utils$1(Context context) {
        this.context = context;
    }

    @Override
    public void onComplete(Task<InstanceIdResult> task) {
        // On failure the stored token is left untouched.
        if (!task.isSuccessful()) {
            Log.w("StickerUtils", "getInstanceId failed", task.getException());
            AnalyticsUtils.recordException(task.getException(), this.context);
            return;
        }
        String token = ((zzu) task.getResult()).a;
        // A first token also counts as a refresh, because nothing stored (null) differs from it.
        boolean isRefresh = !TextUtils.equals(token, Utils.getLastFcmToken(this.context));
        if (isRefresh) {
            Utils.saveLastFcmToken(this.context, token);
        }
        if (isRefresh) {
            AnalyticsEvent.trackTokenInfo(this.context, token, true, AnalyticsEvent.FcmTokenFrom.Flow);
        }
    }
}
