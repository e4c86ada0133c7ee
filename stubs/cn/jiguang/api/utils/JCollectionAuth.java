// Stand-in for JPush / JiGuang (cn.jiguang.api.utils), written from the project's callers: records whether the user allowed data collection; no network.
package cn.jiguang.api.utils;

import android.content.Context;
import android.util.Log;

public final class JCollectionAuth {
    private static volatile boolean authorized;

    private JCollectionAuth() {
    }

    public static void setAuth(Context context, boolean auth) {
        authorized = auth;
        Log.i("JCollectionAuth", "setAuth(" + auth + ") recorded");
    }

    /** The stand-in's own read-back, used by JPushInterface. */
    public static boolean isAuthorized() {
        return authorized;
    }
}
