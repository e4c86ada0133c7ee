// Stand-in for Bugsnag (com.bugsnag.android), written from the project's callers: crash reporting is not rebuilt; start is logged and nothing is sent.
package com.bugsnag.android;

import android.content.Context;
import android.util.Log;

public final class Bugsnag {
    private static volatile boolean started;

    private Bugsnag() {
    }

    public static void start(Context context) {
        if (started) {
            Log.w("Bugsnag", "start: already started");
            return;
        }
        started = true;
        Log.i("Bugsnag", "start(" + context.getPackageName() + "): stand-in, no crash reports are sent");
    }
}
