/*
 * Robolectric tests of the main browser screen. Each starts MainActivity through
 * AppTestBase.launch and then drives the WebView's clients by hand. ShadowWebView loads nothing,
 * so pages are simulated by pushing history entries and calling onPageFinished, onProgressChanged
 * or shouldOverrideUrlLoading directly. Results are read back from the last loaded URL, started
 * intents, the clipboard, toasts, dialogs and Google Analytics events. Two shadows change the
 * platform for a single test each: one supplies FileChooserParams.parseResult, and the other makes
 * WebView creation fail.
 */
package com.sybelio.accessbrowser;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.util.AndroidRuntimeException;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.sybelio.accessbrowser.activities.MainActivity;
import com.sybelio.accessbrowser.utils.Utils;
import com.sybelio.accessbrowser.utils.toast.ToastType;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BrowserScreenTest extends AppTestBase {

    /**
     * Mimics the keyboard's search key. The editor action starts the load, and idle runs what that
     * action posts.
     */
    static void type(MainActivity activity, String text) {
        activity.urlEditText.setText(text);
        activity.urlEditText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    static Intent nextStarted(Activity activity) {
        // Pops the next started intent, or null if none is left. Each call consumes one, so tests
        // read intents in the order they were started.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Taps a toolbar menu item by id, as a user would, then runs whatever the item posted.
     */
    static void menu(MainActivity activity, int itemId) {
        activity.toolbar.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    @Test
    public void launcherStartLoadsTheBlankHomePageOnceTheProxyIsReady() {
        MainActivity activity = launch((String) null);

        // Readiness is TRUE by the time the blank page loads, and the address bar stays empty for
        // about:blank.
        assertEquals(Boolean.TRUE, App.fromContext(activity).getReadyLiveData().getValue());
        assertEquals("about:blank", lastLoadedUrl(activity));
        assertEquals("", activity.urlEditText.getText().toString());
    }

    @Test
    public void addressBarLoadsAddressesAndSearchesText() {
        MainActivity activity = launch((String) null);

        type(activity, "example.org/page");
        assertEquals("https://example.org/page", lastLoadedUrl(activity));
        assertEquals("https://example.org/page", activity.urlEditText.getText().toString());

        // Text with a space becomes a Google search, with the space encoded as +.
        type(activity, "hello world");
        assertEquals("https://www.google.com/search?q=hello+world", lastLoadedUrl(activity));

        // Blank input is ignored, so the search remains the last loaded URL.
        type(activity, "   ");
        assertEquals("https://www.google.com/search?q=hello+world", lastLoadedUrl(activity));
    }

    @Test
    public void backAndForwardItemsFollowTheHistoryAfterEachPage() {
        MainActivity activity = launch("accessbrowser://open?url=https://example.org/");
        ShadowWebView web = shadowOf(activity.webView);
        WebViewClient client = web.getWebViewClient();

        // The shadow keeps no real history, so each page is pushed by hand. onPageFinished then
        // refreshes the back and forward items.
        web.pushEntryToHistory("https://example.org/");
        client.onPageFinished(activity.webView, "https://example.org/");
        // With a single history entry, neither item shows.
        assertFalse(activity.backMenuItem.isVisible());
        assertFalse(activity.forwardMenuItem.isVisible());

        web.pushEntryToHistory("https://example.org/next");
        client.onPageFinished(activity.webView, "https://example.org/next");
        assertTrue(activity.backMenuItem.isVisible());
        assertFalse(activity.forwardMenuItem.isVisible());

        // After goBack the test reports the first page as finished, so back hides and forward
        // shows.
        menu(activity, R.id.back);
        assertEquals(1, web.getGoBackInvocations());
        client.onPageFinished(activity.webView, "https://example.org/");
        assertFalse(activity.backMenuItem.isVisible());
        assertTrue(activity.forwardMenuItem.isVisible());

        menu(activity, R.id.forward);
        assertEquals(1, web.getGoForwardInvocations());
    }

    @Test
    public void menuItemsRefreshCopyOpenAndShare() {
        MainActivity activity = launch("accessbrowser://open?url=https://example.org/");

        menu(activity, R.id.refresh);
        // Refresh calls reload on the WebView exactly once.
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());

        // The link is copied as a URI clip rather than plain text, and a toast confirms the copy.
        menu(activity, R.id.copy_link);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(Uri.parse("https://example.org/"), clipboard.getPrimaryClip().getItemAt(0).getUri());
        assertEquals("Copied to clipboard", toastText());

        menu(activity, R.id.other_browser);
        // Other browser sends a plain ACTION_VIEW of the current page.
        Intent view = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.org/"), view.getData());

        menu(activity, R.id.share);
        // The started intent carries the ACTION_SEND intent in EXTRA_INTENT, as a chooser does,
        // with the page URL as its text.
        Intent send = nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://example.org/", send.getStringExtra(Intent.EXTRA_TEXT));

        // a restored screen has loaded no page yet
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(new Bundle()).get();
        // With no page loaded, copy and open-elsewhere do nothing: they start no intent and throw
        // nothing.
        menu(restored, R.id.copy_link);
        menu(restored, R.id.other_browser);
        assertNull(nextStarted(restored));
    }

    @Test
    public void backKeyWalksHistoryThenClosesTheScreen() {
        MainActivity activity = launch("accessbrowser://open?url=https://example.org/");
        ShadowWebView web = shadowOf(activity.webView);

        // setCanGoBack fakes history. pressBack sends a full key-down and key-up pair, as the
        // system does.
        web.setCanGoBack(true);
        pressBack(activity);
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        web.setCanGoBack(false);
        // Without history the back key is not consumed by the WebView, and the screen finishes.
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void homeButtonAndBannerLoadTheirPages() {
        // The link's url parameter becomes the home page, and banner_url and banner_name fill the
        // banner. The name parameter is also passed along.
        MainActivity activity = launch("accessbrowser://open?url=https://home.example/"
                + "&name=Home&banner_url=https://banner.example/&banner_name=Deals");
        TextView banner = activity.findViewById(R.id.banner);
        assertEquals("Deals", banner.getText().toString());

        // Each of the two taps loads its own page and sends its own analytics event.
        banner.performClick();
        assertEquals("https://banner.example/", lastLoadedUrl(activity));

        activity.findViewById(R.id.home_button).performClick();
        assertEquals("https://home.example/", lastLoadedUrl(activity));
        assertTrue(googleEvents().contains("addressbar_banner_tapped"));
        assertTrue(googleEvents().contains("home_button_tapped"));
    }

    static String toastText() {
        // The toasts use a custom view, so the text is found by the message id inside it.
        TextView message = ShadowToast.getLatestToast().getView().findViewById(android.R.id.message);
        return message.getText().toString();
    }

    static Dialog longPress(MainActivity activity, int type, String extra) {
        // The shadow cannot hit-test, so the result a long press would find is set first.
        // showContextMenu then builds the dialog for that type.
        shadowOf(activity.webView).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
        activity.webView.showContextMenu();
        return latestDialog();
    }

    @Test
    public void longPressMenusForLinksImagesAndEmailAddresses() {
        MainActivity activity = launch((String) null);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

        Dialog link = longPress(activity, WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://link.example/");
        // A link offers a single item, copy, and clicking it puts the link's URI on the clipboard.
        assertEquals(1, ((androidx.appcompat.app.AlertDialog) link).getListView().getCount());
        clickItem(link, 0);
        assertEquals(Uri.parse("https://link.example/"), clipboard.getPrimaryClip().getItemAt(0).getUri());

        // For an image, item 1 loads the image itself in the WebView.
        clickItem(longPress(activity, WebView.HitTestResult.IMAGE_TYPE, "https://img.example/a.png"), 1);
        assertEquals("https://img.example/a.png", lastLoadedUrl(activity));

        // For an email address, item 0 starts ACTION_SENDTO with a mailto URI for that address.
        clickItem(longPress(activity, WebView.HitTestResult.EMAIL_TYPE, "me@mail.example"), 0);
        Intent mail = nextStarted(activity);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("me@mail.example", mail.getData().getSchemeSpecificPart());

        // An unknown hit type shows no menu, so the latest dialog is still the previous one.
        Dialog last = latestDialog();
        assertSame(last, longPress(activity, WebView.HitTestResult.UNKNOWN_TYPE, null));
    }

    @Test
    public void progressBarAndSwipeToRefresh() {
        MainActivity activity = launch((String) null);
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();

        chrome.onProgressChanged(activity.webView, 40);
        // The progress bar takes the reported value as it is.
        assertEquals(40, activity.progressBar.getProgress());

        activity.onRefresh();
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
        // Refreshing is switched on by hand, because reload loads nothing here. At 100 the screen
        // stops the spinner and puts the bar back to 0.
        activity.swipeRefreshLayout.setRefreshing(true);
        chrome.onProgressChanged(activity.webView, 100);
        assertFalse(activity.swipeRefreshLayout.isRefreshing());
        assertEquals(0, activity.progressBar.getProgress());
    }

    @Test
    public void javascriptAlertAndConfirmDialogsAnswerThePage() {
        MainActivity activity = launch((String) null);
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        // A one-element array lets the lambdas record the page's answer.
        Boolean[] answer = new Boolean[1];

        // onJsAlert returns true, so the screen handles the alert itself; OK then confirms the
        // result, and the page's answer is true.
        assertTrue(chrome.onJsAlert(activity.webView, "https://a/", "Hi", new JsResult(r -> answer[0] = r.getResult())));
        Dialog alert = latestDialog();
        assertEquals("Hi", messageOf(alert));
        clickButton(alert, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Boolean.TRUE, answer[0]);

        // Robolectric's JsResult records a cancel instead of answering its receiver
        JsResult confirm = new JsResult(r -> answer[0] = r.getResult());
        // Cancel on a confirm dialog takes the cancel path of the JsResult.
        chrome.onJsConfirm(activity.webView, "https://a/", "Sure?", confirm);
        clickButton(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(confirm).wasCancelled());

        // the back key closes either dialog, and the page is answered
        JsResult alertClosed = new JsResult(r -> { });
        chrome.onJsAlert(activity.webView, "https://a/", "Hi", alertClosed);
        // A back press cancels the dialog, and its cancel handling cancels the JsResult, which the
        // shadow records.
        latestDialog().onBackPressed();
        idle();
        assertTrue(shadowOf(alertClosed).wasCancelled());
        JsResult confirmClosed = new JsResult(r -> { });
        chrome.onJsConfirm(activity.webView, "https://a/", "Sure?", confirmClosed);
        latestDialog().onBackPressed();
        idle();
        assertTrue(shadowOf(confirmClosed).wasCancelled());
    }

    /** The WebView engine's part of the file chooser, which Robolectric's WebView lacks. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class EngineFileChooserParams {
        @Implementation
        public static Uri[] parseResult(int resultCode, Intent data) {
            // Returns the picked URI only for RESULT_OK with data. A cancel, a missing intent or
            // an intent without data gives null.
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null;
        }
    }

    @Test
    @Config(shadows = EngineFileChooserParams.class)
    public void fileChooserResultReachesThePage() {
        MainActivity activity = launch((String) null);
        Uri[][] chosen = new Uri[1][];
        // Captures whatever the screen finally passes to the page's callback.
        ValueCallback<Uri[]> callback = value -> chosen[0] = value;

        // Even with null params, the screen returns true to keep the callback and starts an
        // ACTION_GET_CONTENT picker.
        assertTrue(shadowOf(activity.webView).getWebChromeClient().onShowFileChooser(activity.webView, callback, null));
        Intent picker = nextStarted(activity);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());

        Uri file = Uri.parse("content://files/1");
        // Delivering the result runs onActivityResult. That passes parseResult's array to the
        // callback and then clears filePathCallback, so it is answered only once.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, chosen[0]);
        assertNull(activity.filePathCallback);
    }

    @Test
    public void downloadsAndAppLinksAreHandedToOtherApps() {
        MainActivity activity = launch((String) null);
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();

        // A download is handed to another app as a view of its URL rather than fetched inside the
        // WebView.
        shadowOf(activity.webView).getDownloadListener().onDownloadStart("https://files.example/a.zip", "ua", "", "application/zip", 10);
        assertEquals("https://files.example/a.zip", nextStarted(activity).getDataString());

        // A non-web scheme such as tel: returns true and starts an intent for that link.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "tel:123"));
        assertEquals("tel:123", nextStarted(activity).getDataString());

        assertTrue(client.shouldOverrideUrlLoading(activity.webView,
                "intent://scan/#Intent;scheme=zxing;package=org.example.none;"
                        + "S.browser_fallback_url=https%3A%2F%2Ffallback.example%2F;end"));
        assertEquals("https://fallback.example/", lastLoadedUrl(activity));
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://example.org/"));

        // no app on the phone opens this link: the screen stays
        shadowOf(app()).checkActivities(true);
        // checkActivities(true) makes startActivity throw when no activity resolves the intent.
        // The screen must absorb that and stay open with nothing started.
        shadowOf(activity.webView).getDownloadListener().onDownloadStart("ftp://files.example/a.zip", "ua", "", "application/zip", 10);
        assertNull(nextStarted(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void messageErrorAndTipToastsUseTheirLayouts() {
        Context context = app();
        // Message and error toasts use the long duration and tip the short one. Each type must get
        // a background colour different from the previous one.
        int[] backgrounds = new int[3];
        ToastType[] types = {ToastType.MESSAGE, ToastType.ERROR, ToastType.TIP};
        int[] durations = {Toast.LENGTH_LONG, Toast.LENGTH_LONG, Toast.LENGTH_SHORT};
        for (int i = 0; i < types.length; i++) {
            Utils.showToast(context, "text " + i, types[i]);
            Toast toast = ShadowToast.getLatestToast();
            TextView message = toast.getView().findViewById(android.R.id.message);
            assertEquals("text " + i, message.getText().toString());
            assertEquals(durations[i], toast.getDuration());
            backgrounds[i] = ((android.graphics.drawable.ColorDrawable) message.getBackground()).getColor();
        }
        // Checked on the last toast shown, the tip.
        assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());
        assertTrue(backgrounds[0] != backgrounds[1] && backgrounds[1] != backgrounds[2]);
    }

    /** A phone without a usable WebView: the engine's provider cannot be loaded, so no WebView can be made. */
    @Implements(WebView.class)
    public static class MissingWebViewProvider extends ShadowWebView {
        @Implementation
        @Override
        public void ensureProviderCreated() {
            // Thrown where the shadow would create the WebView's engine, so inflating the screen's
            // layout fails as on a phone with no WebView.
            throw new AndroidRuntimeException("Failed to load WebView provider: No WebView installed");
        }
    }

    @Test
    @Config(shadows = MissingWebViewProvider.class)
    public void outdatedWebViewDialogSendsToTheStoreAndClosesTheScreen() {
        Activity activity = launch((String) null);
        Dialog dialog = latestDialog();
        // The message starts with fixed text and ends with the inflation error's message, so the
        // cause shows to the user.
        assertTrue(messageOf(dialog).startsWith("Sorry! We detected that your WebView version is outdated."));
        assertTrue(messageOf(dialog).endsWith("Error inflating class android.webkit.WebView"));

        clickButton(dialog, DialogInterface.BUTTON_POSITIVE);
        // OK opens the WebView package's store page and closes the screen, and the failure has
        // been tracked as web_view_init_failed.
        assertEquals("market://details?id=com.google.android.webview", nextStarted(activity).getDataString());
        assertTrue(activity.isFinishing());
        assertTrue(googleEvents().contains("web_view_init_failed"));
    }
}
