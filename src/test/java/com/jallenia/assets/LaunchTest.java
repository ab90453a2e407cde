/*
 * Launches MainActivity and checks that it shows the packaged page in a WebView with JavaScript
 * and the PandaDevice interface, lets only asset pages load, and uses back presses to go back in
 * the page's history before closing.
 */
package com.jallenia.assets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jallenia.assets.stubs.PandaHost;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherOpensThePackagedPageWithTheBridge() throws Exception {
        MainActivity activity = PandaHost.launch();
        WebView webView = PandaHost.webView(activity);
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(shadowOf(webView).getJavascriptInterface("PandaDevice"));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // The asset itself must mention window.PandaDevice, the interface name registered on the
        // WebView.
        String page = new String(activity.getAssets().open("index.html").readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page.contains("window.PandaDevice"));
        // The activity must run with the app's own theme.
        assertEquals(R.style.Theme_JalleniaAssets, (int) shadowOf(activity).callGetThemeResId());
    }

    @Test
    public void onlyPackagedPagesMayLoad() {
        WebView webView = PandaHost.webView(PandaHost.launch());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // True means the load is blocked: a web address and a file outside android_asset are both
        // refused, while an asset page with a fragment loads.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.com/")));
        assertTrue(client.shouldOverrideUrlLoading(webView, request("file:///sdcard/index.html")));
        assertFalse(client.shouldOverrideUrlLoading(webView, request("file:///android_asset/index.html#cards")));
    }

    @Test
    public void backGoesBackInThePageThenCloses() {
        MainActivity activity = PandaHost.launch();
        WebView webView = PandaHost.webView(activity);
        // Two history entries allow one goBack; the first press goes back and keeps the activity,
        // and the second press finishes it.
        shadowOf(webView).pushEntryToHistory("file:///android_asset/index.html");
        shadowOf(webView).pushEntryToHistory("file:///android_asset/index.html#cards");
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * A main-frame GET with a gesture; only getUrl varies between the cases under test.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
