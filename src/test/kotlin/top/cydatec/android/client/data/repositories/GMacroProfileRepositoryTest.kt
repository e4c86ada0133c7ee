/*
 * Drives the G-macro repository against the simulated G-macro device through the platform's BLE
 * controller. One test connects to a bonded address, applies settings in a start, set and complete
 * sequence, and reads them back. The other checks that without a link the setters report false and
 * queries throw. The simulated device is a shared instance, reset before each test, and the link
 * is dropped after each.
 */
package top.cydatec.android.client.data.repositories

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.quavetro.platform.controller.CommunicateController
import com.quavetro.platform.manager.BLERxManager
import com.quavetro.platform.simulation.SimulatedGMacroDevice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

// The plain Application: these run the data layer alone, without the app's start-up.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GMacroProfileRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val repository = GMacroProfileRepository()

    /** Runs a repository call; its answers arrive on the main looper, which is idled until they are in. */
    private fun <T> onDevice(block: suspend () -> T): T {
        var result: Result<T>? = null
        // Unconfined runs the block on this thread up to its first suspension, so the request is
        // sent before the looper is idled.
        CoroutineScope(Dispatchers.Unconfined).launch { result = runCatching { block() } }
        shadowOf(Looper.getMainLooper()).idle()
        // If no answer arrived while idling, result is still null and this throws. A failure
        // inside the block is rethrown as is.
        return result!!.getOrThrow()
    }

    private fun connect() {
        // The connect path needs this permission, and it finds the address among the bonded
        // devices set next.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setBondedDevices(setOf(adapter.getRemoteDevice(MAC)))
        CommunicateController.getInstance().connect(context, MAC)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Before
    fun setUp() = SimulatedGMacroDevice.getInstance().reset()

    @After
    fun tearDown() {
        BLERxManager.getInstance().disconnect()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun appliedSettingsAreReadBack() {
        connect()
        assertTrue(onDevice { repository.startMacroInfo() })
        assertTrue(onDevice { repository.setMacroKeyMapping(0xA0, 0xA1) })
        assertTrue(onDevice { repository.setMacroVibration(30, 60) })
        // One motor changes, the other keeps what the device has.
        assertTrue(onDevice { repository.setMotorState(0x01, 80) })
        assertTrue(onDevice { repository.completeMacroInfo() })

        // One mapping was set, so single() fails if none or several come back.
        val mapping = onDevice { repository.queryMapperInfo() }.macroMappings!!.single()
        assertEquals(0xA0 to 0xA1, mapping.original to mapping.mapping)
        val vibration = onDevice { repository.queryHandleInfo() }.macroVibrate!!
        assertEquals(30 to 80, vibration.vibrationLeft to vibration.vibrationRight)
    }

    @Test
    fun withoutALinkSetsFailAndQueriesThrow() {
        // connect() is not called here, so no link exists.
        assertFalse(onDevice { repository.setMacroVibration(30, 60) })
        assertFalse(onDevice { repository.setMotorState(0x00, 10) })
        assertTrue(runCatching { onDevice { repository.queryHandleInfo() } }.isFailure)
    }

    private companion object {
        const val MAC = "00:11:22:33:44:55"
    }
}
