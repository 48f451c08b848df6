/*
 * Checks that when an updated system app handles market links and has a launcher activity, the
 * handler sends a store link to that app's activity by component. The test registers the package,
 * both intent filters and the activity with ShadowPackageManager. It then loads a market link
 * through the two-argument overload, with no target app and no callback, and checks the component,
 * action and data of the started intent.
 */
package com.mitenor.android.utils.tracking;

import static com.mitenor.android.utils.tracking.Recorder.app;
import static com.mitenor.android.utils.tracking.Recorder.finishBackgroundWork;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Opening in the system store app, in a JVM of its own: the system store detection is cached
 * for the whole process.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemStoreAppTest {

    @Test
    public void storeLinkOpensInTheSystemStoreApp() throws Exception {
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        PackageInfo store = new PackageInfo();
        store.packageName = "com.store";
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = "com.store";
        // The test expects FLAG_UPDATED_SYSTEM_APP alone, without FLAG_SYSTEM, to be enough for
        // the package to count as the system store.
        store.applicationInfo.flags = ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
        pm.installPackage(store);
        ComponentName main = new ComponentName("com.store", "com.store.Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        pm.addIntentFilterForActivity(main, market);
        // The launcher filter gives the package a main activity. CATEGORY_DEFAULT on the market
        // filter lets implicit VIEW intents resolve to it.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);

        new MiteNorTrackingLinkHandler().loadTrackingLinkInBackground(app(), Uri.parse("market://details?id=com.a"));
        finishBackgroundWork();

        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(main, opened.getComponent());
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("market://details?id=com.a", opened.getDataString());
    }
}
