// Stand-in for the JieLi OTA library (com.jieli.jl_bt_ota), written from the project's callers: device authentication settings (recorded only; the stand-in performs no authentication).
package com.jieli.jl_bt_ota.impl;

import android.util.Log;

public final class RcspAuth {
    private static volatile long authTimeoutMs = 5000L;

    private RcspAuth() {
    }

    public static void setAuthTimeout(long timeoutMs) {
        authTimeoutMs = timeoutMs;
        Log.d("RcspAuth", "setAuthTimeout(" + timeoutMs + " ms) recorded; no authentication is performed");
    }
}
