/*
 * An example run under the test runner rather than a real test. It reads the link and an optional
 * target app id from system properties and passes them to the handler with a callback that prints
 * each event. It then plays the host, draining background work and moving the main looper 100 ms
 * at a time. The loop stops when the callback ends or after about 11 s, and the run prints the
 * activity that was started, if any.
 */
package com.mitenor.android.utils.tracking;

import static com.mitenor.android.utils.tracking.Recorder.finishBackgroundWork;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

/**
 * The library's example: an app handing it a tracking link, under Robolectric as its host.
 * mvn -q test -Dtest=TrackingLinkExample -Dlink=URL [-Dapp=TARGET_APP_ID]
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingLinkExample {
    /**
     * Set by the end callback while the loop idles the main looper, which stops the loop.
     */
    boolean ended = false;

    @Test
    public void run() throws Exception {
        Application app = Recorder.app();
        String link = System.getProperty("link");
        String targetAppId = System.getProperty("app");
        System.out.println("link: " + link + (targetAppId != null ? ", target app: " + targetAppId : ""));

        MiteNorTrackingLinkHandler handler = new MiteNorTrackingLinkHandler();
        // With no link property this passes null, and the handler then never calls back, so the
        // loop runs its full 11 s.
        handler.loadTrackingLinkInBackground(app, link != null ? Uri.parse(link) : null, targetAppId,
                new MiteNorTrackingLinkCallback() {
                    @Override
                    public void onTrackingLinkProcessingStarted() {
                        System.out.println("started");
                    }

                    @Override
                    public void onTrackingLinkProcessingEnded(MiteNorTrackingLinkEvent event) {
                        System.out.println("ended, succeeded: " + event.isSucceeded());
                        ended = true;
                    }
                });

        // the host's part: background work and the main looper with its clock, until the end or
        // past the 10 s overall timeout
        for(int ms = 0; !ended && ms <= 11000; ms += 100) {
            finishBackgroundWork();
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
        // a hop report is posted in the background
        finishBackgroundWork();

        Intent opened = shadowOf(app).getNextStartedActivity();
        System.out.println(opened != null ? "opened: " + opened.getDataString() : "no store link opened");
    }
}
