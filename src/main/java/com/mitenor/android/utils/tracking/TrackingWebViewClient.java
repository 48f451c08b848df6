package com.mitenor.android.utils.tracking;

import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class TrackingWebViewClient extends WebViewClient {
    final MiteNorTrackingLinkHandler handler;

    TrackingWebViewClient(MiteNorTrackingLinkHandler handler) {
        this.handler = handler;
    }

    /**
     * Returning true stops the web view from loading a store link that was opened as an activity.
     * The hop is recorded as finished in that case.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean result;
        try {
            result = MiteNorTrackingLinkHandler.openTrackingLink(view.getContext(), url,
                    handler, handler.webView);
            handler.addHop(url, result);

            // a new hop was reached, so clear the pending per-hop timeout
            handler.timeoutHandler.removeMessages(1);

            // a store link was opened: stop the overall timeout and report the hops,
            // otherwise wait for the next hop
            if(result) {
                handler.timeoutHandler.removeMessages(2);
                handler.reportHops(false);
            } else {
                // Re-arms the per-hop timeout for the page now loading.
                handler.timeoutHandler.sendEmptyMessageDelayed(1, 4000);
            }
        } catch(Exception ex) {
            Log.e("MiteNorTrackingLink", "Exception in tracking web view's shouldOverrideUrlLoading()", ex);
            result = false;
        }
        return result;
    }
}
