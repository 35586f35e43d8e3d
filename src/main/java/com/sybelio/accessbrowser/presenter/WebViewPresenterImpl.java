package com.sybelio.accessbrowser.presenter;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sybelio.accessbrowser.R;
import com.sybelio.accessbrowser.utils.Utils;

import java.net.MalformedURLException;
import java.net.URLEncoder;

public class WebViewPresenterImpl implements IWebViewPresenter {
    public final Context context;
    public final View view;

    public WebViewPresenterImpl(Context context, View view) {
        this.context = context;
        this.view = view;
    }

    public void loadUrl(final String url) {
        if (URLUtil.isValidUrl(url)) {
            view.loadPageUrl(url);
            return;
        }
        // Null or empty input only reports the invalid-URL error.
        if (!TextUtils.isEmpty(url)) {
            String editedUrl = url;
            // Text with a dot is treated as a bare domain; text without one stays unprefixed and
            // falls through to search.
            if (!URLUtil.isHttpUrl(url) && !URLUtil.isHttpsUrl(url) && editedUrl.contains(".")) {
                editedUrl = "https://" + url;
            }
            // Stays empty when parsing fails, so a valid URL still loads, with an empty title.
            String host = "";
            try {
                host = Utils.getHostFromUrl(editedUrl);
            } catch (MalformedURLException e) {
                // As in showPage, the download title stands in for a host that cannot be parsed;
                // loadPageUrl below then shows the loaded page's own.
                view.showPageAddress(context.getString(R.string.downloading_title));
            }
            if (URLUtil.isValidUrl(editedUrl)) {
                view.loadPageUrl(editedUrl);
                view.setTitle(host);
            } else {
                try {
                    // The original text, not the prefixed one, is percent-encoded, so the query is
                    // what the user typed.
                    String webUrl = "https://www.google.com/search?q=" + URLEncoder.encode(url, "UTF-8");
                    view.loadPageUrl(webUrl);
                    host = Utils.getHostFromUrl(webUrl);
                    view.setTitle(host);
                } catch (Throwable e) {
                    e.printStackTrace();
                    view.showError(context.getString(R.string.message_invalid_url));
                    view.showPageAddress(context.getString(R.string.downloading_title));
                }
            }
        } else {
            view.showError(context.getString(R.string.message_invalid_url));
        }
    }

    /**
     * Steps back in the web history while there is one, and closes the screen once the first page
     * is reached.
     */
    public void handleBack(WebView webView) {
        if (webView.canGoBack()) {
            view.goBack();
        } else {
            view.close();
        }
    }

    /**
     * The subtitle shows the host, or the generic download title when the URL cannot be parsed.
     */
    public void showPage(String title, String url) {
        view.setTitle(title);
        try {
            String host = Utils.getHostFromUrl(url);
            view.showPageAddress(host);
        } catch (MalformedURLException e) {
            view.showPageAddress(context.getString(R.string.downloading_title));
        }
    }

    /**
     * Only phone, anchor, image and email results get a menu; any other type shows nothing. The
     * extra string is both the dialog title and the target of the chosen action.
     */
    public void showHitTestMenu(WebView.HitTestResult hitTestResult) {
        int type = hitTestResult.getType();
        String extra = hitTestResult.getExtra();
        switch (type) {
            case WebView.HitTestResult.PHONE_TYPE:
            case WebView.HitTestResult.SRC_ANCHOR_TYPE:
                CharSequence[] items = new CharSequence[]{context.getString(R.string.copy)};
                showItemsDialog(items, extra, (dialog, which) -> {
                    if (which == 0) {
                        view.copyText(extra);
                    }
                });
                break;
            case WebView.HitTestResult.IMAGE_TYPE:
            case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                items = new CharSequence[]{context.getString(R.string.copy), context.getString(R.string.open_image)};
                // Index 0 copies the address; index 1 loads the image URL in this web view.
                showItemsDialog(items, extra, (dialog, which) -> {
                    if (which == 0) {
                        view.copyText(extra);
                    } else if (which == 1) {
                        view.loadPageUrl(extra);
                    }
                });
                break;
            case WebView.HitTestResult.EMAIL_TYPE:
                items = new CharSequence[]{context.getString(R.string.menu_share), context.getString(R.string.copy)};
                // For email the order differs: share comes first, copy second.
                showItemsDialog(items, extra, (dialog, which) -> {
                    if (which == 0) {
                        view.shareEmailAddress(extra);
                    } else if (which == 1) {
                        view.copyText(extra);
                    }
                });
                break;
        }
    }

    /**
     * The listener receives the index of the chosen item, matching the order of the items array.
     */
    private void showItemsDialog(CharSequence[] items, String extra, DialogInterface.OnClickListener onMenuItemSelectListener) {
        new AlertDialog.Builder(context)
                .setTitle(extra)
                .setItems(items, onMenuItemSelectListener)
                .create()
                .show();
    }

    /**
     * Example: progress 40 shows 40; 100 stops a running refresh and sets the bar to 0, so a
     * finished load resets it. The refresh state is read from the layout but cleared through the
     * View.
     */
    public void onRefreshProgress(SwipeRefreshLayout refreshLayout, int newProgress) {
        if (refreshLayout.isRefreshing() && newProgress == 100) {
            view.setRefreshing(false);
        }

        if (newProgress == 100) {
            newProgress = 0;
        }
        view.setPageProgress(newProgress);
    }

    /**
     * Callbacks the hosting screen implements to carry out presenter decisions; every method
     * returns void, so the presenter never reads a result back.
     */
    public interface View {
        void loadPageUrl(final String url);

        void copyText(final String text);

        void setTitle(final String title);

        void showPageAddress(final String subtitle);

        void shareEmailAddress(final String mailAddress);

        void hideBackMenuItem();

        void goBack();

        void showForwardMenuItem();

        void setPageProgress(int progress);

        void refreshPage();

        void onNavigationAvailable();

        void setRefreshing(boolean b);

        void showError(final String message);

        void hideNavigationMenuItems();

        void hideForwardMenuItem();

        void close();

        void showBackMenuItem();
    }
}
