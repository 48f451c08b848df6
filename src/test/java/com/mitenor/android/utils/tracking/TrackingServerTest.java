/*
 * Robolectric tests in which the handler reaches a local HTTPS server, started once per class as a
 * child process from stubs/TrackingServer.java with one campaign registered. A daemon thread
 * copies the server's output into a queue. The queue is cleared before each test, so serverLine
 * only sees the requests and hop reports of the current test.
 */
package com.mitenor.android.utils.tracking;

import static com.mitenor.android.utils.tracking.Recorder.finishBackgroundWork;
import static com.mitenor.android.utils.tracking.Recorder.nextOpenedLink;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Links that reach the tracking server, against the stand-in of stubs/ run as a child process.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingServerTest {
    /**
     * The path matches the campaign the server is started with, so the server redirects it to the
     * landing page with campaign camp7 and app com.a.
     */
    static final String CAMPAIGN = "https://api.linktracker.example/c/spring?pubID=7&siteID=s1&uid=u1";
    static Process server;
    static final BlockingQueue<String> serverOutput = new LinkedBlockingQueue<>();
    final Recorder recorder = new Recorder();

    @BeforeClass
    public static void startServer() throws Exception {
        // Uses this JVM's java launcher on the single-file source. The relative path needs the
        // project root as working directory, and stderr is merged so start-up errors reach the
        // queue.
        server = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "stubs/TrackingServer.java", "/c/spring=camp7,com.a,https://example.com/landing")
                .redirectErrorStream(true).start();
        // Reads continuously, so the child never blocks on a full output pipe.
        Thread reader = new Thread(() -> {
            try(BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream()))) {
                for(String line; (line = in.readLine()) != null; ) {
                    serverOutput.add(line);
                }
            } catch(Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        // Fails the whole class if the listening line does not arrive.
        assertNotNull("the stand-in did not start", serverLine("tracking server stand-in listening"));
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.destroy();
        server.waitFor();
    }

    @Before
    public void forgetEarlierOutput() {
        serverOutput.clear();
    }

    /** The next line of the stand-in's output that starts with prefix, or null. */
    static String serverLine(String prefix) throws Exception {
        // Lines before a match are consumed. After 30 s without a new line it returns null, so a
        // missing request fails instead of hanging.
        for(String line; (line = serverOutput.poll(30, TimeUnit.SECONDS)) != null; ) {
            if(line.startsWith(prefix)) {
                return line;
            }
        }
        return null;
    }

    @Test
    public void buyLinkOpensTheStoreLinkTheServerRedirectsTo() throws Exception {
        assertEquals("market://details?id=com.a", recorder.load(new MiteNorTrackingLinkHandler(),
                "https://api.linktracker.example/link/buy/android/com.a?pubID=7&siteID=s1&uid=u1", null));
        assertEquals(Arrays.asList("started", "ended(true)"), recorder.events);
    }

    @Test
    public void storeLinksWithATargetAppGoThroughItsBuyLink() throws Exception {
        MiteNorTrackingLinkHandler handler = new MiteNorTrackingLinkHandler();
        // With a target app, even a market link is routed through the target's buy link, with
        // placeholder ids. A buy link for another app is requested as given, and then the target's
        // page opens.
        assertEquals("market://details?id=com.a", recorder.load(handler, "market://details?id=com.a", "com.a"));
        assertNotNull(serverLine("GET /link/buy/android/com.a?pubID=PUB_ID_PLACEHOLDER&siteID=SITE_ID_PLACEHOLDER"));
        assertEquals("market://details?id=com.a",
                recorder.load(handler, "https://api.linktracker.example/link/buy/android/com.b?pubID=7", "com.a"));
        assertNotNull(serverLine("GET /link/buy/android/com.b?pubID=7"));
    }

    @Test
    public void reachingTheStoreReportsTheHopsUnlessTrackingIsOff() throws Exception {
        for(boolean trackingHops : new boolean[] {true, false}) {
            MiteNorTrackingLinkHandler handler = new MiteNorTrackingLinkHandler(trackingHops);
            recorder.load(handler, CAMPAIGN, null);
            WebView webView = handler.webView;
            TrackingWebViewClient client = (TrackingWebViewClient)shadowOf(webView).getWebViewClient();
            assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/next"));
            assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=com.a"));
            // The report is posted in the background, so this wait must come before reading the
            // output.
            finishBackgroundWork();
            if(trackingHops) {
                String report = serverLine("report: ");
                // The hops run in order: the campaign link, the landing page from its redirect,
                // the page loaded through the client, and the store link. Campaign and click ids
                // come from the redirect headers.
                assertTrue(report, report.matches("report: \\{pubID=7, siteID=s1, userID=u1, targetAppID=com.a, "
                        + "clickID=click-\\d+, campaignID=camp7, trackedHops=" + CAMPAIGN.replace("?", "\\?")
                        + ", https://example.com/landing, https://example.com/next, market://details\\?id=com.a, "
                        + "totalTime=\\d+, timedOut=false}"));
            } else {
                // the post would have been printed before it was answered
                assertFalse(serverOutput.toString(), serverOutput.stream().anyMatch(line -> line.startsWith("report: ")));
            }
        }
    }

    @Test
    public void hopTimeoutWithATargetAppOpensItsPageAndReports() throws Exception {
        MiteNorTrackingLinkHandler handler = new MiteNorTrackingLinkHandler();
        recorder.load(handler, CAMPAIGN, "com.a");
        // Only the landing page has loaded, so 4 s without a hop hits the per-hop timeout. With a
        // target app its page opens, and the report records timedOut=true.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals("market://details?id=com.a", nextOpenedLink());
        finishBackgroundWork();
        String report = serverLine("report: ");
        assertTrue(report, report.contains("campaignID=camp7, trackedHops=" + CAMPAIGN + ", https://example.com/landing, totalTime="));
        assertTrue(report, report.endsWith("timedOut=true}"));
    }

    @Test
    public void noRedirectFromTheServerOpensTheTargetAppsPage() throws Exception {
        // The server answers 404 for an unregistered path, so there is no redirect and the
        // target's page opens instead, which counts as success.
        assertEquals("market://details?id=com.a",
                recorder.load(new MiteNorTrackingLinkHandler(), "https://api.linktracker.example/unknown?pubID=7", "com.a"));
        assertNotNull(serverLine("GET /unknown"));
        assertEquals(Arrays.asList("started", "ended(true)"), recorder.events);
    }
}
