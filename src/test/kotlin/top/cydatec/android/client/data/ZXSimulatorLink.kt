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
import sim.zx.SimulatedZXGamepad

/**
 * Puts a [SimulatedZXGamepad] behind Robolectric's Bluetooth shadows: its advertisement is a scan result, a GATT
 * connection to it finds its service, each write reaches it and its answers come back as notifications.
 */
object ZXSimulatorLink {
    fun install(context: Context, gamepad: SimulatedZXGamepad) =
        advertiseSimulatedGamepad(context, gamepad.address, gamepad.name, gamepad.scanRecord()) { attach(it, gamepad) }

    internal fun attach(gatt: BluetoothGatt, gamepad: SimulatedZXGamepad) {
        val shadow = Shadow.extract<ShadowBluetoothGatt>(gatt)
        val service = gamepad.service()
        val notify = service.getCharacteristic(SimulatedZXGamepad.NOTIFY_UUID)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(notify)
        val app = shadow.gattCallback
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) = app.onConnectionStateChange(gatt, status, newState)
            // Robolectric reports the services inside discoverServices(); a device answers later, after the SDK has
            // armed its connect timeout, which the answer then cancels.
            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                Handler(Looper.getMainLooper()).post { app.onServicesDiscovered(gatt, status) }
            }
            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) = app.onDescriptorWrite(gatt, descriptor, status)
            override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(gatt, mtu, status)
            override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
                // The SDK reads the value from the characteristic (the older callback), as Android sets it before calling.
                @Suppress("DEPRECATION")
                characteristic.value = value
                app.onCharacteristicChanged(gatt, characteristic, value)
            }
            @Suppress("DEPRECATION")
            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                // The gamepad acknowledges and answers after the write call has returned, as a device does.
                val answers = gamepad.onWrite(characteristic.value)
                Handler(Looper.getMainLooper()).post {
                    app.onCharacteristicWrite(gatt, characteristic, status)
                    answers.forEach { onCharacteristicChanged(gatt, notify, it) }
                }
            }
        })
        // The link comes up once connectGatt has returned, as with a real device.
        Handler(Looper.getMainLooper()).post { shadow.notifyConnection(gamepad.address) }
    }

    /** Sends a key report of the gamepad (only in operation mode) to the connected app. */
    fun sendKeyReport(gatt: BluetoothGatt, gamepad: SimulatedZXGamepad, keys: List<Int>, pressed: Boolean = true) {
        val shadow = Shadow.extract<ShadowBluetoothGatt>(gatt)
        val notify = gatt.getService(SimulatedZXGamepad.SERVICE_UUID).getCharacteristic(SimulatedZXGamepad.NOTIFY_UUID)
        gamepad.keyReport(keys, pressed)?.let { shadow.gattCallback.onCharacteristicChanged(gatt, notify, it) }
    }
}
