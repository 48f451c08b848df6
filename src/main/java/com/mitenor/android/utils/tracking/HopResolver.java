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
        MiteNorTrackingLinkHandler instance = handler;
        try {
            if(MiteNorTrackingLinkHandler.isMiteNorUrl(url)) {
                instance.addHop(url, false);
                url = MiteNorTrackingLinkHandler.fetchRedirectLocation(url, instance);
            }
        } catch(Exception ex) {
            Log.e("MiteNorTrackingLink", "Failed to process the initial MiteNor hop of the tracking link.", ex);
        }
        return url;
    }

    @Override
    protected void onPostExecute(String url) {
        MiteNorTrackingLinkHandler instance = handler;
        try {
            // Null means the fetch failed or gave no redirect. The target app's market page is
            // opened instead, which requires linkInfo to be non-null.
            if(url == null) {
                instance.timeoutHandler.removeMessages(2);
                url = "market://details?id=" + instance.linkInfo.linkTargetAppId;
                MiteNorTrackingLinkHandler.openTrackingLink(context, url, instance, null);
            } else if(MiteNorTrackingLinkHandler.isMarketScheme(Uri.parse(url)) ||
                    MiteNorTrackingLinkHandler.isPlayStoreUrl(Uri.parse(url)) ||
                    MiteNorTrackingLinkHandler.isIntentScheme(Uri.parse(url))) {
                // it's a straight-up market call, let's not try to process with the web browser
                instance.timeoutHandler.removeMessages(2);
                MiteNorTrackingLinkHandler.openTrackingLink(context, url, instance, null);
            } else {
                // create the background web view on first use
                if(instance.webView == null) {
                    instance.initWebView(context);
                }

                // add per-hop timeout message
                instance.timeoutHandler.sendEmptyMessageDelayed(1, 4000);
                instance.addHop(url, false);

                // if it doesn't have a market scheme it's likely html and we need to load this in
                // a background web view to continue processing the tracking link
                instance.webView.loadUrl(url);
            }
        } catch(Exception ex) {
            Log.e("MiteNorTrackingLink", "Failed to process the next hop of the tracking link.", ex);
        }
    }
}
