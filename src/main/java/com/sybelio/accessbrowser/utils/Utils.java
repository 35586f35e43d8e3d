/*
 * Collects app-level helpers on top of UtilsCommon: toasts, hiding the keyboard, showing dialogs,
 * copying to the clipboard, starting services, and reading device and install identifiers. The
 * last FCM token and a random install id live in one private preferences file named by
 * AnalyticsWrapper.TAG. The device id comes from an override value or from the system ANDROID_ID
 * setting, and getHashedDeviceId turns it into an MD5 hex string through computeMd5.
 * getAndUploadToken asks Firebase for the token and compares it with the stored one through
 * getLastFcmToken. When the token has changed, it saves the new one through saveLastFcmToken and
 * reports it through AnalyticsEvent.
 */
package com.sybelio.accessbrowser.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.sybelio.accessbrowser.R;
import com.sybelio.accessbrowser.fragments.EasterEggDialogFragment;
import com.sybelio.accessbrowser.utils.analytics.AnalyticsEvent;
import com.sybelio.accessbrowser.utils.analytics.AnalyticsUtils;
import com.sybelio.accessbrowser.utils.analytics.AnalyticsWrapper;
import com.sybelio.accessbrowser.utils.toast.ToastType;
import com.sybelio.accessbrowser.utils.toast.ToastUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

public class Utils extends UtilsCommon {

    /**
     * Builds the toast from the application context rather than the one passed in, then shows it
     * at once.
     */
    public static void showToast(Context context, String message, ToastType type) {
        Context appContext = context.getApplicationContext();
        ToastUtils.makeToast(appContext, message, type).show();
    }

