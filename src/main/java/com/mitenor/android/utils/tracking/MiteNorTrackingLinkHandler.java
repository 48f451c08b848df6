package com.mitenor.android.utils.tracking;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Follows a tracking link through its redirects, in a background web view where needed, until an
 * app store link is reached.  That link is then opened, and the hops taken on the way can be
 * reported back to the tracking server.
 */
public class MiteNorTrackingLinkHandler implements MiteNorTrackingLinkCallback {

    // cached result of the system market app detection
    private static Boolean marketAppFound = null;
    /**
     * marketAppFound stays null until detection runs. marketPackageName is set only when it is
     * true. Both are static, so detection happens once per process.
     */
    private static String marketPackageName = null;

    // processing state
    Context context = null;
    WebView webView = null;
    MiteNorTrackingLinkCallback callback = null;
    private String userAgent = null;
    private boolean trackingHops = true;

    // internal members
    LinkInfo linkInfo = null;
    private String appId = null;
    private String appVersion = null;
    private String targetAppId = null;
    private String campaignId = null;
    private String clickId = null;
    /**
     * Ordered TrackingLinkHop entries, replaced for every loadTrackingLink call. addHop needs it
     * to be non-null.
     */
    private List<TrackingLinkHop> hops = null;
    // message 1 is the per-hop timeout, message 2 the overall timeout
    Handler timeoutHandler = new TimeoutHandler(this, Looper.getMainLooper());

    public MiteNorTrackingLinkHandler() {
        this(true);
    }

    public MiteNorTrackingLinkHandler(boolean trackingHops) {
        setTrackingHops(trackingHops);
    }

