/*
 * Calls the web view client's shouldInterceptRequest directly and checks both sides of each fetch.
 * At the proxy it checks the request line, the User-Agent and the copied headers. In the returned
 * response it checks the MIME type and charset split from Content-Type, the favicon answered
 * locally, and the error pages. startProxy runs before each test and starts a fresh proxy before
 * any launch; stopProxy shuts it down afterwards.
 */
package com.sybelio.accessbrowser;

import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.sybelio.accessbrowser.activities.MainActivity;
import com.sybelio.accessbrowser.fragments.EasterEggDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pages load through OkHttpWebViewClient; a local MockWebServer is the HTTP proxy (and serves the
 * page it is asked for).
 */
public class PageLoadTest extends AppTestBase {
    final MockWebServer proxy = new MockWebServer();

    @Before
    public void startProxy() throws Exception {
        proxy.start();
        // The setting holds host:port, so every page fetch goes through the MockWebServer on its
        // random port.
        EasterEggDialogFragment.proxyHostSetting.set(app(), "127.0.0.1:" + proxy.getPort());
    }

    @After
    public void stopProxy() throws Exception {
        // Also runs after the failure test, which has already shut the proxy down.
        proxy.shutdown();
    }

    /**
     * Reads the stream to its end in 4096-byte chunks and decodes the result as UTF-8. The loop
     * stops on -1 and also on a read of 0 bytes.
     */
    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    /**
     * The client installed on the activity's web view, obtained through its Robolectric shadow.
     */
    WebViewClient client(MainActivity activity) {
        return shadowOf(activity.webView).getWebViewClient();
    }

    @Test
    public void pageIsFetchedThroughTheProxyWithTheAgentAndTheRequestHeaders() throws Exception {
        // Content-Type carries both a type and a charset, and the response must split it into
        // text/html and ISO-8859-1.
        proxy.enqueue(new MockResponse().setHeader("Content-Type", "text/html; charset=iso-8859-1").setBody("<h1>Hi</h1>"));
        MainActivity activity = launch("accessbrowser://open?url=http://page.example/");

        WebResourceResponse page = client(activity).shouldInterceptRequest(activity.webView,
                request(lastLoadedUrl(activity), "GET", Collections.singletonMap("Accept-Language", "de")));

        assertEquals("text/html", page.getMimeType());
        assertEquals("ISO-8859-1", page.getEncoding());
        assertEquals("<h1>Hi</h1>", read(page.getData()));
        RecordedRequest sent = proxy.takeRequest();
        // The absolute URL in the request line shows the request went through the proxy instead of
        // straight to page.example.
        assertEquals("GET http://page.example/ HTTP/1.1", sent.getRequestLine());
        assertEquals(activity.webView.getSettings().getUserAgentString(), sent.getHeader("User-Agent"));
        assertEquals("de", sent.getHeader("Accept-Language"));
    }

    @Test
    public void otherMethodsAreSentWithAnEmptyBodyAndTheFaviconIsAnsweredLocally() throws Exception {
        proxy.enqueue(new MockResponse().setBody("done"));
        // A null link launches the screen with no page to load.
        MainActivity activity = launch((String) null);

        WebResourceResponse page = client(activity).shouldInterceptRequest(activity.webView,
                request("http://page.example/form", "POST", Collections.emptyMap()));
        // With no Content-Type header, the MIME type falls back to application/octet-stream.
        assertEquals("application/octet-stream", page.getMimeType());
        RecordedRequest sent = proxy.takeRequest();
        assertEquals("POST", sent.getMethod());
        // A WebView POST, which carries no body, still goes out as a POST with zero body bytes.
        assertEquals(0, sent.getBodySize());

        WebResourceResponse icon = client(activity).shouldInterceptRequest(activity.webView,
                request("http://page.example/favicon.ico", "GET", null));
        // favicon.ico is answered locally as a PNG with null data and never reaches the proxy, so
        // the request count stays at the one POST.
        assertEquals("image/png", icon.getMimeType());
        assertNull(icon.getData());
        assertEquals(1, proxy.getRequestCount());
    }

    @Test
    public void failedFetchServesTheErrorPageAndNoConnectionWhenOffline() throws Exception {
        MainActivity activity = launch((String) null);
        // Shutting the proxy down after launch makes the next fetch fail to connect.
        proxy.shutdown();

        WebResourceResponse page = client(activity).shouldInterceptRequest(activity.webView, "http://page.example/");
        assertEquals(500, page.getStatusCode());
        assertEquals("FAIL", page.getReasonPhrase());
        // The error page includes the exception message, which names the refused loopback port.
        assertTrue(read(page.getData()).contains("<h2>Failed to connect to /127.0.0.1:" + proxy.getPort()));

        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the client report no connection instead of a connect
        // failure.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        page = client(activity).shouldInterceptRequest(activity.webView, "http://page.example/");
        assertTrue(read(page.getData()).contains("<h2>No internet connection</h2>"));
    }
}
