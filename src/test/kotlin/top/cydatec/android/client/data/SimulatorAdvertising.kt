package top.cydatec.android.client.data

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Puts a simulated gamepad in Bluetooth reach under Robolectric's shadows: its advertisement is a scan result
 * under its name, and each GATT connection to it is handed to [attach].
 */
internal fun advertiseSimulatedGamepad(context: Context, address: String, name: String, scanRecord: ByteArray, attach: (BluetoothGatt) -> Unit) {
    val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    shadowOf(adapter).setEnabled(true)
    val device = adapter.getRemoteDevice(address)
    shadowOf(device).setName(name)
    shadowOf(device).setGattConnectionInterceptor { gatt -> attach(gatt) }
    val record = ScanRecord.parseFromBytes(scanRecord)
    shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, record, -50, System.nanoTime()))
}

/**
 * The air between the app and a simulated gamepad: as with a device, a write is acknowledged (and, where the link
 * says so, answered) one connection interval after the write call has returned, on the link's own thread, as
 * Android's Bluetooth callbacks come on a thread of their own. One thread keeps the order of the writes.
 */
private val link = Executors.newSingleThreadScheduledExecutor { Thread(it, "simulated-link").apply { isDaemon = true } }

internal fun afterConnectionInterval(reply: () -> Unit) {
    link.schedule(reply, 8, TimeUnit.MILLISECONDS)
}
