/*
 * Runs the MTD manager against a simulated gamepad wired in through the simulator link. Each test
 * starts with a scan and connect in @Before and ends with a disconnect in @After, because the
 * manager is reached as one shared object whose connection outlives a test. Requests are suspend
 * calls made under runBlocking. Their acknowledgements come on the simulated link's own thread, so
 * they complete without idling the main looper. The connection itself comes up only once the main
 * looper is idled.
 */
package top.cydatec.android.client.data

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import sim.mtd.SimulatedMTDGamepad
import top.cydatec.android.client.data.model.Device

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class MTDManagerTest {
    private val gamepad = SimulatedMTDGamepad()
    /**
     * Set by the scanFinished callback. failure holds the message given to scanFailed, which the
     * connect assertion shows when it fails.
     */
    private var finished = false
    private var failure: String? = null

    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The connecting test copies this with another PID to aim at a gamepad that is not advertised.
     */
    private val device = Device(name = "MTD Pro", image = "", desc = "", vid = "0553", pid = "2001", platform = "mtd")

    @Before
    fun connect() {
        MTDSimulatorLink.install(context, gamepad)
        MTDManager.scanAndConnectDevice(context, device, scanFinished = { finished = true }, scanFailed = { failure = it })
        // Runs what was posted to the main looper, including the simulator's connection notice, so
        // the link is up before any test body runs.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun disconnect() = MTDManager.disconnectDevice()

    @Test
    fun connectsAndAnswersEachRequestWithItsReply() = runBlocking {
        assertTrue("failed: $failure", finished && MTDManager.isConnected)
        assertEquals("1.2.3", MTDManager.deviceInfoState.value?.version)
        assertEquals(80, MTDManager.batteryLevelState.value)
        val stick = MTDStickConfiguration(20, 90, invertX = true, invertY = false, compensation = 5)
        MTDManager.setStick(stick, false)
        assertEquals(stick, MTDManager.getStick())
        // 65 actions travel as pages of 30, 30 and 5 both ways.
        val actions = List(65) { MTDMacroAction(buttons = it, intervalTicks = 10 + it) }
        MTDManager.setMacro(actions)
        assertEquals(actions, MTDManager.getMacro())
    }

    @Test
    fun updatesFirmwareInAcknowledgedChunks() = runBlocking {
        val aprom = ByteArray(600) { (it * 7).toByte() }
        // The checksum is the sum of the bytes read unsigned. The IDs match the simulated gamepad,
        // and 124 is the version the gamepad must report once the update is done.
        val image = MTDOTAFirmwareImage(aprom, aprom.fold(0L) { s, b -> s + (b.toInt() and 0xFF) }, 0x0553, 0x2001, 1, 124L, "1.2.4")
        val progress = mutableListOf<Float>()
        MTDManager.updateFirmware(image) { progress += it }
        assertEquals(3, progress.size) // 235 + 235 + 130 bytes
        assertEquals(1f, progress.last())
        assertEquals(124, gamepad.firmwareVersion)
    }

    @Test
    fun connectingAgainReplacesAnAttemptStillRunning() {
        // The connecting screen left while it waited for a gamepad out of reach, then opened again for this one.
        MTDManager.disconnectDevice()
        // Cleared because @Before already set it for the first connection.
        finished = false
        MTDManager.scanAndConnectDevice(context, device.copy(pid = "2021"))
        shadowOf(Looper.getMainLooper()).idle()
        // Issued while the first attempt is still scanning for the unadvertised PID. The test
        // passes only if this second attempt completes and connects.
        MTDManager.scanAndConnectDevice(context, device, scanFinished = { finished = true })
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(finished && MTDManager.isConnected)
    }

    @Test
    fun silentOrRejectingDeviceFailsTheRequest() = runBlocking {
        gamepad.supportsVibration = false
        val rejected = runCatching { MTDManager.getVibration() }.exceptionOrNull()
        assertEquals(MTDResultCode.UNSUPPORTED_FEATURE, (rejected as MTDProtocolException.DeviceRejected).result)
        // A rejection also records that the device lacks the feature, not only failing the one
        // call.
        assertEquals(false, MTDManager.supportsVibration)
        gamepad.answering = false
        val timeout = runCatching { MTDManager.getRGB() }.exceptionOrNull()
        // With answering off, the gamepad stays silent, so the request ends in a timeout that
        // names the command it waited on.
        assertEquals(MTDBluetoothException.RequestTimeout(MTDCommand.GET_RGB), timeout)
    }
}
