/*
 * Drives BleManager's ZX connect against the start's simulated gamepads, then uses the SDK's
 * BleUtils and ListenerManager to read the key map, remap one key and read the map back. Each step
 * is started asynchronously and finishes in a callback that sets a local flag or list, and the
 * private until pumps the main looper until that flag holds. The steps must run in order: connect,
 * read the old map, write, wait for the write's acknowledgement, then read the new map.
 */
package top.cydatec.android.client.data

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dorravo.sdk.interf.OnReadDataListener
import com.dorravo.sdk.util.common.BleUtils
import com.dorravo.sdk.util.common.ListenerManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import top.cydatec.android.client.StartGamepads
import top.cydatec.android.client.data.model.Device

// The ZX path (BleManager over the ble.gatt SDK), with the start's simulated gamepads all in reach.
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class BleManagerTest {
    /**
     * The shared Robolectric application; permissions and Bluetooth state set on it stay in place
     * for the whole test.
     */
    private val context = ApplicationProvider.getApplicationContext<Application>()

    /** Runs the main looper (the SDK starts its first reads from a thread of its own) until [done] holds. */
    private fun until(done: () -> Boolean) {
        // At most 1000 rounds, each sleeping at least 1 ms of real time and advancing the looper
        // by 20 ms, so a condition still false after about 20 s of looper time fails the test.
        repeat(1000) {
            if (done()) return
            Thread.sleep(1)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        fail("timed out")
    }

    @Test
    fun connectsReadsInfoAndReadsBackAKeyChange() {
        StartGamepads.install(context)
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // The GMACRO gamepad is on the phone as GMacroManager looks for it.
        assertNotNull(GMacroManager.searchBluetoothDevice(context, listOf("IINE Gamepad BLE")))

        // Set only by the scanFinished callback; the device info is read only after it, so it is
        // already published.
        var finished = false
        val device = Device(name = "Gamepad 100F-2002", image = "", desc = "", vid = "100f", pid = "2002", platform = "zx")
        BleManager.scanAndConnectDevice(context, device, scanFinished = { finished = true })
        until { finished }
        // The !! fails the test if the connect finished without publishing device info.
        val info = BleManager.deviceInfoState.value!!
        assertEquals(listOf("100f", "2002", "1.23"), listOf(info.vid, info.pid, info.version))

        // Both stay null until the listener delivers; until waits on exactly that, and toList
        // stores a copy of what was received.
        var before: List<Int>? = null
        var after: List<Int>? = null
        var written = false
        // The interface needs every method; only the two key-change lists are recorded, the rest
        // are empty.
        ListenerManager.getInstance().setOnChangeKeyReadDataListener(object : OnReadDataListener {
            override fun receiveDeviceBeforeKeyChangeList(list: ArrayList<Int>) { before = list.toList() }
            override fun receiveDeviceAfterKeyChangeList(list: ArrayList<Int>) { after = list.toList() }
            override fun receiveDeviceSupportMacroList(macroList: ArrayList<Int>) {}
            override fun receiveDeviceSupportTurboList(turboList: ArrayList<Int>, canChangedList: ArrayList<Int>) {}
            override fun receiveDeviceCanChangedList(list: ArrayList<Int>) {}
            override fun receiveDeviceTurboData(turboData: ArrayList<Int>, turboValue: ArrayList<Int>, keyId: Int) {}
            override fun receiveDeviceLamplightData(lightData: String) {}
            override fun receiveDeviceMacroData(macroData: String) {}
            override fun receiveDeviceMotorData(motorData: String) {}
            override fun receiveDeviceTriggerData(triggerData: String) {}
            override fun receiveDeviceRockerData(rockerData: String) {}
        })
        // Only a write result of 1 sets written; any other value leaves it false and the wait
        // below times out.
        ListenerManager.getInstance().setOnChangeKeyWriteDataListener { written = it == 1 }
        BleUtils.getInstance().readDeviceBeforeKeyChangeList()
        until { before != null }
        // A (1) sends B (2) from now on; the other keys stay.
        val remapped = ArrayList(before!!).apply { this[0] = 2 }
        // The old list is passed as a fresh copy next to the new one; with before = [1, ...] the
        // write sends [2, ...].
        BleUtils.getInstance().writeDeviceKeyChangeData(ArrayList(before!!), remapped)
        until { written }
        // Read only after the write was acknowledged, so the list read back has to show the remap.
        BleUtils.getInstance().readDeviceAfterKeyChangeList()
        until { after != null }
        assertEquals(remapped, after)
    }
}
