package top.cydatec.android.client.utils

import android.app.AppOpsManager
import android.content.Context
import android.os.Process

/**
 * Whether the user granted usage access, which reading the foreground app needs.
 */
object UsageStatsPermissionHelper {
    fun hasPermission(context: Context): Boolean {
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // checkOpNoThrow is deprecated from API 29 but is the one call that exists from API 26.
        @Suppress("DEPRECATION")
        val mode = appOps.checkOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS,
            Process.myUid(),
            context.packageName
        )
        return mode == AppOpsManager.MODE_ALLOWED
    }
}
