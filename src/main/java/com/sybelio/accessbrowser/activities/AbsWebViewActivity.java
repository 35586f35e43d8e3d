package com.sybelio.accessbrowser.activities;

import app.text.StringHelper;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sybelio.accessbrowser.App;
import com.sybelio.accessbrowser.R;
import com.sybelio.accessbrowser.presenter.WebViewPresenterImpl;
import com.sybelio.accessbrowser.utils.DeepLinkHelper;
import com.sybelio.accessbrowser.utils.OkHttpWebViewClient;
import com.sybelio.accessbrowser.utils.Utils;
import com.sybelio.accessbrowser.utils.UtilsCommon;
import com.sybelio.accessbrowser.utils.analytics.AnalyticsEvent;
import com.sybelio.accessbrowser.utils.analytics.AnalyticsUtils;
import com.sybelio.accessbrowser.utils.toast.ToastType;

/**
 * WebView is the content of this Activity.
 */
public abstract class AbsWebViewActivity extends BaseActivity implements View.OnCreateContextMenuListener,
        Toolbar.OnMenuItemClickListener, SwipeRefreshLayout.OnRefreshListener, WebViewPresenterImpl.View {

    /**
     * Request code used by onShowFileChooser; onActivityResult matches it to answer
     * filePathCallback with a Uri array.
     */
    private static final int REQUEST_CODE_FILE_PICKER = 1;
    /**
     * Request code under which onActivityResult answers uploadMessage with a single Uri.
     */
    private static final int REQUEST_CODE_FILE_PICKER_BELOW_L = 0;
    public Toolbar toolbar;
    public EditText urlEditText;
    public ProgressBar progressBar;
    public TextView titleView;
    public TextView subtitleView;

    public SwipeRefreshLayout swipeRefreshLayout;
    public WebView webView;

    // Menu
    public MenuItem forwardMenuItem;
    public MenuItem backMenuItem;

    /**
     * Cached from getHomeUrl() in onCreate and reused by the home button and by the first load.
     */
    public String homeUrl;

    /**
     * Pending single-Uri file callback; onActivityResult answers it once and then clears it.
     */
    public ValueCallback<Uri> uploadMessage;
    /**
     * Pending file chooser callback set by onShowFileChooser; an older one is answered with null
     * before it is replaced, so at most one is held.
     */
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * Assigned near the end of onCreate; listeners and WebView callbacks read it when they fire,
     * and it stays null if layout inflation failed.
     */
    public WebViewPresenterImpl presenter;

    /**
     * @return the home URL we navigate to when user taps the home button
     */
    public abstract String getHomeUrl();

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflating the layout creates the WebView, which can throw when the system WebView cannot
        // be loaded; the failure is recorded and the user is offered an update instead of a crash.
        try {
            setContentView(R.layout.activity_web_view);
        } catch (Throwable e) {
            e.printStackTrace();
            AnalyticsUtils.recordException(e, this);
            AnalyticsEvent.trackWebViewInitFailed(this, e.getMessage());
            String errorDetail = "\nError: \n" + e.getMessage();
            SpannableString message = new SpannableString(
                    StringHelper
                            .concat("Sorry! We detected that your WebView version is " +
                                    "outdated. Please update your WebView version.\n",
                                    errorDetail));
            // Shrinks only the trailing part of the message, from a fixed character offset to its
            // end.
            message.setSpan(new RelativeSizeSpan(.6f),
                    94, /*Start*/
                    message.length() /*end*/, 0);

            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            // The dialog cannot be cancelled by back or by touching outside, and any dismissal,
            // through either button, finishes the activity.
            dialog.setMessage(message)
                    .setPositiveButton(R.string.ok, (dialog1, which) -> {
                        try {
                            AnalyticsEvent.trackRedirectedToGooglePlayUpdate(this);
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=com.google.android.webview")));
                        } catch (Throwable innerErr) {
                            innerErr.printStackTrace();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .setCancelable(false)
                    .setOnDismissListener(dialog1 -> AbsWebViewActivity.this.finish())
                    .create().show();

            // Fall back to an empty content view
            setContentView(new Space(this));
            // Returning here skips every view lookup below, so webView, presenter and the other
            // view fields stay null for this instance.
            return;
        }

        homeUrl = getHomeUrl();

        // initializeMenu reads items from the menu that initializeActionBar inflates, so this
        // order is required.
        initializeActionBar();
        initializeMenu();

        progressBar = findViewById(R.id.progressBar);

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        webView = findViewById(R.id.web_view);

        swipeRefreshLayout.setOnRefreshListener(this);

        /*
          Configure the browser's webSettings
         */
        final WebSettings webSettings = webView.getSettings();

        // Enable Javascript
        webSettings.setJavaScriptEnabled(true);
        // Enable pop up JS windows
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // Hide zoom buttons
        webSettings.setDisplayZoomControls(false);

        // Add a zoom controller
        webSettings.setBuiltInZoomControls(true);

        // Enable zoom
        webSettings.setSupportZoom(true);

        // Enable local storage
        webSettings.setDomStorageEnabled(true);

        // The Chrome client handles JS dialogs, progress, titles and file choosers; the view
        // client handles page lifecycle, errors and link routing.
        webView.setWebChromeClient(new MyWebChromeClient());
        // The view client receives the WebView's default user agent string, read from the settings
        // before any page loads.
        webView.setWebViewClient(new MyWebViewClient(getApplicationContext(), webSettings.getUserAgentString()));

        // Long presses on a link
        webView.setOnCreateContextMenuListener(this);

        // Downloads are not saved in the app; the URL is handed to whatever external app handles
        // ACTION_VIEW for it.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            if (isActivityUnusable()) return;
            AbsWebViewActivity.this.openUri(Uri.parse(url));
        });

        View homeButton = findViewById(R.id.home_button);
        homeButton.setOnClickListener((v) -> {
            if (isActivityUnusable()) return;
            AnalyticsEvent.trackHomeButtonTapped(AbsWebViewActivity.this);
            presenter.loadUrl(homeUrl);
        });

        // The divider above the bottom navigation is shown only on Oreo and later.
        if (UtilsCommon.isAtLeastOreo()) {
            findViewById(R.id.bottomNaviDivider).setVisibility(View.VISIBLE);
        }

        final TextView bannerNaviView = findViewById(R.id.banner);
        // The banner appears only when a non-empty banner name exists; its target comes from the
        // "firstrun" preferences key BANNERURL and is null if that key was never stored.
        final String bannerName = DeepLinkHelper.getBannerName(this);
        if (!TextUtils.isEmpty(bannerName)) {
            SharedPreferences sp = getSharedPreferences("firstrun", MODE_PRIVATE);
            final String bannerUrl = sp.getString("BANNERURL", null);
            AnalyticsEvent.trackAddressbarBannerShown(this, bannerUrl, bannerName);
            bannerNaviView.setText(bannerName);
            bannerNaviView.setVisibility(View.VISIBLE);
            bannerNaviView.setOnClickListener((v) -> {
                if (isActivityUnusable()) return;
                AnalyticsEvent.trackAddressbarBannerTapped(AbsWebViewActivity.this);
                loadPageUrl(bannerUrl);
            });
        }

        presenter = new WebViewPresenterImpl(this, this);

        // While the activity is usable, back and up presses are always consumed here and passed to
        // the presenter with the WebView, so BaseActivity's default back handling does not run.
        setOnBackPressedListener(upButtonPressed -> {
            if (isActivityUnusable()) return false;
            presenter.handleBack(webView);
            return true;
        });

        // After recreation the WebView restores its own history. On a fresh start the home page
        // waits until the ready LiveData emits true; null or false emissions are ignored, and
        // every true emission seen while this activity lives loads the home URL again.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            App.fromContext(this)
                    .getReadyLiveData()
                    .observe(this, (proxyReady) -> {
                        if (proxyReady != null && proxyReady) {
                            presenter.loadUrl(homeUrl);
                        }
                    });
        }
    }

    /**
     * Inflates the toolbar menu and installs the address-bar handler: only the IME search action
     * with non-blank trimmed text loads a URL, after hiding the keyboard and dropping focus;
     * anything else returns false so the editor keeps its default handling.
     */
    private void initializeActionBar() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.main);
        toolbar.setOnMenuItemClickListener(this);

        urlEditText = findViewById(R.id.url_edit_text);
        urlEditText.setOnEditorActionListener((v, actionId, event) -> {
            if ((actionId == EditorInfo.IME_ACTION_SEARCH) &&
                    !isActivityUnusable()) {
                String url = v.getText().toString().trim();
                if (!UtilsCommon.isTextEmpty(url)) {
                    // Hide keyboard
                    Utils.hideKeyboard(AbsWebViewActivity.this, urlEditText);
                    urlEditText.clearFocus();
                    presenter.loadUrl(url);
                    return true;
                }
            }

            return false;
        });

    }

    /**
     * Caches the back and forward items so the show and hide methods can toggle them directly; it
     * must run after the menu has been inflated.
     */
    private void initializeMenu() {
        // initialize menu cache
        final Menu menu = toolbar.getMenu();
        backMenuItem = menu.findItem(R.id.back);
        forwardMenuItem = menu.findItem(R.id.forward);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results reach the pending callbacks; each callback is cleared after use
        // so a later result cannot be delivered to an old request.
        if (RESULT_OK == resultCode) {
            if (requestCode == REQUEST_CODE_FILE_PICKER_BELOW_L) {
                if (uploadMessage == null) {
                    return;
                }
                // A result without an Intent is passed on as a null Uri.
                Uri result = data == null ? null : data.getData();
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            } else if (requestCode == REQUEST_CODE_FILE_PICKER) {
                ValueCallback<Uri[]> callback = filePathCallback;
                if (callback == null) {
                    return;
                }
                // parseResult turns the returned Intent into the Uri array the page receives.
                callback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                filePathCallback = null;
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The hit test describes what was long-pressed in the page and is handed to the
        // presenter's showHitTestMenu.
        WebView.HitTestResult result = webView.getHitTestResult();
        presenter.showHitTestMenu(result);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Copy link and open in another browser are skipped while the WebView has no URL; every
        // usable path returns true, so the toolbar treats the click as handled.
        if (isActivityUnusable()) return false;
        int itemId = item.getItemId();
        String url = webView.getUrl();
        if (R.id.back == itemId) {
            goBack();
        } else if (R.id.forward == itemId) {
            goForward();
        } else if (R.id.refresh == itemId) {
            refreshPage();
        } else if (R.id.copy_link == itemId && url != null) {
            copyText(url);
        } else if (R.id.other_browser == itemId && url != null) {
            openUri(Uri.parse(url));
        } else if (R.id.share == itemId) {
            shareCurrentPage();
        }

        // The About item reuses the back-press timestamp to ignore repeated taps: a tap at elapsed
        // time 10,000 ms records it, a second tap at 12,000 ms gives 2,000 < 5,000 and is ignored.
        // onResume resets the timestamp to 0, so the next tap opens About again unless the device
        // booted under five seconds ago.
        if (item.getItemId() == R.id.about && !wasBackPressedRecently()) {
            recordBackPress();
            startActivity(AboutActivity.createIntent(this));
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // WebView available?
        if (webView != null) {
            // Save the state
            webView.saveState(outState);
        }
    }

    @Override
    public void setTitle(String title) {
        // Acts only once titleView has been set; until then titles are dropped.
        if (null != titleView) {
            // Set page title
            titleView.setText(title);
        }
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        swipeRefreshLayout.setRefreshing(refreshing);
    }

    @Override
    public void refreshPage() {
        webView.reload();
    }

    /**
     * Swipe to refresh reloads the page.
     */
    @Override
    public void onRefresh() {
        refreshPage();
    }

    @Override
    public void loadPageUrl(String url) {
        // Loads straight into the WebView without going through presenter.loadUrl, then reports
        // the page with an empty title; onReceivedTitle and onPageFinished report the real title
        // later.
        webView.loadUrl(url);
        presenter.showPage("", url);
    }

    /**
     * Share current url to any app. Normally, it is called from overflow menu -> Share.
     */
    public void shareCurrentPage() {
        // Normally, it is called from overflow menu
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // Shares the WebView's current URL as plain text through the system chooser.
        shareIntent.putExtra(Intent.EXTRA_TEXT, webView.getUrl());
        shareIntent.setType("text/plain");
        startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.menu_share)));
    }

    @Override
    public void hideNavigationMenuItems() {
        hideForwardMenuItem();
        hideBackMenuItem();
    }

    @Override
    public void hideBackMenuItem() {
        backMenuItem.setVisible(false);
    }

    @Override
    public void hideForwardMenuItem() {
        forwardMenuItem.setVisible(false);
    }

    @Override
    public void showError(String err) {
        Utils.showToast(this, err, ToastType.MESSAGE);
    }

    @Override
    public void setPageProgress(int progress) {
        progressBar.setProgress(progress);
    }

    @Override
    public void showForwardMenuItem() {
        forwardMenuItem.setVisible(true);
    }

    @Override
    public void onNavigationAvailable() {
    }

    @Override
    public void showPageAddress(String subtitle) {
        // Set page subtitle
        if (subtitleView != null) {
            subtitleView.setText(subtitle);
        }

        // The address bar always shows the WebView's actual URL, except that about:blank is shown
        // as empty text.
        String url = webView.getUrl();
        // Always cleans up about:blank address
        urlEditText.setText("about:blank".equals(url) ? "" : url);
    }

    @Override
    public void shareEmailAddress(String mailAddress) {
        // Send a message to the address
        sendMessageViaEmail(mailAddress);
    }

    @Override
    public void copyText(String text) {
        Utils.copyToClipboard(this, text);
    }

    /**
     * Opens the URI in an external app; failures such as no app handling it are logged and
     * recorded instead of crashing.
     */
    public void openUri(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        } catch (Throwable e) {
            e.printStackTrace();
            AnalyticsUtils.recordException(e, this);
        }
    }

    @Override
    public void goBack() {
        webView.goBack();
    }

    public void goForward() {
        webView.goForward();
    }

    @Override
    public void showBackMenuItem() {
        backMenuItem.setVisible(true);
    }

    @Override
    public void close() {
        finish();
    }

    private void sendMessageViaEmail(String mailAddress) {
        // ACTION_SENDTO with a mailto URI limits the choice to apps that send messages to that
        // address.
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", mailAddress, null));
        startActivity(intent);
    }

    /**
     * Extends OkHttpWebViewClient with page-finished reporting, error tracking and link routing;
     * it reads presenter when callbacks fire, after onCreate has assigned it.
     */
    public class MyWebViewClient extends OkHttpWebViewClient {

        public MyWebViewClient(Context context, String userAgent) {
            super(context, userAgent);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Refreshes the title and address, then sets the toolbar navigation items from the
            // WebView history. On a first page both canGoBack and canGoForward are false, so both
            // items are hidden; after going back to that first page, back is hidden and forward is
            // shown.
            presenter.showPage(view.getTitle(), url);
            boolean canGoBack = view.canGoBack();
            boolean canGoForward = view.canGoForward();
            // Update the back and forward menu items
            if (!canGoBack && !canGoForward) {
                presenter.view.hideNavigationMenuItems();
            } else {
                presenter.view.onNavigationAvailable();
                if (canGoBack) {
                    presenter.view.showBackMenuItem();
                } else {
                    presenter.view.hideBackMenuItem();
                }
                if (canGoForward) {
                    presenter.view.showForwardMenuItem();
                } else {
                    presenter.view.hideForwardMenuItem();
                }
            }
            // Every finished page is tracked as opened, including pages that also reported errors.
            AnalyticsEvent.trackUrlOpened(AbsWebViewActivity.this, url, true);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request,
                                    WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Tracks the failing request's URL, or null when the request or its URL is missing.
            String url = null;
            if (request != null && request.getUrl() != null) {
                url = request.getUrl().toString();
            }
            AnalyticsEvent.trackUrlOpened(AbsWebViewActivity.this, url, true);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                        WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            // HTTP error responses are tracked the same way as load errors, with a null URL when
            // the request has none.
            String url = null;
            if (request != null && request.getUrl() != null) {
                url = request.getUrl().toString();
            }
            AnalyticsEvent.trackUrlOpened(AbsWebViewActivity.this, url, true);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("intent://")) {
                try {
                    Intent intent = Intent.parseUri(url,
                            Intent.URI_INTENT_SCHEME);
                    if (intent != null) {
                        // Adding BROWSABLE and clearing the component and selector makes the
                        // intent resolve only through browsable activities, never through an
                        // explicit target named in the link.
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        view.stopLoading();

                        PackageManager packageManager = getPackageManager();
                        // With MATCH_DEFAULT_ONLY the intent resolves as startActivity would
                        // resolve it; with no match the link's browser_fallback_url extra is
                        // loaded in this WebView instead.
                        ResolveInfo info = packageManager.resolveActivity(intent,
                                PackageManager.MATCH_DEFAULT_ONLY);
                        if (info != null) {
                            startActivity(intent);
                        } else {
                            String fallbackUrl =
                                    intent.getStringExtra("browser_fallback_url");
                            loadPageUrl(fallbackUrl);
                        }
                        // True tells the WebView the URL was handled; a parse or launch failure is
                        // recorded and falls through to the default handling at the end.
                        return true;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    AnalyticsUtils.recordException(e, AbsWebViewActivity.this);
                }
            } else if (url.startsWith("tel:") ||
                    url.startsWith("sms:") ||
                    url.startsWith("smsto:") ||
                    url.startsWith("mms:") ||
                    url.startsWith("mmsto:") ||
                    url.startsWith("mailto:") ||
                    url.startsWith("geo:") ||
                    url.startsWith("market:")) {

                // These schemes go to external apps in a new task; if no app takes them the
                // exception is recorded and the WebView's default handling runs.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    return true;
                } catch (Throwable e) {
                    e.printStackTrace();
                    AnalyticsUtils.recordException(e, AbsWebViewActivity.this);
                }
            }

            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * For Javascript
     */
    public class MyWebChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, final String url, String message,
                                 final JsResult result) {
            // When unusable, returning false leaves the alert to the WebView's default handling;
            // otherwise true keeps the page waiting until the dialog confirms or cancels the
            // JsResult.
            if (isActivityUnusable()) return false;
            final AlertDialog.Builder dialog = new AlertDialog.Builder(AbsWebViewActivity.this);
            dialog.setMessage(message)
                    .setPositiveButton(R.string.ok, (dialog1, which) -> result.confirm())
                    .setOnCancelListener(dialog1 -> result.cancel());
            final Dialog dialogObj = dialog.create();
            // Outside touches cannot dismiss the dialog, so it closes only through OK or back, and
            // both answer the JsResult.
            dialogObj.setCanceledOnTouchOutside(false);
            dialogObj.show();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, final String url, final String message,
                                   final JsResult result) {
            // Every way out of the dialog answers the JsResult: OK confirms, while the Cancel
            // button and back both cancel.
            if (isActivityUnusable()) return false;
            final AlertDialog.Builder dialog = new AlertDialog.Builder(AbsWebViewActivity.this);
            dialog.setMessage(message)
                    .setPositiveButton(R.string.ok, (dialog1, which) -> result.confirm())
                    .setNegativeButton(R.string.cancel, (dialog2, which) -> result.cancel())
                    .setOnCancelListener(dialog3 -> result.cancel());
            final Dialog dialogObj = dialog.create();
            dialogObj.setCanceledOnTouchOutside(false);
            dialogObj.show();
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            if (isActivityUnusable()) return;
            // Progress goes to the presenter together with the swipe layout rather than straight
            // to setPageProgress.
            presenter.onRefreshProgress(swipeRefreshLayout, progress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            if (isActivityUnusable()) return;
            // Titles arrive separately from onPageFinished, so the page is reported again as soon
            // as its title is known.
            presenter.showPage(title, view.getUrl());
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         WebChromeClient.FileChooserParams fileChooserParams) {
            if (isActivityUnusable()) return false;
            // An earlier unanswered callback receives null before being replaced, so the WebView
            // is not left waiting on it.
            if (AbsWebViewActivity.this.filePathCallback != null) {
                AbsWebViewActivity.this.filePathCallback.onReceiveValue(null);
                AbsWebViewActivity.this.filePathCallback = null;
            }
            AbsWebViewActivity.this.filePathCallback = filePathCallback;
            Intent chooserIntent = new Intent(Intent.ACTION_GET_CONTENT);
            chooserIntent.addCategory(Intent.CATEGORY_OPENABLE);
            // The picker offers images only; fileChooserParams is not consulted.
            chooserIntent.setType("image/*");
            startActivityForResult(chooserIntent, REQUEST_CODE_FILE_PICKER);
            return true;
        }
    }
}
