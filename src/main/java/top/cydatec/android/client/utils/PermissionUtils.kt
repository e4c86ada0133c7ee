package top.cydatec.android.client.utils

import android.Manifest
import android.os.Build

/**
 * Runtime permissions to request, by SDK level.
 */
object PermissionUtils {
    /**
     * Scanning and connecting to gamepads: the Bluetooth permissions from Android 12, before that
     * the location permission BLE scanning needs.
     */
    fun bluetoothPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

    /**
     * Posting notifications needs a runtime permission from Android 13 only.
     */
    fun notificationPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            emptyArray()
        }
}
