// Stand-in for Bugsnag Performance (com.bugsnag.android.performance), written from the project's callers: performance monitoring is not rebuilt; start is logged and nothing is sent.
package com.bugsnag.android.performance;

import android.content.Context;
import android.util.Log;

public final class BugsnagPerformance {
    private static volatile boolean started;

    private BugsnagPerformance() {
    }

    public static void start(Context context) {
        if (started) {
            Log.w("BugsnagPerformance", "start: already started");
            return;
        }
        started = true;
        Log.i("BugsnagPerformance", "start(" + context.getPackageName() + "): stand-in, nothing is sent");
    }
}
