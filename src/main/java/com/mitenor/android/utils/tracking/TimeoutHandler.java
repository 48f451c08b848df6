/*
 * Runs on the main looper and reacts to either timeout message by cancelling both timeouts and
 * stopping the web view, then opening the target app's market page and reporting the hops as timed
 * out, or ending processing as failed when no target app ID is known.
 */
package com.mitenor.android.utils.tracking;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class TimeoutHandler extends Handler {
    final MiteNorTrackingLinkHandler owner;

    TimeoutHandler(MiteNorTrackingLinkHandler instance, Looper looper) {
        super(looper);
        owner = instance;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // message 1 is the per-hop timeout, message 2 the overall timeout
        if(msg.what == 1 || msg.what == 2) {
            // Both are cleared so that the other pending timeout cannot trigger a second fallback.
            owner.timeoutHandler.removeMessages(1);
            owner.timeoutHandler.removeMessages(2);
            if(owner.webView != null) {
                owner.webView.stopLoading();
            }
            if(owner.linkInfo != null && owner.linkInfo.linkTargetAppId != null && owner.context != null) {
                String uri = "market://details?id=" + owner.linkInfo.linkTargetAppId;
                MiteNorTrackingLinkHandler.openTrackingLink(owner.context, uri, owner.callback, owner.webView);
                owner.reportHops(true);
            } else {
                MiteNorTrackingLinkHandler.finishLoading(owner.callback, owner.webView, false);
            }
        }
    }
}
