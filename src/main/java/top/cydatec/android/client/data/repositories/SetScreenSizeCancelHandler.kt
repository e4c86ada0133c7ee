package top.cydatec.android.client.data.repositories

import android.util.Log

/**
 * Cancel handler for setScreenSize operation
 */
internal val SetScreenSizeCancelHandler: (Throwable?) -> Unit = {
    Log.w("GMacroProfileRepository", "setScreenSize: Operation cancelled")
}
