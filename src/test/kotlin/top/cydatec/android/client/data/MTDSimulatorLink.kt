package top.cydatec.android.client.data

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadow.api.Shadow
import sim.mtd.SimulatedMTDGamepad

/**
 * Puts a [SimulatedMTDGamepad] behind Robolectric's Bluetooth shadows: its advertisement is a scan result,
 * a GATT connection to it finds its service, each write reaches it and its answers come back as notifications.
 */
object MTDSimulatorLink {
    fun install(context: Context, gamepad: SimulatedMTDGamepad) =
        advertiseSimulatedGamepad(context, gamepad.address, gamepad.name, gamepad.scanRecord()) { attach(it, gamepad) }

    private fun attach(gatt: BluetoothGatt, gamepad: SimulatedMTDGamepad) {
        val shadow = Shadow.extract<ShadowBluetoothGatt>(gatt)
        val service = gamepad.service()
        val notify = service.getCharacteristic(SimulatedMTDGamepad.NOTIFY_UUID)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(notify)
        val app = shadow.gattCallback
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) = app.onConnectionStateChange(gatt, status, newState)
            override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(gatt, mtu, status)
            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)
            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) = app.onDescriptorWrite(gatt, descriptor, status)
            override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) =
                app.onCharacteristicChanged(gatt, characteristic, value)
            @Suppress("DEPRECATION")
            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                // The acknowledgement comes after the write call has returned; the answers as the gamepad takes the write.
                afterConnectionInterval { app.onCharacteristicWrite(gatt, characteristic, status) }
                gamepad.onWrite(characteristic.value).forEach { app.onCharacteristicChanged(gatt, notify, it) }
            }
        })
        // The link comes up once connectGatt has returned, as with a real device.
        Handler(Looper.getMainLooper()).post { shadow.notifyConnection(gamepad.address) }
        // A reboot drops the link once its reply has gone out.
        gamepad.onReboot = { Handler(Looper.getMainLooper()).post { shadow.notifyDisconnection(gamepad.address) } }
    }

    /** Sends an input report of the gamepad to the connected app. */
    fun sendInputReport(gatt: BluetoothGatt, gamepad: SimulatedMTDGamepad, original: ByteArray) {
        val shadow = Shadow.extract<ShadowBluetoothGatt>(gatt)
        val notify = gatt.getService(SimulatedMTDGamepad.SERVICE_UUID).getCharacteristic(SimulatedMTDGamepad.NOTIFY_UUID)
        shadow.gattCallback.onCharacteristicChanged(gatt, notify, gamepad.inputReport(original))
    }
}
