package top.cydatec.android.client.data.repositories

import android.util.Log

/**
 * Cancel handler for switchToBluetooth operation
 */
internal val SwitchToBluetoothCancelHandler: (Throwable?) -> Unit = {
    Log.w("GMacroProfileRepository", "switchToBluetooth: Operation cancelled")
}
