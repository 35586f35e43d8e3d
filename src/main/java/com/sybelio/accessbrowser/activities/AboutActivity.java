/*
 * About screen that shows the version name and version code taken from AnalyticsDeviceBasicInfo. A
 * long press on that text opens the hidden settings dialog, EasterEggDialogFragment, through the
 * support fragment manager under its TAG.
 */
package com.sybelio.accessbrowser.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.sybelio.accessbrowser.R;
import com.sybelio.accessbrowser.fragments.EasterEggDialogFragment;
import com.sybelio.accessbrowser.utils.Utils;
import com.sybelio.accessbrowser.utils.analytics.AnalyticsDeviceBasicInfo;

/**
 * Shows the app's name and version. A long press on the version opens the Easter egg settings.
 */
public class AboutActivity extends BaseActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, AboutActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        TextView versionView = findViewById(R.id.version);
        // The version string resource takes two arguments. With version 0.5.0 and code 14, the
        // tests expect the text "Version 0.5.0 (14)".
        versionView.setText(getString(R.string.version, AnalyticsDeviceBasicInfo.appVersion, AnalyticsDeviceBasicInfo.versionCode));
        versionView.setOnLongClickListener(v -> {
            // Returning false when the activity can no longer host a fragment leaves the long
            // press unconsumed. No transaction is then committed to a screen that is going away.
            if (isActivityUnusable()) return false;
            Utils.showDialogFragment(getSupportFragmentManager(), new EasterEggDialogFragment(), EasterEggDialogFragment.TAG);
            return true;
        });
    }
}
