package top.cydatec.android.client.data

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.os.Handler
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import ble.gatt.BleConnectionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import sim.zx.SimulatedZXGamepad
import top.cydatec.android.client.data.model.Device
import top.cydatec.android.client.ui.until

// The ZX connect (BleManager over the ble.gatt SDK) with a link that fails or drops on the way; a class of its own, as
// the SDK's and BleManager's state outlive a test.
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class BleManagerDropTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun aFailedConnectAndADropWhileConnectingStillEndConnected() {
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val gamepad = SimulatedZXGamepad()
        ZXSimulatorLink.install(context, gamepad)
        val remote = context.getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteDevice(gamepad.address)
        // The first connect fails before any service is found; the later ones reach the gamepad.
        var attempts = 0
        shadowOf(remote).setGattConnectionInterceptor { gatt ->
            if (attempts++ == 0) {
                val app = shadowOf(gatt).gattCallback
                Handler(Looper.getMainLooper()).post { app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED) }
            } else {
                ZXSimulatorLink.attach(gatt, gamepad)
            }
        }

        var finished = false
        val device = Device(name = "Gamepad 100F-2002", image = "", desc = "", vid = "100f", pid = "2002", platform = "zx")
        BleManager.scanAndConnectDevice(context, device, scanFinished = { finished = true })
        // The link drops as soon as the services are found, before the connect wait has ended.
        until { BleConnectionManager.getInstance().isConnected }
        shadowOf(BleConnectionManager.getInstance().gatt).notifyDisconnection(gamepad.address)
        until { finished }

        assertEquals("2002", BleManager.deviceInfoState.value!!.pid)
        val gatts: List<BluetoothGatt> = shadowOf(remote).bluetoothGatts
        assertEquals(3, gatts.size)
        assertTrue("failed links are closed", gatts.dropLast(1).all { shadowOf(it).isClosed })
    }
}
