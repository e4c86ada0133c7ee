// Stand-in for JPush (cn.jpush.android.api), written from the project's callers: push is not rebuilt; calls are recorded and logged, no network.
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;
import cn.jiguang.api.utils.JCollectionAuth;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Registration: init records the app's package; the registration counts as done while init has been
 * called and JCollectionAuth has granted collection (the callers call init first and grant right
 * after, so an init before the grant waits for it). Until then getRegistrationID returns "". The id is
 * derived from the package name (19 hex digits), so it is stable for the app and not a fixed value.
 */
public final class JPushInterface {
    private static final String TAG = "JPushInterface";
    private static volatile String initPackage;
    private static volatile int badgeNumber;

    private JPushInterface() {
    }

    public static void init(Context context) {
        initPackage = context.getPackageName();
        Log.i(TAG, "init(" + initPackage + ") recorded"
                + (JCollectionAuth.isAuthorized() ? "" : "; registration waits for JCollectionAuth.setAuth(true)"));
    }

    public static void setBadgeNumber(Context context, int number) {
        badgeNumber = number;
        Log.i(TAG, "setBadgeNumber(" + number + ") recorded");
    }

    public static String getRegistrationID(Context context) {
        String pkg = initPackage;
        if (pkg == null || !JCollectionAuth.isAuthorized()) {
            return "";
        }
        UUID id = UUID.nameUUIDFromBytes(("jpush-registration:" + pkg).getBytes(StandardCharsets.UTF_8));
        return id.toString().replace("-", "").substring(0, 19);
    }
}
