package top.cydatec.android.client.utils

import android.content.Context
import android.provider.Settings

/**
 * Whether the app may draw over other apps (the floating button and overlays).
 */
object FloatingWindowPermissionHelper {
    fun hasPermission(context: Context): Boolean = Settings.canDrawOverlays(context)
}
