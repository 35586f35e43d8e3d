/*
 * Common base for the app's activities that sends back and up presses through one path:
 * handleBackPressed records an analytics event, lets an optional OnBackPressedListener consume the
 * press, and otherwise falls back to the platform's back handling, swallowing only the known
 * state-loss exception. It also keeps lastBackPressTime, which callers check to ignore repeats
 * within five seconds and which onResume clears.
 */
package com.sybelio.accessbrowser.activities;

import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.sybelio.accessbrowser.utils.UtilsCommon;
import com.sybelio.accessbrowser.utils.analytics.AnalyticsEvent;

public abstract class BaseActivity extends AppCompatActivity {
    public static final String TAG = UtilsCommon.getLogTag(BaseActivity.class);

    /**
     * Elapsed-realtime milliseconds of the last recorded press; 0 means none since the last
     * resume.
     */
    public long lastBackPressTime;

    /**
     * Rapid back press interval
     */
    private static final int RAPID_BACK_PRESS_INTERVAL = 5000;

    public interface OnBackPressedListener {
        /**
         * Returning true consumes the press; false lets the default back handling run.
         */
        boolean handleBackPress(boolean upButtonPressed);
    }

    public OnBackPressedListener backPressedListener;

    /**
     * Sets {@link OnBackPressedListener}
     */
    public void setOnBackPressedListener(OnBackPressedListener listener) {
        backPressedListener = listener;
    }

    public void handleBackPressed(boolean upButtonPressed) {
        // Presses reaching a finishing or destroyed activity are dropped without tracking.
        if (isActivityUnusable()) return;
        // track back X button
        trackBackPress(upButtonPressed);
        // invoke casted interface
        if (backPressedListener != null &&
                backPressedListener.handleBackPress(upButtonPressed)) {
            return;
        }

        superOnBackPressed();
    }

    public void trackBackPress(boolean upButtonPressed) {
        AnalyticsEvent.trackBackButton(this, upButtonPressed);
    }

    @Deprecated
    @Override
    public void onBackPressed() {
        handleBackPressed(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The class loader is attached to the intent and saved state before super.onCreate reads
        // that state.
        UtilsCommon.attachClassLoader(this,
                getIntent(),
                savedInstanceState);
        super.onCreate(savedInstanceState);

    }

    /**
     * Reports the result of push notification permission requests.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int i = 0; i < (permissions.length); i++) {
            if ("com.google.android.c2dm.permission.RECEIVE".equals(permissions[i]) ||
                    "com.google.android.c2dm.permission.SEND".equals(permissions[i])) {
                // Tracks only when a grant result exists at the same index, so a shorter result
                // array does not throw.
                if (grantResults.length > i) {
                    AnalyticsEvent.trackNotificationRequest(this, grantResults[i]);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        clearBackPress();
    }

    public boolean isActivityUnusable() {
        return UtilsCommon.isActivityGone(this);
    }

    public boolean wasBackPressedRecently() {
        return (SystemClock.elapsedRealtime() - lastBackPressTime) < RAPID_BACK_PRESS_INTERVAL;
    }

    public void recordBackPress() {
        lastBackPressTime = SystemClock.elapsedRealtime();
    }

    public void clearBackPress() {
        lastBackPressTime = 0L;
    }

    /**
     * Swallows only the IllegalStateException with this exact message, raised when back is handled
     * after state was saved; any other exception is rethrown.
     */
    public final void superOnBackPressed() {
        try {
            super.onBackPressed();
        } catch (IllegalStateException e) {
            if (!"Can not perform this action after onSaveInstanceState"
                    .equals(e.getMessage())) {
                throw e;
            }

            Log.e(TAG, "Ignore exception", e);
        }
    }
}
