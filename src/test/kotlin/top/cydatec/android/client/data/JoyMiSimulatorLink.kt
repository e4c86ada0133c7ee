package top.cydatec.android.client.data

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothGatt
import sim.joymi.SimulatedJoyMiGamepad

/**
 * Puts a [SimulatedJoyMiGamepad] behind Robolectric's Bluetooth shadows: its advertisement is a scan result, a
 * GATT connection to it finds its services, each write is acknowledged and reaches it, and its answers come back
 * as notifications.
 */
object JoyMiSimulatorLink {
    fun install(context: Context, gamepad: SimulatedJoyMiGamepad) =
        advertiseSimulatedGamepad(context, gamepad.address, gamepad.name, gamepad.scanRecord()) { attach(it, gamepad) }

    private fun attach(gatt: BluetoothGatt, gamepad: SimulatedJoyMiGamepad) {
        val shadow = Shadow.extract<ShadowBluetoothGatt>(gatt)
        val service = gamepad.service()
        val notify = service.getCharacteristic(SimulatedJoyMiGamepad.NOTIFY_UUID)
        shadow.addDiscoverableService(service)
        val battery = gamepad.batteryService()
        // Robolectric answers a read only for a characteristic holding a value; the callback below puts in the current level.
        @Suppress("DEPRECATION")
        battery.getCharacteristic(SimulatedJoyMiGamepad.BATTERY_LEVEL_UUID).value = byteArrayOf(0)
        shadow.addDiscoverableService(battery)
        shadow.allowCharacteristicNotification(notify)
        val app = shadow.gattCallback
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) = app.onConnectionStateChange(gatt, status, newState)
            override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(gatt, minOf(mtu, gamepad.mtu), status)
            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)
            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) = app.onDescriptorWrite(gatt, descriptor, status)
            override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
                app.onCharacteristicRead(gatt, characteristic, byteArrayOf(gamepad.batteryPercent.toByte()), status)
            @Suppress("DEPRECATION")
            override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) =
                onCharacteristicRead(gatt, characteristic, characteristic.value ?: ByteArray(0), status)
            override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) =
                app.onCharacteristicChanged(gatt, characteristic, value)
            @Suppress("DEPRECATION")
            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                val written = characteristic.value
                afterConnectionInterval {
                    app.onCharacteristicWrite(gatt, characteristic, status)
                    gamepad.onWrite(written).forEach { app.onCharacteristicChanged(gatt, notify, it) }
                }
            }
        })
        // The link comes up once connectGatt has returned, as with a real device.
        Handler(Looper.getMainLooper()).post { shadow.notifyConnection(gamepad.address) }
    }

    /** Delivers notifications of the gamepad (e.g. key-test reports) to the connected app. */
    fun notify(gatt: BluetoothGatt, notifications: List<ByteArray>) {
        val shadow = Shadow.extract<ShadowBluetoothGatt>(gatt)
        val notify = gatt.getService(SimulatedJoyMiGamepad.SERVICE_UUID).getCharacteristic(SimulatedJoyMiGamepad.NOTIFY_UUID)
        notifications.forEach { shadow.gattCallback.onCharacteristicChanged(gatt, notify, it) }
    }
}