    /**
     * Builds a VIEW intent for uri. When a system app handles market links, that app's launch
     * intent is used, so the link opens there and not in another store or a chooser. Otherwise a
     * plain VIEW intent is returned.
     */
    private static Intent buildViewIntent(Intent intent, Uri uri, PackageManager pm) {
        if(marketAppFound == null) {
            detectMarketApp(pm);
        }
        if(marketAppFound) {
            // The market query only finds which activities handle the market scheme. The package
            // id in it is never opened.
            List<ResolveInfo> resInfoList = pm.queryIntentActivities(
                    new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.test")), 0);
            for(ResolveInfo resolveInfo : resInfoList) {
                if(resolveInfo.activityInfo.packageName.equals(marketPackageName)) {
                    // The launch intent keeps its target component; only the action and data are
                    // swapped so that app receives uri.
                    intent = pm.getLaunchIntentForPackage(marketPackageName);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    return intent;
                }
            }
        }
        intent = new Intent(Intent.ACTION_VIEW, uri);
        return intent;
    }

    /**
     * Returns null for hosts other than the tracking server, or when no field is present. For a
     * buy link, the last path segment is both buyLinkId and linkTargetAppId. Example:
     * ".../link/buy/android/com.a?pubID=7" gives "com.a" for both and pubId "7".
     */
    static LinkInfo parseLinkInfo(Uri uri) {
        LinkInfo result = null;
        if(uri != null && isMiteNorLink(uri)) {
            result = new LinkInfo();
            if(uri.getPath() != null && uri.getPath().contains("link/buy")) {
                result.buyLinkId = result.linkTargetAppId = trimToNull(uri.getLastPathSegment());
            }
            result.pubId = trimToNull(uri.getQueryParameter("pubID"));
            result.siteId = trimToNull(uri.getQueryParameter("siteID"));
            result.userId = trimToNull(uri.getQueryParameter("uid"));
            if(result.isAllNull()) {
                result = null;
            }
        }
        return result;
    }

    /**
     * Returns the text between the first `before` and the next `after`. Returns null when either
     * is missing or the text would be empty. Example: ("package=com.a;end", "package=", ";") gives
     * "com.a".
     */
    private static String extractBetween(String source, String before, String after) {
        String result = null;
        int start = source.indexOf(before);
        if(start >= 0) {
            start += before.length();
            if(start < source.length()) {
                int end = source.indexOf(after, start);
                if(end > start) {
                    result = source.substring(start, end);
                }
            }
        }
        return result;
    }

    /**
     * Caching is turned off so every hop is fetched again and redirects are not replayed from
     * cache.
     */
    void initWebView(Context context) {
        webView = new WebView(context);
        configureWebView(context, webView, new TrackingWebViewClient(this));

        // disable caching
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    }

    /**
     * A null webView is ignored. JavaScript and automatic window opening are enabled because
     * tracking pages may redirect by script.
     */
    static void configureWebView(Context context, WebView webView, WebViewClient webViewClient) {
        if(webView != null) {
            // enable web contents debugging for debuggable apps on KitKat and above
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && context != null
                    && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                WebView.setWebContentsDebuggingEnabled(true);
            }

            // enable javascript, automatic window opening and DOM storage
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webView.getSettings().setDomStorageEnabled(true);
            // Below KitKat, DOM storage needs an explicit database path. context must be non-null
            // on those versions.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                File databasesDirectory = context.getDir("databases", Context.MODE_PRIVATE);
                webView.getSettings().setDatabasePath(databasesDirectory.getPath());
            }

            // setup a special web view client if one is defined
            if(webViewClient != null) {
                webView.setWebViewClient(webViewClient);
            }
        }
    }

    /**
     * Detects whether a system (or updated system) app handles market links and remembers its
     * package name.
     */
    private static synchronized void detectMarketApp(PackageManager pm) {
        // Synchronized and checked again, so concurrent callers run detection once. The first
        // system or updated-system handler wins. Any failure is recorded as false and is not
        // retried.
        if(marketAppFound == null) {
            try {
                List<ResolveInfo> resInfoList = pm.queryIntentActivities(
                        new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.test")), 0);
                for(ResolveInfo resolveInfo : resInfoList) {
                    if((resolveInfo.activityInfo.applicationInfo.flags & (ApplicationInfo.FLAG_UPDATED_SYSTEM_APP |
                        ApplicationInfo.FLAG_SYSTEM)) != 0) {
                        marketAppFound = true;
                        marketPackageName = resolveInfo.activityInfo.packageName;
                        break;
                    }
                }
            } catch(Exception ignored) {
            }
            if(marketAppFound == null) {
                marketAppFound = false;
                marketPackageName = null;
            }
        }
    }

    /**
     * Closes the previous hop by setting its endTime, then appends the new one. loaded=true marks
     * a hop that finished at once, such as an opened store link. Requires loadTrackingLink to have
     * created hops.
     */
    void addHop(String url, boolean loaded) {
        // close open hop
        if(hops.size() > 0) {
            hops.get(hops.size() - 1).endTime = System.currentTimeMillis();
        }

        // start new consecutive hop
        TrackingLinkHop hop = new TrackingLinkHop(this);
        hop.url = url;
        hop.startTime = System.currentTimeMillis();
        if(loaded) {
            hop.endTime = hop.startTime;
        }
        hops.add(hop);
    }

    /**
     * handler may be null; then only the library headers are sent.
     */
    private static void applyRequestHeaders(HttpURLConnection httpc, MiteNorTrackingLinkHandler handler) {
        if(handler != null && handler.userAgent != null) {
            httpc.setRequestProperty("User-Agent", handler.userAgent);
        }
        httpc.setRequestProperty("MiteNor-Lib-AppID", "com.mitenor.apptapandroidutils");
        httpc.setRequestProperty("MiteNor-Lib-Version", "2.1.1");
        httpc.setRequestProperty("MiteNor-Lib-Debug", String.valueOf(false));

        // application information of the host app
        if (handler != null) {
            if (handler.appId != null) {
                httpc.setRequestProperty("MiteNor-App-AppID", handler.appId);
            }
            if (handler.appVersion != null) {
                httpc.setRequestProperty("MiteNor-App-Version", handler.appVersion);
            }
        }
    }

    /**
     * Reports only when tracking is on, at least one hop exists, and the server supplied both a
     * campaign and a target app id. totalTime runs from the first hop's start to the last hop's
     * end, or to now if that hop is open. Example: start 1000, end 0, now 3500 gives 2500.
     */
    void reportHops(boolean timedOut) {
        if(trackingHops && hops != null && hops.size() != 0 && campaignId != null && targetAppId != null) {
            long totalTime = hops.get(hops.size() - 1).endTime;
            totalTime = totalTime < 1 ? System.currentTimeMillis() : totalTime;
            totalTime -= hops.get(0).startTime;
            String[] hopUrls = new String[hops.size()];
            for(int i=0; i<hops.size(); i++) {
                hopUrls[i] = hops.get(i).url;
            }
            String params;
            try {
                params = "pubID=" + URLEncoder.encode(linkInfo != null && linkInfo.pubId != null ? linkInfo.pubId : "", "UTF-8");
                params += "&siteID=" + URLEncoder.encode(linkInfo != null && linkInfo.siteId != null ? linkInfo.siteId : "", "UTF-8");
                params += "&userID=" + URLEncoder.encode(linkInfo != null && linkInfo.userId != null ? linkInfo.userId : "", "UTF-8");
                params += "&targetAppID=" + URLEncoder.encode(targetAppId != null ? targetAppId : "", "UTF-8");
                params += "&clickID=" + URLEncoder.encode(clickId != null ? clickId : "", "UTF-8");
                params += "&campaignID=" + URLEncoder.encode(campaignId != null ? campaignId : "", "UTF-8");
                // Every hop becomes its own trackedHops parameter, in visiting order.
                for(String hopUrl : hopUrls) {
                    params += "&trackedHops=" + URLEncoder.encode(hopUrl, "UTF-8");
                }
                params += "&totalTime=" + totalTime;
                params += "&timedOut=" + timedOut;
            } catch(Exception ex) {
                Log.e("MiteNorTrackingLink", "Failed to created the parameters for the tracking report.", ex);
                return;
            }
            // The post runs off the main thread.
            new ReportTask(this).execute(params);
        }
    }


    /**
     * Returns true only when a store activity was started. Other URLs return false and are left to
     * the web view. Every store-link outcome ends with finishLoading.
     */
    static boolean openTrackingLink(Context context, String url, MiteNorTrackingLinkCallback callback, WebView webView) {
        boolean result = false;
        if(url != null) {
            Uri uri = Uri.parse(url);
            String targetAppId = null;

            // when called for a handler, use the target app ID of its link info
            MiteNorTrackingLinkHandler handler;
            if(callback instanceof MiteNorTrackingLinkHandler) {
                handler = (MiteNorTrackingLinkHandler)callback;
                targetAppId = handler.linkInfo != null ? handler.linkInfo.linkTargetAppId : null;

                // if the app ID on the URL doesn't match in this case, then send it to the
                // target app ID instead
                LinkInfo linkInfo = parseLinkInfo(uri);
                // A buy link for another app is redirected to the target app's market page.
                if(linkInfo != null && linkInfo.buyLinkId != null && targetAppId != null &&
                        !linkInfo.buyLinkId.equals(targetAppId)) {
                    uri = Uri.parse("market://details?id=" + targetAppId);
                }
            }

            // store links are opened with an activity instead of the web view
            boolean isPlayUrl = isPlayStoreUrl(uri);
            boolean isMarketScheme = isMarketScheme(uri);
            boolean isIntentScheme = isIntentScheme(uri);
            if(isMarketScheme || isPlayUrl || isIntentScheme) {
                if(isIntentScheme) {
                    uri = marketUriFromIntent(uri);
                }

                // if the app ID of the store link differs from the target app ID, or an intent
                // link names no package, open the target app's market page instead
                if(targetAppId != null && (uri == null || !targetAppId.equals(uri.getQueryParameter("id")))) {
                    uri = Uri.parse("market://details?id=" + targetAppId);
                }

                // prefer the system market app when one was found
                Intent intent = buildViewIntent(null, uri, context.getPackageManager());

                try {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    result = true;
                    finishLoading(callback, webView, true);
                } catch(ActivityNotFoundException ex) {
                    if(isMarketScheme) {
                        url = uri.toString().replace("market://details", "http://play.google.com/store/apps/details");
                        result = openTrackingLink(context, url, callback, webView);
                    } else {
                        finishLoading(callback, webView, false);
                    }
                } catch(Exception ex) {
                    Log.e("MiteNorTrackingLink", "Unable to start activity for URL: " + url, ex);
                    result = false;
                    finishLoading(callback, webView, false);
                }
            }
        }
        return result;
    }

    /**
     * " a " gives "a". Blank or null gives null.
     */
    static String trimToNull(String value) {
        String result = null;
        if(value != null) {
            value = value.trim();
            result = value.isEmpty() ? null : value;
        }
        return result;
    }

    /**
     * Makes one request without following redirects. It returns Location only for 301 or 302, and
     * null for any other status or failure. It also overwrites the handler's campaign, click and
     * target ids with the response headers, which become null when those headers are absent.
     */
    static String fetchRedirectLocation(String url, MiteNorTrackingLinkHandler handler) {
        String result = null;
        HttpURLConnection httpc = null;
        try {
            httpc = (HttpURLConnection)new URL(url).openConnection();
            applyRequestHeaders(httpc, handler);
            httpc.setConnectTimeout(4000);
            httpc.setReadTimeout(4000);
            httpc.setInstanceFollowRedirects(false);
            // The request is sent here. Error statuses throw, and the catch turns that into null.
            httpc.getInputStream();
            int status = httpc.getResponseCode();
            if(status == HttpURLConnection.HTTP_MOVED_TEMP
                    || status == HttpURLConnection.HTTP_MOVED_PERM)
                result = httpc.getHeaderField("Location");
            if(handler != null) {
                handler.campaignId = httpc.getHeaderField("MiteNor-CampaignID");
                handler.clickId = httpc.getHeaderField("MiteNor-ClickID");
                handler.targetAppId = httpc.getHeaderField("MiteNor-AppID");
            }
        } catch(Exception ex) {
            Log.e("MiteNorTrackingLink", "Exception making MiteNor fetch", ex);
            result = null;
        } finally {
            if(httpc != null) {
                httpc.disconnect();
            }
        }
        return result;
    }

    /**
     * Stopping and blanking the web view keeps a page in progress from redirecting further after
     * the outcome is known.
     */
    static void finishLoading(MiteNorTrackingLinkCallback callback, WebView webView, boolean succeeded) {
        if (webView != null) {
            Log.d("MiteNorTrackingLink", "Handle loading finished, stopped loading current page, loaded blank page");
            webView.stopLoading();
            webView.loadUrl("about:blank");
        }
        if (callback != null) {
            callback.onTrackingLinkProcessingEnded(new MiteNorTrackingLinkEvent(succeeded));
        }
    }

    static boolean isMiteNorLink(Uri uri) {
        // Suffix match, so subdomains of the tracking host count too.
        return uri != null && uri.getHost() != null && uri.getHost().endsWith("linktracker.example");
    }

    /**
     * Accepts paths with or without a leading slash. "/link/buy" alone, without a trailing slash,
     * is false.
     */
    static boolean isBuyLinkPath(Uri uri) {
        boolean result = false;
        if(uri != null) {
            String path = uri.getPath();
            if(path != null) {
                if(!path.startsWith("/")) {
                    path = '/' + path;
                }
                result = path.startsWith("/link/buy/");
            }
        }
        return result;
    }

    static boolean isMiteNorUrl(String url) {
        return url != null && isMiteNorLink(Uri.parse(url));
    }

    static boolean isPlayStoreUrl(Uri uri) {
        return uri != null && ("play.google.com".equals(uri.getHost()) || "market.android.com".equals(uri.getHost()));
    }

    /**
     * Runs on the ReportTask background thread. Returns true only for status 200; the response
     * body is read and discarded.
     */
    boolean postHops(String params) {
        BufferedReader br = null;
        OutputStreamWriter wr = null;
        HttpURLConnection httpc = null;
        boolean success = false;
        try {
            httpc = (HttpURLConnection)new URL("https://api.linktracker.example/log/hops").openConnection();
            applyRequestHeaders(httpc, this);
            httpc.setRequestMethod("POST");
            httpc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpc.setDoOutput(true);
            wr = new OutputStreamWriter(httpc.getOutputStream());
            wr.write(params);
            wr.flush();
            wr.close();
            if(httpc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                br = new BufferedReader(new InputStreamReader(httpc.getInputStream()));
                StringBuffer responseBody = new StringBuffer();
                String line;
                while((line = br.readLine()) != null) {
                    responseBody.append(line + "\n");
                }
                br.close();
                success = true;
            } else {
                Log.e("MiteNorTrackingLink", "Failed attempting to post tracking hop data to server.  Response = " +
                        httpc.getResponseCode() + " : " + httpc.getResponseMessage());
                success = false;
            }
        } catch(Exception ex) {
            Log.e("MiteNorTrackingLink", "Failed attempting to post tracking hop data to server.", ex);
            success = false;
        } finally {
            if(wr != null) {
                try { wr.close(); } catch(Exception ignored) {}
            }
            if(br != null) {
                try { br.close(); } catch(Exception ignored) {}
            }
            if(httpc != null) {
                httpc.disconnect();
            }
        }
        return success;
    }

    static boolean isMarketScheme(Uri uri) {
        return uri != null && "market".equals(uri.getScheme());
    }

    static boolean isIntentScheme(Uri uri) {
        return uri != null && "intent".equals(uri.getScheme());
    }

    /**
     * For intent links, takes the package= value from the fragment. Otherwise takes the id query
     * parameter.
     */
    static String getPackageFromUri(Uri uri) {
        String result = null;
        if(uri != null) {
            if(isIntentScheme(uri)) {
                String fragment = uri.getFragment();
                if(fragment != null) {
                    result = extractBetween(fragment, "package=", ";");
                }
            } else {
                result = uri.getQueryParameter("id");
            }
        }
        return result;
    }

    private static Uri marketUriFromIntent(Uri uri) {
        Uri result = null;
        String referrer = null;

        // scrape from fragment
        String fragment = uri.getFragment();
        if(fragment != null) {
            referrer = extractBetween(fragment, "market_referrer=", ";");
            String packageName = extractBetween(fragment, "package=", ";");

            if(packageName != null) {
                String url = "market://details?id=" + packageName;
                if(referrer != null) {
                    url += "&referrer=" + referrer;
                }
                result = Uri.parse(url);
            }
        }

        return result;
    }

    /**
     * Resets the per-link state. User agent and host app info are filled once per handler. This
     * creates a WebView and starts an AsyncTask, so it must run on the main thread.
     */
    void loadTrackingLink(Context context, Uri uri, LinkInfo linkInfo, MiteNorTrackingLinkCallback callback) {
        if(uri == null) {
            Log.e("MiteNorTrackingLink", "No tracking link given in the call to load tracking link in background.");
        } else if(context == null) {
            Log.e("MiteNorTrackingLink", "No application context given in the call to load tracking link in background.");
        } else {
            // set the context and callback
            this.context = context;
            this.callback = callback;

            // initialize tracking fields
            this.linkInfo = linkInfo;
            targetAppId = campaignId = clickId = null;
            hops = new ArrayList<>();

            try {
                // initialize user agent string
                if(userAgent == null) {
                    userAgent = new WebView(context).getSettings().getUserAgentString();
                }

                // initialize application information
                if(appId == null) {
                    try {
                        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                        if(packageInfo != null) {
                            appId = packageInfo.packageName;
                            appVersion = packageInfo.versionName;
                        }
                    } catch(Exception ignored) {}
                }

                // turn intent links into market links, and store links with known link info
                // into buy links on the tracking server
                if(isIntentScheme(uri)) {
                    Uri marketUri = marketUriFromIntent(uri);
                    uri = marketUri == null ? uri : marketUri;
                }
                // Store links with known link info are sent through a buy link on the tracking
                // server, so the click is counted there. Missing pub and site ids get
                // placeholders.
                if((isMarketScheme(uri) || isPlayStoreUrl(uri)) && this.linkInfo != null) {
                    String linkTargetAppId = this.linkInfo.linkTargetAppId;
                    if(linkTargetAppId == null) {
                        linkTargetAppId = getPackageFromUri(uri);
                    }
                    if(linkTargetAppId != null) {
                        String uriStr = String.format("%s/link/buy/android/%s?pubID=%s&siteID=%s",
                                "https://api.linktracker.example", linkTargetAppId,
                                this.linkInfo.pubId != null ? this.linkInfo.pubId : "PUB_ID_PLACEHOLDER",
                                this.linkInfo.siteId != null ? this.linkInfo.siteId : "SITE_ID_PLACEHOLDER");
                        uri = Uri.parse(uriStr);
                    }
                }

                // kick off the processing of the link starting with the overall timeout and
                // then the actual hop resolver
                timeoutHandler.sendEmptyMessageDelayed(2, 10000);
                new HopResolver(this, context).execute(uri.toString());
                if(this.callback != null) {
                    this.callback.onTrackingLinkProcessingStarted();
                }
            } catch(Exception ex) {
                Log.e("MiteNorTrackingLink", "Failed to load the tracking link in the background.", ex);
            }
        }
    }

    /**
     * Simple accessor for the tracking hops boolean.
     */
    public boolean isTrackingHops() {
        return trackingHops;
    }

    /**
     * Loads the given tracking link in the background, following its redirects until an app store
     * link is reached, which is then opened.
     * @param context Application context.
     * @param linkUri Tracking link to process.
     */
    public void loadTrackingLinkInBackground(Context context, Uri linkUri) {
        loadTrackingLinkInBackground(context, linkUri, null, null);
    }

    /**
     * Loads the given tracking link in the background, following its redirects until an app store
     * link is reached, which is then opened.
     * @param context Application context.
     * @param linkUri Tracking link to process.
     * @param callback Callback that receives processing events.
     */
    public void loadTrackingLinkInBackground(Context context, Uri linkUri, MiteNorTrackingLinkCallback callback) {
        loadTrackingLinkInBackground(context, linkUri, null, callback);
    }

    /**
     * Loads the given tracking link in the background, following its redirects until an app store
     * link is reached, which is then opened.
     * @param context Application context.
     * @param linkUri Tracking link to process.
     * @param linkTargetAppId Application ID of the target app, used when it isn't otherwise in the URL.
     */
    public void loadTrackingLinkInBackground(Context context, Uri linkUri, String linkTargetAppId) {
        loadTrackingLinkInBackground(context, linkUri, linkTargetAppId, null);
    }

    /**
     * Loads the given tracking link in the background, following its redirects until an app store
     * link is reached, which is then opened.
     * @param context Application context.
     * @param linkUri Tracking link to process.
     * @param linkTargetAppId Application ID of the target app, used when it isn't otherwise in the URL.
     * @param callback Callback that receives processing events.
     */
    public void loadTrackingLinkInBackground(Context context, Uri linkUri, String linkTargetAppId, MiteNorTrackingLinkCallback callback) {
        if(linkUri == null) {
            Log.e("MiteNorTrackingLink", "No tracking link given in the call to load tracking link in background.");
        } else {
            LinkInfo linkInfo = null;
            try {
                // An explicit linkTargetAppId overrides a parsed one. If parsing fails, linkInfo
                // stays null and loading still goes ahead.
                linkInfo = isMiteNorLink(linkUri) ? parseLinkInfo(linkUri) : null;
                if(linkTargetAppId != null) {
                    if(linkInfo == null) {
                        linkInfo = new LinkInfo();
                    }
                    linkInfo.linkTargetAppId = linkTargetAppId;
                }
            } catch(Exception ex) {
                Log.e("MiteNorTrackingLink", "Failed to extract the link info from the given tracking link.", ex);
            }
            loadTrackingLink(context, linkUri, linkInfo, callback);
        }
    }

    @Override
    public void onTrackingLinkProcessingEnded(MiteNorTrackingLinkEvent event) {
        if(callback != null) {
            callback.onTrackingLinkProcessingEnded(event);
        }
    }

    @Override
    public void onTrackingLinkProcessingStarted() {
        if(callback != null) {
            callback.onTrackingLinkProcessingStarted();
        }
    }

    /**
     * Sets whether or not the utility should report the set of hops from the initial URL to
     * the end result.  This tracking only occurs if the server identified the anticipated target
     * application ID and the campaign ID used to service the request.
     * @param trackingHops Whether or not to report all of the tracking hops.
     */
    public void setTrackingHops(boolean trackingHops) {
        this.trackingHops = trackingHops;
    }


    static class LinkInfo {
        String buyLinkId = null;
        String linkTargetAppId = null;
        String pubId = null;
        String siteId = null;
        String userId = null;

        public boolean isAllNull() {
            return buyLinkId == null && linkTargetAppId == null && pubId == null && siteId == null && userId == null;
        }
    }

    /**
     * endTime 0 means the hop is still open.
     */
    static class TrackingLinkHop {
        final MiteNorTrackingLinkHandler owner;
        String url;
        long startTime;
        long endTime;

        TrackingLinkHop(MiteNorTrackingLinkHandler instance) {
            owner = instance;
        }
    }
}
