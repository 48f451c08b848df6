/*
 * Posts the tracking report parameters built by reportHops to the tracking server off the main
 * thread, ignoring whether posting succeeded.
 */
package com.mitenor.android.utils.tracking;

import android.os.AsyncTask;

class ReportTask extends AsyncTask<String, Void, Boolean> {
    final MiteNorTrackingLinkHandler owner;

    ReportTask(MiteNorTrackingLinkHandler instance) {
        owner = instance;
    }

    @Override
    protected Boolean doInBackground(String... args) {
        return owner.postHops(args[0]);
    }

    @Override
    protected void onPostExecute(Boolean reported) {
    }
}
