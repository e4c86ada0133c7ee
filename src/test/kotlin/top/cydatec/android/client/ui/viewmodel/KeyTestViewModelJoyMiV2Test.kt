/*
 * Connects a simulated JoyMi V2, creates the key-test view model, and checks that the gamepad's
 * key-test mode turns on and that a reported key appears in the filtered list. Here waitFor runs
 * only the looper tasks already due, without moving its clock. Each round sleeps 10 ms of real
 * time, with a 5 s limit.
 */
package top.cydatec.android.client.ui.viewmodel

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import sim.joymi.SimulatedJoyMiGamepad
import top.cydatec.android.client.data.JoyMiManager
import top.cydatec.android.client.data.JoyMiSimulatorLink
import top.cydatec.android.client.data.JoyMiV2Protocol
import top.cydatec.android.client.data.model.Device

/** I1 on a JoyMi V2: the key test turns the gamepad's key-test mode on and lists the keys it reports. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class KeyTestViewModelJoyMiV2Test {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val gamepad = SimulatedJoyMiGamepad()

    @After
    fun tearDown() = JoyMiManager.disconnect()

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("condition not met in time")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun pressedKeysReportedByTheGamepadAreListed() {
        JoyMiSimulatorLink.install(context, gamepad)
        val device = Device(name = "Pocket Pro2", image = "", desc = "", vid = "1000", pid = "8952", platform = "joymi-v2")
        var connected = false
        JoyMiManager.scanAndConnectDevice(context, device, scanFinished = { connected = true }, scanFailed = { fail(it) })
        waitFor { connected && JoyMiManager.batteryLevelState.value != null }

        // Creating the view model is the only step before keyTestEnabled is awaited, so creation
        // alone must turn the key test on.
        val viewModel = KeyTestViewModel()
        waitFor { gamepad.keyTestEnabled }
        // A key-test report with key index 0 pressed.
        JoyMiSimulatorLink.notify(JoyMiManager.bluetoothGatt!!, gamepad.keyTestReport(listOf(0)))
        waitFor { viewModel.uiState.value.filterKeyList.isNotEmpty() }

        // The expected key is whatever JoyMiV2Protocol maps index 0 to, and single() requires it
        // to be the only entry listed.
        assertEquals(JoyMiV2Protocol.toGamepadKey(0), viewModel.uiState.value.filterKeyList.single().currentKey)
    }
}
