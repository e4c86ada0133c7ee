package top.cydatec.android.client.data.repositories

import android.util.Log

/**
 * Cancel handler for setMacroVibration operation
 */
internal val SetMacroVibrationCancelHandler: (Throwable?) -> Unit = {
    Log.w("GMacroProfileRepository", "setMacroVibration: Operation cancelled")
}
