package top.cydatec.android.client.data.repositories

import android.util.Log

/**
 * Cancel handler for setMacroTrigger operation
 */
internal val SetMacroTriggerCancelHandler: (Throwable?) -> Unit = {
    Log.w("GMacroProfileRepository", "setMacroTrigger: Operation cancelled")
}
