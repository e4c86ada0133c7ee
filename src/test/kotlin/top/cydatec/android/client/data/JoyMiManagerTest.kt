/*
 * Tests JoyMiManager, the JoyMi V2 repository and adapter, and the OTA manager against a
 * SimulatedJoyMiGamepad behind JoyMiSimulatorLink. setUp installs the default gamepad before each
 * test, a test connects through connect() or scanAndConnect, and waitFor pumps the main looper
 * until callbacks have set the state being checked. JoyMiManager is used without an instance, so
 * tearDown disconnects it after each test. Request tests switch the gamepad's own answers off and
 * feed replies through JoyMiSimulatorLink.notify, which lets them check how answers are matched to
 * commands.
 */
package top.cydatec.android.client.data

import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import com.jieli.jl_bt_ota.interfaces.IActionCallback
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback
import com.jieli.jl_bt_ota.model.base.BaseError
import com.jieli.jl_bt_ota.model.response.TargetInfoResponse
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.msgpack.core.MessagePack
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import sim.joymi.SimulatedJoyMiGamepad
import top.cydatec.android.client.data.model.Device
import top.cydatec.android.client.data.model.GamepadKey

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class JoyMiManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The link reports minOf(requested, 23) as the MTU, so each write may carry at most 23 - 3 =
     * 20 bytes, the limit checked in the chunking test.
     */
    private val gamepad = SimulatedJoyMiGamepad(mtu = 23)

    @Before
    fun setUp() {
        // A test may install a second gamepad on top, as the Retro Mini2 test does.
        JoyMiSimulatorLink.install(context, gamepad)
    }

    @After
    fun tearDown() {
        JoyMiManager.disconnect()
    }

    private fun waitFor(condition: () -> Boolean) {
        // Five seconds of real time; each round runs what is queued on the main looper, then
        // sleeps 10 ms so work posted from other threads can arrive.
        val end = System.currentTimeMillis() + 5_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("condition not met in time")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun connect() {
        // initialize comes before connectDevice; connect then waits only for the connected flag.
        JoyMiManager.initialize(context)
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        JoyMiManager.connectDevice(adapter.getRemoteDevice(gamepad.address), context)
        waitFor { JoyMiManager.isConnected }
    }

    private fun scanAndConnect(pid: String, platform: String) {
        var finished = false
        // Only pid and platform differ between the callers, which pick the variant: "8952" with
        // "joymi-v2", "2001" with "joymi".
        val device = Device(name = "Gamepad", image = "", desc = "", vid = "1000", pid = pid, platform = platform)
        JoyMiManager.scanAndConnectDevice(context, device, scanFinished = { finished = true }, scanFailed = { fail(it) })
        // Waits for a battery level as well as the finish, so the battery assertions below see a
        // value.
        waitFor { finished && JoyMiManager.batteryLevelState.value != null }
    }

    @Test
    fun scanAndConnect_joyMiV2_publishesDeviceInfoAndBattery() {
        scanAndConnect("8952", "joymi-v2")

        val info = JoyMiManager.deviceInfoState.value!!
        assertTrue(info.isConnected)
        assertEquals("900", info.version)
        assertEquals(80, JoyMiManager.batteryLevelState.value)
    }

    @Test
    fun scanAndConnect_joyMi_readsVersionByRequestAndBatteryFromGatt() {
        // Its own name, address, pid 0x2001 and firmware 0x801; the battery is set before install,
        // and the version is expected back as the text "801".
        val retroMini2 = SimulatedJoyMiGamepad(name = "IINE_ig05", address = "4A:4D:00:00:00:02", pid = 0x2001, version = 0x801)
        retroMini2.batteryPercent = 55
        JoyMiSimulatorLink.install(context, retroMini2)
        scanAndConnect("2001", "joymi")

        assertEquals("801", JoyMiManager.deviceInfoState.value!!.version)
        assertEquals(55, JoyMiManager.batteryLevelState.value)
        // Firmware 0x801 unlocks the Retro Mini2's extended keys.
        assertTrue(23 in JoyMiManager.validGamepadKeys)
    }

    @Test
    fun testScreenScan_connectsAgainAfterADisconnect() {
        // No device is given; startScan has to find and connect to the installed gamepad, and
        // again after the disconnect.
        JoyMiManager.initialize(context)
        JoyMiManager.startScan()
        waitFor { JoyMiManager.isConnected }
        JoyMiManager.disconnect()

        JoyMiManager.startScan()
        waitFor { JoyMiManager.isConnected }
    }

    @Test
    fun request_isWrittenInAcknowledgedMtuChunks_andAnswerIsMatchedByCmd() = runBlocking {
        connect()
        gamepad.answering = false
        val request = mapOf("cmd" to "g_devinfo", "map" to "all")
        // Run on Dispatchers.IO so the request can wait for its answer while the test thread pumps
        // the looper in waitFor.
        val pending = async(Dispatchers.IO) { JoyMiManager.sendJoyMiJsonRequest(request, "g_devinfo") }
        waitFor { gamepad.requests.isNotEmpty() }

        // Each write carries at most MTU - 3 bytes and the next one follows its acknowledgement.
        assertTrue(gamepad.writes.size > 1)
        assertTrue(gamepad.writes.all { it.size <= 20 })
        // Packing the same map with packPlainValue gives the expected bytes; the writes, joined in
        // order, must equal them, so no chunk is lost, reordered or padded.
        val packer = MessagePack.newDefaultBufferPacker()
        JoyMiManager.packPlainValue(packer, request)
        packer.close()
        assertEquals(packer.toByteArray().toList(), gamepad.writes.flatMap { it.toList() })

        // An answer to another command does not complete the request; its own (split over several
        // notifications) does.
        val gatt = JoyMiManager.bluetoothGatt!!
        // An answer to g_bat arrives first; after 100 ms the g_devinfo request must still be
        // pending.
        JoyMiSimulatorLink.notify(gatt, gamepad.reply(mapOf("cmd" to "g_bat", "map" to "all")))
        Thread.sleep(100)
        assertFalse(pending.isCompleted)
        JoyMiSimulatorLink.notify(gatt, gamepad.reply(request))
        // The answer is a list of rows; its single row must carry pid 0x8952.
        val rows = pending.await() as List<*>
        assertEquals(0x8952, (rows.single() as Map<*, *>)["pid"])
    }

    @Test
    fun request_withoutAnswer_timesOutAndForgetsItsHandler() = runBlocking {
        connect()
        gamepad.answering = false
        try {
            // With the gamepad silent, the request has to fail after 300 ms.
            JoyMiManager.sendJoyMiJsonRequest(mapOf("cmd" to "g_vib", "map" to "all"), "g_vib", timeoutMs = 300)
            fail("expected CommandTimeoutException")
        } catch (e: CommandTimeoutException) {
            // No continuation may remain once the request has timed out, so no handler is left
            // registered for a later answer.
            assertTrue(JoyMiManager.commandContinuations.isEmpty())
        }
    }

    @Test
    fun keyTestReports_reachTheReportFlow() = runBlocking {
        connect()
        assertTrue(JoyMiV2Repository.setKeyTestEnabled(true))
        // Waits at most 2 s for the first report; the 100 ms sleep gives the collector time to
        // start before the report is sent.
        val report = async(Dispatchers.IO) { kotlinx.coroutines.withTimeout(2_000) { JoyMiManager.joyMiV2KeyTestReports.first() } }
        Thread.sleep(100)
        // A report with keys 0 and 16 pressed and the left trigger at 200.
        JoyMiSimulatorLink.notify(JoyMiManager.bluetoothGatt!!, gamepad.keyTestReport(listOf(0, 16), l2 = 200))
        val received = report.await()
        assertEquals(listOf(0, 16), received.pressedKeys)
        assertEquals(200, received.leftTrigger)
    }

    @Test
    fun v2Remap_setThroughAdapterPayload_isReadBack() = runBlocking {
        connect()
        // Converts the empty config list into key pairs and changes only the pair whose source is
        // A, making its target B.
        val pairs = JoyMiV2Adapter.remapConfigsToKeyPairs(emptyList())
            .map { (source, target) -> if (source == GamepadKey.A) source to GamepadKey.B else source to target }
        assertTrue(JoyMiV2Repository.setRemapConfigs(JoyMiV2Adapter.keyPairsToRemapConfigs(pairs), JoyMiV2Protocol.MAP_GAMEPAD_MODE))

        // The last request the gamepad received; its "map" must hold exactly one config for the
        // gamepad mode.
        val written = (gamepad.requests.last()["map"] as List<*>).single() as Map<*, *>
        assertEquals(JoyMiV2Protocol.MAP_GAMEPAD_MODE, written["mod"])
        val readBack = JoyMiV2Repository.getRemapConfigs(JoyMiV2Protocol.MAP_GAMEPAD_MODE)!!
        assertEquals(GamepadKey.B, JoyMiV2Adapter.remapConfigsToKeyPairs(readBack).toMap()[GamepadKey.A])
    }

    @Test
    fun v1KeyboardConfig_setIsReadBack() = runBlocking {
        connect()
        var written = false
        // The callback sets written, and the config is read back only after it.
        assertTrue(JoyMiManager.setKeyboardConfig(listOf(JoyMiKeyboardConfig(key = 0, fn = 0x02, kb = listOf(0x04, 0, 0)))) { written = true })
        waitFor { written }
        assertEquals(listOf(JoyMiKeyboardConfig(0, 0x02, listOf(0x04, 0, 0))), JoyMiManager.getKeyboardConfig())
    }

    @Test
    fun ota_queriesTheTargetAndHandsTheFirmwareOverInOrder() {
        connect()
        // The image is 2000 bytes counting up and wrapping at 256 (byte 256 is 0 again), followed
        // by the text "VERSION=910"; after the update the gamepad is expected to report 0x910.
        val ota = JoyMiOTAManager(context).also { it.configureOTA(ByteArray(2_000) { i -> i.toByte() } + "VERSION=910".encodeToByteArray()) }
        // The OTA manager receives the gamepad's data only through this forwarding; data without a
        // device is dropped.
        JoyMiManager.addDataReceivedListener(object : JoyMiManager.DataReceivedListener {
            override fun onDataReceived(device: BluetoothDevice?, data: ByteArray) {
                if (device != null) ota.onReceiveDeviceData(device, data)
            }
        })
        var versionCode = -1
        ota.queryMandatoryUpdate(object : IActionCallback<TargetInfoResponse> {
            override fun onSuccess(result: TargetInfoResponse) { versionCode = result.versionCode }
            override fun onError(error: BaseError) = fail(error.message)
        })
        // The target query has to report the running firmware, 0x900, before the update starts.
        waitFor { versionCode == 0x900 }

        // Set when the library reports the end; any error fails the test.
        var stopped = false
        ota.startOTA(object : IUpgradeCallback {
            override fun onStartOTA() {}
            override fun onNeedReconnect(address: String?, isNewReconnectWay: Boolean) {}
            override fun onProgress(type: Int, progress: Float) {}
            override fun onStopOTA() { stopped = true }
            override fun onCancelOTA() {}
            override fun onError(error: BaseError) = fail(error.message)
        })
        waitFor { stopped }
        // The last chunks may still be on their way when the library reports the end. The simulated
        // gamepad counts the image complete (and runs its version) only when its chunks arrived in order.
        waitFor { gamepad.version == 0x910 }
    }
}
