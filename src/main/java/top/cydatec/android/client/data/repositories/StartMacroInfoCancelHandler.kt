package top.cydatec.android.client.data.repositories

import android.util.Log

/**
 * Cancel handler for startMacroInfo operation
 */
internal val StartMacroInfoCancelHandler: (Throwable?) -> Unit = {
    Log.w("GMacroProfileRepository", "startMacroInfo: Operation cancelled")
}
