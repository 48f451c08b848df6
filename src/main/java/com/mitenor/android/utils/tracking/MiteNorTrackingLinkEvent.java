/*
 * Immutable result handed to onTrackingLinkProcessingEnded; its one flag is fixed at construction
 * and only ever read.
 */
package com.mitenor.android.utils.tracking;

/**
 * The outcome of processing a tracking link.
 */
public class MiteNorTrackingLinkEvent {
    private final boolean succeeded;

    public MiteNorTrackingLinkEvent(boolean succeeded) {
        this.succeeded = succeeded;
    }

    /**
     * Whether a store link was opened.
     */
    public boolean isSucceeded() {
        return succeeded;
    }
}
