package com.mitenor.android.utils.tracking;

/**
 * Receives the processing events of a tracking link, on the main thread.
 */
public interface MiteNorTrackingLinkCallback {

    /**
     * Called once the tracking link was taken for processing.
     */
    void onTrackingLinkProcessingStarted();

    /**
     * Called when processing ended; the event says whether a store link was opened.
     */
    void onTrackingLinkProcessingEnded(MiteNorTrackingLinkEvent event);
}
