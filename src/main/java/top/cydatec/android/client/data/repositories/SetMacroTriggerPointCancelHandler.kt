package top.cydatec.android.client.data.repositories

import android.util.Log

/**
 * Cancel handler for setMacroTriggerPoint operation
 */
internal val SetMacroTriggerPointCancelHandler: (Throwable?) -> Unit = {
    Log.w("GMacroProfileRepository", "setMacroTriggerPoint: Operation cancelled")
}
