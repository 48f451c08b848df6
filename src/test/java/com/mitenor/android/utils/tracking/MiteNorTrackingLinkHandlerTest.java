/*
 * Robolectric tests of MiteNorTrackingLinkHandler for store links, web hops, timeouts, fallbacks
 * and LinkInfo parsing. Each test hands a link over through Recorder, which drains the background
 * work and the main looper, then reads back the started activity and the callback events. Web
 * pages load in the handler's WebView, and the test plays the browser by calling its
 * TrackingWebViewClient directly. ShadowLooper moves the main-thread clock, so the handler's
 * delayed timeouts fire at exact times: 4 s after the last hop, and 10 s after the start.
 */
package com.mitenor.android.utils.tracking;

import static com.mitenor.android.utils.tracking.Recorder.app;
import static com.mitenor.android.utils.tracking.Recorder.finishBackgroundWork;
import static com.mitenor.android.utils.tracking.Recorder.nextOpenedLink;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Links that need no tracking server, through loadTrackingLinkInBackground as an app calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class MiteNorTrackingLinkHandlerTest {
    /**
     * A new handler for each test, because JUnit builds a fresh instance per test method; its
     * webView field is read directly from this package.
     */
    final MiteNorTrackingLinkHandler handler = new MiteNorTrackingLinkHandler();
    final Recorder recorder = new Recorder();

    private String load(String link, String targetAppId) throws Exception {
        return recorder.load(handler, link, targetAppId);
    }

    /**
     * For a link the handler must load as a page: nothing opens at once, and the handler's WebView
     * was given exactly this URL, which it returns so the test can drive the client.
     */
    private WebView loadWebPage(String link, String targetAppId) throws Exception {
        assertNull(load(link, targetAppId));
        assertEquals(link, shadowOf(handler.webView).getLastLoadedUrl());
        return handler.webView;
    }

    @Test
    public void storeLinksAreOpenedAtOnce() throws Exception {
        // Store links open without a WebView: market and web store links are opened unchanged, and
        // the intent form becomes a market details link whose referrer comes from its
        // S.market_referrer extra.
        assertEquals("market://details?id=com.a", load("market://details?id=com.a", null));
        assertEquals("https://play.google.com/store/apps/details?id=com.b", load("https://play.google.com/store/apps/details?id=com.b", null));
        assertEquals("market://details?id=com.c&referrer=ref1",
                load("intent://details?id=com.c#Intent;scheme=market;package=com.c;S.market_referrer=ref1;end", null));
        assertNull(handler.webView);
        assertEquals(Arrays.asList("started", "ended(true)", "started", "ended(true)", "started", "ended(true)"), recorder.events);
    }

    @Test
    public void webHopsGoThroughTheClientUntilAStoreLink() throws Exception {
        WebView webView = loadWebPage("https://example.com/start", null);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        TrackingWebViewClient client = (TrackingWebViewClient)shadowOf(webView).getWebViewClient();

        // 3 s stays under the 4 s per-hop timeout; false means the client lets the WebView load
        // the hop itself.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/next"));
        // the new hop cleared the first per-hop timeout: nothing ends 6 s after the start
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("started"), recorder.events);

        // A store link is intercepted (true), opened, and the WebView is blanked, with success
        // reported once.
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=com.a"));
        assertEquals("market://details?id=com.a", nextOpenedLink());
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        assertEquals(Arrays.asList("started", "ended(true)"), recorder.events);
        // the timeouts were cleared
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(2, recorder.events.size());
    }

    @Test
    public void aStoreLinkForAnotherAppOpensTheTargetsPage() throws Exception {
        WebView webView = loadWebPage("https://example.com/start", "com.target");
        TrackingWebViewClient client = (TrackingWebViewClient)shadowOf(webView).getWebViewClient();
        // With a target app, a store or buy link naming any other app, or an intent link with no
        // package, is replaced by the target's market details link.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://play.google.com/store/apps/details?id=com.other"));
        assertEquals("market://details?id=com.target", nextOpenedLink());
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://api.linktracker.example/link/buy/android/com.other"));
        assertEquals("market://details?id=com.target", nextOpenedLink());
        // an intent link with no package
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://x#Intent;scheme=https;end"));
        assertEquals("market://details?id=com.target", nextOpenedLink());
    }

    @Test
    public void timeoutWithoutTargetAppEndsUnopened() throws Exception {
        loadWebPage("https://example.com/start", null);
        // 3999 ms and then 1 ms pin the per-hop timeout to exactly 4000 ms.
        ShadowLooper.idleMainLooper(3999, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList("started"), recorder.events);
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList("started", "ended(false)"), recorder.events);
        // Without a target app, a timeout opens nothing and still blanks the WebView.
        assertNull(nextOpenedLink());
        assertEquals("about:blank", shadowOf(handler.webView).getLastLoadedUrl());
    }

    @Test
    public void overallTimeoutWithTargetAppOpensItsPage() throws Exception {
        WebView webView = loadWebPage("https://example.com/start", "com.target");
        TrackingWebViewClient client = (TrackingWebViewClient)shadowOf(webView).getWebViewClient();
        // pages keep coming, each within the per-hop timeout, until the overall one
        for(int i = 1; i <= 3; i++) {
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/" + i));
        }
        // The hops at 3, 6 and 9 s kept resetting the per-hop timeout; 1 s more reaches 10 s, so
        // the overall timeout fires and opens the target's page.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("market://details?id=com.target", nextOpenedLink());
        assertEquals(Arrays.asList("started", "ended(true)"), recorder.events);
    }

    @Test
    public void storeLinksWithoutAnAppFallBack() throws Exception {
        // checkActivities(true) makes startActivity fail for an intent that no activity resolves,
        // so only the exact http store page below can be opened.
        shadowOf(app()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.a"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(web, browser);

        // The market link has no app, so it falls back to the http store page for the same app id.
        assertEquals("http://play.google.com/store/apps/details?id=com.a", load("market://details?id=com.a", null));
        // The https page resolves no activity and has no further fallback, so nothing opens and
        // the callback gets false.
        assertNull(load("https://play.google.com/store/apps/details?id=com.b", null));
        assertEquals(Arrays.asList("started", "ended(true)", "started", "ended(false)"), recorder.events);
        // a buy link for another app falls back to the target's page on the web
        WebView webView = loadWebPage("https://example.com/start", "com.a");
        TrackingWebViewClient client = (TrackingWebViewClient)shadowOf(webView).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://api.linktracker.example/link/buy/android/com.other"));
        assertEquals("http://play.google.com/store/apps/details?id=com.a", nextOpenedLink());
    }

    @Test
    public void nullLinkOrContextStartsNothing() throws Exception {
        // A null link or null context must not even trigger onTrackingLinkProcessingStarted.
        handler.loadTrackingLinkInBackground(app(), null, recorder);
        handler.loadTrackingLinkInBackground(null, Uri.parse("market://details?id=com.a"), recorder);
        finishBackgroundWork();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertNull(nextOpenedLink());
        assertTrue(recorder.events.isEmpty());
    }

    @Test
    public void linkInfoComesOnlyFromTheTrackingServersFilledFields() {
        // For a buy link of the tracking host, the last path segment is both the target app id and
        // buyLinkId, and a blank or empty query field becomes null.
        MiteNorTrackingLinkHandler.LinkInfo info = MiteNorTrackingLinkHandler.parseLinkInfo(
                Uri.parse("https://api.linktracker.example/link/buy/android/com.a?pubID=%20&siteID=s1&uid="));
        assertEquals("com.a", info.linkTargetAppId);
        assertEquals("com.a", info.buyLinkId);
        assertNull(info.pubId);
        assertEquals("s1", info.siteId);
        assertNull(info.userId);
        // Null for another path of the tracking host whose only field is blank, and for a buy path
        // on another host.
        assertNull(MiteNorTrackingLinkHandler.parseLinkInfo(Uri.parse("https://api.linktracker.example/c/1?pubID=%20")));
        assertNull(MiteNorTrackingLinkHandler.parseLinkInfo(Uri.parse("https://example.com/link/buy/android/com.a?pubID=7")));
    }
}
