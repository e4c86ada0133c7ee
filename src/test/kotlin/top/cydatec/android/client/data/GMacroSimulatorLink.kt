package top.cydatec.android.client.data

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Looper
import com.quavetro.platform.controller.CommunicateController
import com.quavetro.platform.simulation.SimulatedGMacroDevice
import org.robolectric.Shadows.shadowOf

/**
 * Puts the GMACRO gamepad on the phone as Robolectric's Bluetooth shadows show it: a bonded, connected LE device
 * under its name. Its protocol lies behind the vendor SDK's stand-in (com.quavetro.platform), whose controller
 * accepts a bonded address and holds the simulated device.
 */
object GMacroSimulatorLink {
    fun install(context: Context, name: String, address: String) {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE)
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(device).setConnected(true)
        shadowOf(adapter).setBondedDevices(setOf(device))
    }

    /** Resets the simulated gamepad and connects the vendor SDK's controller to it at a bonded address. */
    fun connect(context: Application, address: String = "00:11:22:33:44:55") {
        SimulatedGMacroDevice.getInstance().reset()
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setBondedDevices(setOf(adapter.getRemoteDevice(address)))
        CommunicateController.getInstance().connect(context, address)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
