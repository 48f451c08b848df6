/*
 * Turns the handler's asynchronous work into plain calls. load hands a link over,
 * finishBackgroundWork runs the work it queued, and nextOpenedLink reads what it started. events
 * keeps the callback order for assertions.
 */
package com.mitenor.android.utils.tracking;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: the app's callback, recording "started" and "ended(true|false)" in order, and the
 * host's part of running the background work and the main looper.
 */
class Recorder implements MiteNorTrackingLinkCallback {
    final List<String> events = new ArrayList<>();

    @Override
    public void onTrackingLinkProcessingStarted() {
        events.add("started");
    }

    @Override
    public void onTrackingLinkProcessingEnded(MiteNorTrackingLinkEvent event) {
        events.add("ended(" + event.isSucceeded() + ")");
    }

    /** Hands link to handler as an app would, with this as the callback; returns the link opened. */
    String load(MiteNorTrackingLinkHandler handler, String link, String targetAppId) throws Exception {
        handler.loadTrackingLinkInBackground(app(), Uri.parse(link), targetAppId, this);
        finishBackgroundWork();
        return nextOpenedLink();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Waits for the AsyncTasks queued so far, then runs what they posted to the main looper. */
    static void finishBackgroundWork() throws Exception {
        // A no-op task on the serial executor completes only after every task queued before it, so
        // waiting on it waits for them. The 20 s limit turns a hang into a failure.
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        marker.get(20, TimeUnit.SECONDS);
        // idle runs only tasks already due; delayed ones such as timeouts need the clock advanced.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The link of the next activity started, checking it is a new task's VIEW intent. */
    static String nextOpenedLink() {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        if(intent == null) {
            return null;
        }
        // Starting an activity from an application context needs FLAG_ACTIVITY_NEW_TASK, so a
        // missing flag fails the test.
        if(!Intent.ACTION_VIEW.equals(intent.getAction()) || (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == 0) {
            throw new AssertionError("not a new task's VIEW intent: " + intent);
        }
        return intent.getDataString();
    }
}
