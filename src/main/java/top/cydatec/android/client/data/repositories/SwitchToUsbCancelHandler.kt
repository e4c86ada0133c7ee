package top.cydatec.android.client.data.repositories

import android.util.Log

/**
 * Cancel handler for switchToUsb operation
 */
internal val SwitchToUsbCancelHandler: (Throwable?) -> Unit = {
    Log.w("GMacroProfileRepository", "switchToUsb: Operation cancelled")
}
