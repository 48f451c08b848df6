package com.mitenor.android.utils.tracking;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

/**
 * Resolves the first hop by plain HTTP off the main thread, only for tracking-server URLs. Other
 * URLs pass through unchanged to onPostExecute.
 */
class HopResolver extends AsyncTask<String, Void, String> {
    final MiteNorTrackingLinkHandler handler;
    final Context context;

    HopResolver(MiteNorTrackingLinkHandler handler, Context context) {
        this.handler = handler;
        this.context = context;
    }

    @Override
    protected String doInBackground(String... args) {
        String url = args[0];
        try {
            if(MiteNorTrackingLinkHandler.isMiteNorUrl(url)) {
                handler.addHop(url, false);
                url = MiteNorTrackingLinkHandler.fetchRedirectLocation(url, handler);
            }
        } catch(Exception ex) {
            Log.e("MiteNorTrackingLink", "Failed to process the initial MiteNor hop of the tracking link.", ex);
        }
        return url;
    }

    @Override
    protected void onPostExecute(String url) {
        try {
            // Null means the fetch failed or gave no redirect. The target app's market page is
            // opened instead, which requires linkInfo to be non-null.
            if(url == null) {
                handler.timeoutHandler.removeMessages(2);
                url = "market://details?id=" + handler.linkInfo.linkTargetAppId;
                MiteNorTrackingLinkHandler.openTrackingLink(context, url, handler, null);
            } else if(MiteNorTrackingLinkHandler.isMarketScheme(Uri.parse(url)) ||
                    MiteNorTrackingLinkHandler.isPlayStoreUrl(Uri.parse(url)) ||
                    MiteNorTrackingLinkHandler.isIntentScheme(Uri.parse(url))) {
                // it's a straight-up market call, let's not try to process with the web browser
                handler.timeoutHandler.removeMessages(2);
                MiteNorTrackingLinkHandler.openTrackingLink(context, url, handler, null);
            } else {
                // create the background web view on first use
                if(handler.webView == null) {
                    handler.initWebView(context);
                }

                // add per-hop timeout message
                handler.timeoutHandler.sendEmptyMessageDelayed(1, 4000);
                handler.addHop(url, false);

                // if it doesn't have a market scheme it's likely html and we need to load this in
                // a background web view to continue processing the tracking link
                handler.webView.loadUrl(url);
            }
        } catch(Exception ex) {
            Log.e("MiteNorTrackingLink", "Failed to process the next hop of the tracking link.", ex);
        }
    }
}
