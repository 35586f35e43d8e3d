/*
 * Runs the app's entry screen under Robolectric as a manual run that prints what it finds and
 * asserts nothing. It resolves which activity the intent reaches, builds it through setup() and
 * drains the main looper. Then it plays the engine's part by calling the WebViewClient itself, and
 * drains the looper again. Only after that does it read the views, any showing dialog and the
 * intercepted page, and draw the decor view into a bitmap. Native graphics mode is what lets that
 * draw yield real pixels for the PNG.
 */
package com.sybelio.accessbrowser;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.sybelio.accessbrowser.activities.AbsWebViewActivity;
import com.sybelio.accessbrowser.fragments.EasterEggDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way a phone does (see README): -Dproxy=host:port is stored in the proxy-host
 * setting first, -Dlink=uri starts it through a VIEW intent instead of the launcher's. As the WebView
 * engine would, it hands the loaded URL to the screen's WebViewClient, then prints what the screen
 * shows and writes a PNG of the window to -Dpng (target/start.png by default).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String proxy = System.getProperty("proxy", "");
        if (!proxy.isEmpty()) {
            // The proxy is stored before any screen is built, so code reading the setting during
            // startup sees it; an empty property leaves the setting untouched.
            EasterEggDialogFragment.proxyHostSetting.set(context, proxy);
        }
        String link = System.getProperty("link", "");
        // With -Dlink the VIEW intent is pinned to this package, so resolution cannot pick another
        // app.
        Intent intent = link.isEmpty()
                ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        // resolveActivity gives null when no activity of the package accepts the intent, for
        // example a link with a scheme no intent filter takes.
        if (info == null) {
            throw new IllegalArgumentException("No screen of the app opens " + link);
        }
        // The cast below assumes the resolved screen extends AbsWebViewActivity; any other screen
        // fails with ClassCastException.
        Class<? extends Activity> screen = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        AbsWebViewActivity activity = (AbsWebViewActivity) Robolectric.buildActivity(screen, intent).setup().get();
        // Runs work posted to the main thread during startup before the WebView is read.
        ShadowLooper.idleMainLooper();

        // Null if the screen never loaded a URL; then neither client callback is made.
        String url = shadowOf(activity.webView).getLastLoadedUrl();
        System.out.println("Loaded URL: " + url);
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // The engine asks the client for network loads only
        WebResourceResponse page = url != null && url.startsWith("http")
                ? client.shouldInterceptRequest(activity.webView, url) : null;
        // onPageFinished is sent for any loaded URL, including non-http ones the client was not
        // asked to intercept.
        if (url != null) {
            client.onPageFinished(activity.webView, url);
        }
        // Lets work posted from onPageFinished run, so the views printed below show its effect.
        ShadowLooper.idleMainLooper();

        System.out.println("Address bar: " + activity.urlEditText.getText());
        TextView banner = activity.findViewById(R.id.banner);
        // A banner that is gone or invisible prints as (hidden) instead of its leftover text.
        System.out.println("Banner: " + (banner.getVisibility() == View.VISIBLE ? banner.getText() : "(hidden)"));
        StringBuilder items = new StringBuilder();
        // Only visible items are listed, comma-separated: visible A and B with hidden C print 'A,
        // B'.
        for (int i = 0; i < activity.toolbar.getMenu().size(); i++) {
            MenuItem item = activity.toolbar.getMenu().getItem(i);
            if (item.isVisible()) {
                items.append(items.length() == 0 ? "" : ", ").append(item.getTitle());
            }
        }
        System.out.println("Menu: " + items);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, hence the isShowing check; a dialog without
        // android.R.id.message prints an empty text.
        if (dialog != null && dialog.isShowing()) {
            TextView message = dialog.findViewById(android.R.id.message);
            System.out.println("Dialog: " + (message == null ? "" : message.getText()));
        }
        if (page != null) {
            System.out.println("Page: " + page.getMimeType() + ", status " + page.getStatusCode()
                    + (page.getStatusCode() == 0 ? " (none given: the engine takes it as 200)" : " " + page.getReasonPhrase()));
            // The body is read as UTF-8, and at most its first ten lines are printed.
            BufferedReader reader = new BufferedReader(new InputStreamReader(page.getData(), "UTF-8"));
            String line;
            for (int i = 0; i < 10 && (line = reader.readLine()) != null; i++) {
                System.out.println("  | " + line);
            }
        }

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a zero width or height makes
        // createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative paths, the default included, resolve against the working directory; the
        // absolute form is printed so the file can be found.
        File png = new File(System.getProperty("png", "target/start.png")).getAbsoluteFile();
        try (OutputStream out = new FileOutputStream(png)) {
            // The quality argument has no effect on lossless PNG output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }
}
