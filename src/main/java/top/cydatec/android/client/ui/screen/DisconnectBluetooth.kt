/*
 * Suspending helper that asks the shared Bluetooth manager to disconnect.
 */
package top.cydatec.android.client.ui.screen

import top.cydatec.android.client.data.CommonBluetoothManager

/**
 * 断开蓝牙连接
 */
suspend fun disconnectBluetooth() {
    CommonBluetoothManager.disconnectDevice()
}
