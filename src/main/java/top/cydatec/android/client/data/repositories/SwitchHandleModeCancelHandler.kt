package top.cydatec.android.client.data.repositories

import android.util.Log

/**
 * Cancel handler for switchHandleMode operation
 */
internal val SwitchHandleModeCancelHandler: (Throwable?) -> Unit = {
    Log.w("GMacroProfileRepository", "switchHandleMode: Operation cancelled")
}
