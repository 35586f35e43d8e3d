/*
 * Robolectric tests for the About screen and its hidden settings. The first opens About from the
 * main menu and checks the version text. The second drives the settings dialog end to end. It
 * checks that an invalid host keeps the dialog open and stores nothing. It then checks that a
 * valid save is seen by the proxy lookup, the OkHttp proxy client and the device ids the app
 * reports.
 */
package com.sybelio.accessbrowser;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.sybelio.accessbrowser.activities.AboutActivity;
import com.sybelio.accessbrowser.activities.MainActivity;
import com.sybelio.accessbrowser.fragments.EasterEggDialogFragment;
import com.sybelio.accessbrowser.utils.OkHttpUtils;
import com.sybelio.accessbrowser.utils.ProxySettings;
import com.sybelio.accessbrowser.utils.Utils;
import com.sybelio.accessbrowser.utils.analytics.AnalyticsDeviceBasicInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.InetSocketAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AboutEasterEggTest extends AppTestBase {

    @Test
    public void menuOpensTheAboutScreenWithNameAndVersion() {
        // The cast selects the String overload of launch; null means a launcher start with no
        // link.
        MainActivity main = launch((String) null);
        main.toolbar.getMenu().performIdentifierAction(R.id.about, 0);
        // The menu item only starts an intent, and Robolectric does not start activities itself.
        // The test therefore builds About from that intent.
        Intent intent = shadowOf(main).getNextStartedActivity();

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        assertEquals("Version 0.5.0 (14)", ((TextView) about.findViewById(R.id.version)).getText().toString());
    }

    @Test
    public void easterEggStoresTheProxyAndIdOverridesThatTheAppThenUses() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The dialog appears through a fragment transaction; latestDialog idles the main looper so
        // that transaction has run.
        about.findViewById(R.id.version).performLongClick();
        Dialog dialog = latestDialog();
        assertTrue(googleEvents().contains("easter_egg_dialog_shown"));
        assertTrue(((EasterEggDialogFragment) about.getSupportFragmentManager()
                .findFragmentByTag(EasterEggDialogFragment.TAG)).isFragmentAlive());

        EditText host = dialog.findViewById(R.id.proxy_host);
        // A host with no port fails isValidProxy, so save must return before writing anything.
        host.setText("proxy-without-port");
        clickButton(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Invalid proxy host", host.getError().toString());
        assertTrue(dialog.isShowing());
        // Still null rather than "", which proves the refused save wrote nothing.
        assertNull(EasterEggDialogFragment.proxyHostSetting.get(about));

        // A host with a port, plus the checked box, mode 1, and both id overrides.
        host.setText("127.0.0.1:8888");
        ((CheckBox) dialog.findViewById(R.id.proxy_mode)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.aid_override)).setText("aid-1");
        ((EditText) dialog.findViewById(R.id.android_id_override)).setText("ABCDEF123");
        clickButton(dialog, DialogInterface.BUTTON_POSITIVE);

        // A valid save dismisses the dialog and sets the enabled flag.
        assertFalse(dialog.isShowing());
        assertTrue(EasterEggDialogFragment.Companion.isEnabled(about));
        assertEquals("127.0.0.1:8888", ProxySettings.getProxyHost(about));
        assertEquals(1, EasterEggDialogFragment.proxyModeSetting.get(about));
        // The OkHttp proxy client is built from the saved host, so its proxy address reads back as
        // the same host and port.
        InetSocketAddress proxy = (InetSocketAddress) OkHttpUtils.getProxyClient(about, "agent").proxy().address();
        assertEquals("127.0.0.1:8888", proxy.getHostString() + ":" + proxy.getPort());
        // Both device ids now come from the overrides rather than the device.
        assertEquals("aid-1", Utils.getHashedDeviceId(about));
        assertEquals("ABCDEF123", Utils.getDeviceId(about));
        // The id prefix follows the overridden android id: "ABCDEF123" gives "abcde".
        assertEquals("abcde", AnalyticsDeviceBasicInfo.getDeviceIdPrefix(about));
    }
}
