/*
 * Passes data to sendDataInChunks for writing to writeCharacteristic on gatt, suspending until
 * that call returns.
 */
package top.cydatec.android.client.data

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic

@SuppressLint("MissingPermission")
internal suspend fun JoyMiManager.sendRawData(gatt: BluetoothGatt, writeCharacteristic: BluetoothGattCharacteristic, data: ByteArray) {
    sendDataInChunks(gatt, writeCharacteristic, data)
}
