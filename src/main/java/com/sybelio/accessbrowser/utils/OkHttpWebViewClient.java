/*
 * Lets a WebView fetch its resources through an OkHttp client instead of its own network stack.
 * When a client is present, both shouldInterceptRequest overloads hand the URL to loadRequest.
 * loadRequest copies headers and method, runs the call synchronously and converts the OkHttp
 * response into a WebResourceResponse; failures become a small inline HTML error page. With no
 * client, both overloads defer to the default WebViewClient, and the WebView loads the request
 * itself.
 */
package com.sybelio.accessbrowser.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sybelio.accessbrowser.R;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OkHttpWebViewClient extends WebViewClient {

    public static final String TAG = OkHttpWebViewClient.class.getSimpleName();

    public final OkHttpClient client;


    public OkHttpWebViewClient(Context context, String userAgent) {

        // The client is null when ProxySettings.isProxyEnabled is true and is the shared proxy
        // client otherwise. A null client switches interception off in both overloads.
        this.client = ProxySettings.isProxyEnabled(context) ? null : OkHttpUtils.getProxyClient(context, userAgent);
    }

    /**
     * execute() blocks the calling thread until the response headers arrive. Returns the response,
     * the error page, or null if even the error page fails; a null return makes WebView load the
     * request normally.
     */
    public final WebResourceResponse loadRequest(WebView view, String url, WebResourceRequest request) {

        Log.i(TAG, "Loading url: " + url);

        //if URL is image/favicon.ico => return empty image/png
        if (url.endsWith("/favicon.ico")) {

            // Null data gives WebView an empty body, so favicon requests never reach the network.
            return new WebResourceResponse("image/png", null, null);
        }

        Throwable error;

        try {

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);

            if (request != null) { // apply client headers to the request

                Map<String, String> reqHeaders = request.getRequestHeaders();

                if (!UtilsCommon.isMapEmpty(reqHeaders)) {

                    for (String key : reqHeaders.keySet()) {

                        String value = reqHeaders.get(key);

                        // Headers with an empty name or empty value are skipped.
                        if (!(TextUtils.isEmpty(key) || TextUtils.isEmpty(value))) {

                            requestBuilder.header(key, value);
                        }
                    }
                }

                String method = request.getMethod();

                if (!(UtilsCommon.isTextEmpty(method) || "GET".equals(method))) {

                    // WebResourceRequest does not expose the request body, so non-GET requests are
                    // sent with an empty one. OkHttp rejects methods such as POST that have no
                    // body at all.
                    requestBuilder.method(method, RequestBody.create(null, new byte[]{}));
                }
            }

            Response response = this.client.newCall(requestBuilder.build()).execute();

            return toWebResourceResponse(response);
        } catch (Throwable t) {

            error = t;
        }

        Log.e(TAG, "Failed to load request: " + url, error);

        try {

            Context context = view.getContext();

            // When the device is connected, the page shows the exception message; offline, it
            // shows the no_connection string. A null message makes replace throw, which is caught
            // below and ends in a null return.
            String errorPage = "<!DOCTYPE html>\n<html lang=\"en\">\n<head>\n    <meta charset=\"utf-8\">\n    <title>Access Browser</title>\n</head>\n<body>\n\n<br><br><h2>__ERROR_MESSAGE__</h2>\n</body>\n</html>\n"
                    .replace("__ERROR_MESSAGE__",
                            UtilsCommon.isNetworkConnected(context) ?
                                    error.getMessage() :
                                    context.getString(R.string.no_connection));

            ByteArrayInputStream is = new ByteArrayInputStream(errorPage.getBytes(StandardCharsets.UTF_8));

            // Status 500 with the reason "FAIL" marks the page as an error. The response headers
            // map is null.
            return new WebResourceResponse("text/html", "UTF-8", 500, "FAIL", null, is);
        } catch (Throwable t1) {

            Log.e(TAG, "Loading error page from assets failed", t1);
        }

        return null;
    }

    @Override public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

        if (this.client != null) {

            return loadRequest(view, url, null);
        }

        return super.shouldInterceptRequest(view, url);
    }

    @SuppressLint("NewApi")
    @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

        if (this.client != null) {

            return loadRequest(view, request.getUrl().toString(), request);
        }

        return super.shouldInterceptRequest(view, request);
    }

    /**
     * Without a Content-Type the body is served as application/octet-stream. With one, a missing
     * charset parameter falls back to the JVM default charset.
     */
    public final WebResourceResponse toWebResourceResponse(Response response) {

        ResponseBody responseBody = response.body();
        MediaType mimeType = responseBody.contentType();

        if (mimeType != null) {
            return new WebResourceResponse(
                    mimeType.type() + '/' + mimeType.subtype(),
                    mimeType.charset(Charset.defaultCharset()).name(),
                    responseBody.byteStream()
            );
        } else {
            return new WebResourceResponse("application/octet-stream", null, responseBody.byteStream());
        }
    }
}
