/*
 * Hidden settings dialog whose values all live in the private "easter_egg" SharedPreferences file.
 * The static setting objects are the access path for the dialog and for any code holding a
 * Context; each wraps one key and opens the prefs on every get or set. onCreateDialog fills the
 * fields from the stored values, and onStart wires the OK button to save. save validates the host,
 * writes all four values, sets the "enabled" flag and closes the dialog.
 */
package com.sybelio.accessbrowser.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.sybelio.accessbrowser.R;
import com.sybelio.accessbrowser.utils.ProxySettings;
import com.sybelio.accessbrowser.utils.UtilsCommon;
import com.sybelio.accessbrowser.utils.analytics.AnalyticsEvent;

/**
 * Hidden settings, reached from the About screen: the proxy host and mode, and the ids that
 * replace the device's own in analytics.
 */
public class EasterEggDialogFragment extends BaseDialogFragment {
    public static final String TAG = UtilsCommon.getLogTag(EasterEggDialogFragment.class);

    /**
     * Reads as null until the first save; after a save with an empty field it holds the empty
     * string.
     */
    public static final StringSetting proxyHostSetting = new StringSetting("proxy_host");
    /**
     * 1 hands proxying to the WebView where it supports a proxy override; otherwise OkHttp carries it.
     */
    public static final IntSetting proxyModeSetting = new IntSetting("proxy_mode");
    /**
     * Both overrides store trimmed text. The tests show the app then reporting them as the hashed
     * device id and the device id.
     */
    public static final IdOverride aidOverride = new IdOverride("aid_override");
    public static final IdOverride androidIdOverride = new IdOverride("android_id_override");

    public EditText hostView;
    public CheckBox modeView;
    public EditText aidView;
    public EditText androidIdView;

    /**
     * Every setting and the enabled flag share this one file. Writes use apply(), so the in-memory
     * value changes at once and reaches disk in the background.
     */
    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("easter_egg", Context.MODE_PRIVATE);
    }

    public static class Companion {
        /**
         * True once the dialog's settings have been saved.
         */
        public static boolean isEnabled(Context context) {
            return prefs(context).getBoolean("enabled", false);
        }
    }

    /**
     * Typed wrapper for one String key; get returns null while the key has never been written.
     */
    public static class StringSetting {
        public final String key;

        public StringSetting(String key) {
            this.key = key;
        }

        public String get(Context context) {
            return prefs(context).getString(key, null);
        }

        public void set(Context context, String value) {
            prefs(context).edit().putString(key, value).apply();
        }
    }

    /**
     * Typed wrapper for one int key; get returns 0 while the key has never been written.
     */
    public static class IntSetting {
        public final String key;

        public IntSetting(String key) {
            this.key = key;
        }

        public int get(Context context) {
            return prefs(context).getInt(key, 0);
        }

        public void set(Context context, int value) {
            prefs(context).edit().putInt(key, value).apply();
        }
    }

    /**
     * An id that, when not empty, is used instead of the device's own.
     */
    public static class IdOverride extends StringSetting {

        public IdOverride(String key) {
            super(key);
        }

        public String getValue(Context context) {
            return get(context);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        AnalyticsEvent.trackEasterEggDialogShown(context);
        // Inflating with a null parent is enough here, because the AlertDialog supplies the
        // container through setView.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_easter_egg, null);
        hostView = view.findViewById(R.id.proxy_host);
        modeView = view.findViewById(R.id.proxy_mode);
        aidView = view.findViewById(R.id.aid_override);
        androidIdView = view.findViewById(R.id.android_id_override);
        hostView.setText(proxyHostSetting.get(context));
        // Only a stored 1 ticks the box. Any other number, including the unset 0, shows unchecked
        // and is saved back as 0.
        modeView.setChecked(proxyModeSetting.get(context) == 1);
        aidView.setText(aidOverride.getValue(context));
        androidIdView.setText(androidIdOverride.getValue(context));
        // The negative button's null listener just dismisses the dialog. The positive button is
        // given its real listener in onStart, since AlertDialog buttons exist only once the dialog
        // is shown.
        return new AlertDialog.Builder(context)
                .setView(view)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set here so that an invalid proxy host keeps the dialog open.
        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> save());
    }

    public void save() {
        Context context = requireContext();
        String host = hostView.getText().toString().trim();
        if (!host.isEmpty() && !ProxySettings.isValidProxy(host)) {
            hostView.setError(getString(R.string.message_invalid_proxy));
            return;
        }
        proxyHostSetting.set(context, host);
        // The checkbox maps back to the int mode: checked is 1, unchecked is 0.
        proxyModeSetting.set(context, modeView.isChecked() ? 1 : 0);
        aidOverride.set(context, aidView.getText().toString().trim());
        androidIdOverride.set(context, androidIdView.getText().toString().trim());
        // Set only after the four values are written, and set even when every field was left
        // empty.
        prefs(context).edit().putBoolean("enabled", true).apply();
        // Allowing state loss avoids the exception a plain dismiss would throw if the host
        // activity had already saved its state.
        dismissAllowingStateLoss();
    }
}