    /**
     * Reads the same file and key that saveLastFcmToken writes, and returns null until a token has
     * been saved.
     */
    public static String getLastFcmToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(AnalyticsWrapper.TAG, Context.MODE_PRIVATE);
        return prefs.getString("prefs_last_fcm_token", null);
    }

    /**
     * Precedence: a non-empty aidOverride value is returned as is, without hashing. Otherwise the
     * id from getDeviceId is hashed into 32 lowercase hex characters. The result is "" when there
     * is no id, when the hash is empty, or when hashing throws; a throw is recorded first.
     */
    public static String getHashedDeviceId(Context context) {
        String deviceId = EasterEggDialogFragment.aidOverride.getValue(context);
        if (!TextUtils.isEmpty(deviceId)) {
            return deviceId;
        }
        deviceId = getDeviceId(context);
        if (!TextUtils.isEmpty(deviceId)) {
            try {
                String hash;
                if (TextUtils.isEmpty(deviceId)) {
                    hash = null;
                } else {
                    // getBytes() encodes with the platform default charset, so the hash is
                    // computed over those bytes.
                    ByteArrayInputStream stream = new ByteArrayInputStream(deviceId.getBytes());
                    try {
                        hash = computeMd5(stream);
                    } finally {
                        // closeQuietly records and swallows any close failure, so the close cannot
                        // replace the hash result or its exception.
                        UtilsCommon.closeQuietly(stream);
                    }
                }
                if (!TextUtils.isEmpty(hash)) {
                    return hash;
                }
            } catch (Throwable t) {
                AnalyticsUtils.recordException(t, context);
                t.printStackTrace();
            }
        }
        return "";
    }

    /**
     * On the first call, creates a random UUID and stores it. Later calls return the stored value
     * for as long as the app's preferences survive.
     */
    public static String getInstallId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(AnalyticsWrapper.TAG, Context.MODE_PRIVATE);
        String installId = prefs.getString("prefs_photolab_id", null);
        if (installId == null) {
            installId = UUID.randomUUID().toString();
            prefs.edit().putString("prefs_photolab_id", installId).apply();
        }
        return installId;
    }

    /**
     * A non-empty androidIdOverride value wins over the system ANDROID_ID. The system lookup
     * returns null when the setting is absent, so callers must allow null.
     */
    public static String getDeviceId(Context context) {
        String deviceId = EasterEggDialogFragment.androidIdOverride.getValue(context);
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return deviceId;
    }

    public static void hideKeyboard(Activity activity, EditText editText) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            // HIDE_NOT_ALWAYS keeps a keyboard that the user forced open.
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @SuppressLint("CommitPrefEdits")
    public static void saveLastFcmToken(Context context, String token) {
        SharedPreferences prefs = context.getSharedPreferences(AnalyticsWrapper.TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit().putString("prefs_last_fcm_token", token);
        boolean isMainThread;
        // Looper.isCurrentThread needs API 23, so older devices compare the thread objects
        // directly.
        if (UtilsCommon.isAtLeastMarshmallow()) {
            isMainThread = Looper.getMainLooper().isCurrentThread();
        } else {
            isMainThread = Thread.currentThread() == Looper.getMainLooper().getThread();
        }
        // On the main thread, apply() avoids blocking the UI with disk I/O. Off it, commit()
        // writes synchronously, so the token is on disk before the method returns.
        if (isMainThread) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    /**
     * Adds the fragment without a container view and commits asynchronously. Like any commit(), it
     * throws if the manager has already saved its state.
     */
    public static void showDialogFragment(FragmentManager fragmentManager, DialogFragment fragment, String tag) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(fragment, tag);
        fragmentTransaction.commit();
    }

    public static void copyToClipboard(Context context, String text) {
        // The text is parsed as a Uri and stored as a URI clip with an empty label. Because this
        // happens before the try, an error here reaches the caller.
        ClipData clip = ClipData.newUri(context.getContentResolver(), "", Uri.parse(text));
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // The tip toast appears only when the clipboard service exists. Failures while setting
            // the clip are printed, not rethrown.
            if (clipboard != null) {
                clipboard.setPrimaryClip(clip);
                ToastUtils.makeToast(context.getApplicationContext(), context.getString(R.string.message_copy_to_clipboard), ToastType.TIP).show();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false for a null intent or when startService throws, for example Android 8+ refusing
     * a background service start. Such a throw is recorded.
     */
    public static boolean startServiceSafely(Context context, Intent intent) {
        if (intent == null) {
            return false;
        }
        try {
            context.startService(intent);
            return true;
        } catch (Throwable t) {
            AnalyticsUtils.recordException(t, context);
            t.printStackTrace();
        }
        return false;
    }

    /**
     * Gives the package plus a class name shortened when it lies in that package, e.g.
     * "com.example/.MainActivity".
     */
    public static String getShortComponentName(Activity activity) {
        return activity.getComponentName().flattenToShortString();
    }

    @SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
    public static void saveFcmToken(Context context, String token, boolean isRefresh, AnalyticsEvent.FcmTokenFrom refreshFrom) {
        try {
            // Logs only whether a token exists, never its value.
            Log.i("StickerUtils", "FCM token: " + (token == null ? "null" : "<hidden>"));
            if (token == null) {
                return;
            }
            AnalyticsEvent.trackTokenInfo(context, token, isRefresh, refreshFrom);
            context.getSharedPreferences("token", Context.MODE_PRIVATE).edit().putLong("token", System.currentTimeMillis()).commit();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Asks Firebase for the instance id. Completion callback for an instance-id request: the token
     * is saved and reported only when it differs from the last stored one.
     */
    public static void getAndUploadToken(final Context appContext) {
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            // Keeps the context in a field so the asynchronous callback can use it after this
            // method returns.
            public final Context context = appContext;

            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                // On failure the stored token is left unchanged, and the exception is logged and
                // recorded.
                if (!task.isSuccessful()) {
                    Log.w("StickerUtils", "getInstanceId failed", task.getException());
                    AnalyticsUtils.recordException(task.getException(), this.context);
                    return;
                }
                String token = task.getResult().getToken();
                // True whenever the new token differs from the stored one, including the first run
                // when nothing is stored. For example, stored null and new "abc" gives true; the
                // same token again gives false, so nothing is saved or reported.
                boolean isRefresh = !TextUtils.equals(token, Utils.getLastFcmToken(this.context));
                if (isRefresh) {
                    Utils.saveLastFcmToken(this.context, token);
                }
                if (isRefresh) {
                    AnalyticsEvent.trackTokenInfo(this.context, token, true, AnalyticsEvent.FcmTokenFrom.Flow);
                }
            }
        });
    }

    public static String getHostFromUrl(String url) throws MalformedURLException {
        URL href = new URL(url);
        return href.getHost();
    }

    /**
     * A null stream yields null. Otherwise the stream is read in 8 KiB chunks until read returns 0
     * or -1, and the caller keeps ownership of the stream.
     */
    public static String computeMd5(InputStream is) throws IOException, NoSuchAlgorithmException {
        if (is == null) {
            return null;
        }
        MessageDigest digest = MessageDigest.getInstance("MD5");
        byte buffer[] = new byte[8 * 1024];
        int len;
        while ((len = is.read(buffer)) > 0) {
            digest.update(buffer, 0, len);
        }
        byte[] md5Bytes = digest.digest();
        // Signum 1 keeps the number non-negative. toString(16) drops leading zeros, so "%32s"
        // left-pads with spaces and replace turns them into zeros. For example, a digest starting
        // 0x0a gives 31 digits, padded to "0a...".
        BigInteger bi = new BigInteger(1, md5Bytes);
        return String.format(Locale.US, "%32s", bi.toString(16)).replace(' ', '0');
    }
}
