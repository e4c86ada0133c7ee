/*
 * Records a macro on the JoyMi V2 settings view model from key-test reports fed through the
 * simulator link, then inspects the requests the simulated gamepad received. The order is:
 * connect, build the view model, start recording (the gamepad's key test must turn on), notify a
 * press and a release, stop recording (key test off), and commit through the sheet's finish step.
 * waitFor moves the main looper's clock and real time together and fails the test after 5 s of
 * wall-clock time.
 */
package top.cydatec.android.client.ui.viewmodel

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.lifecycle.SavedStateHandle
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.dokar.sheets.BottomSheetState
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import sim.joymi.SimulatedJoyMiGamepad
import top.cydatec.android.client.data.CommonBluetoothManager
import top.cydatec.android.client.data.JoyMiManager
import top.cydatec.android.client.data.JoyMiSimulatorLink
import top.cydatec.android.client.data.database.AppDatabase
import top.cydatec.android.client.data.model.Device
import top.cydatec.android.client.data.model.DevicePlatform
import top.cydatec.android.client.data.repositories.GamepadProfileRepository
import top.cydatec.android.client.data.repositories.ProductRepository
import top.cydatec.android.client.ui.screen.finishRecordingSession

/** H2: a macro recorded from the JoyMi V2's key-test reports is written to the gamepad with s_macro. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class JoyMiV2MacroRecordTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val gamepad = SimulatedJoyMiGamepad()

    /**
     * JoyMiManager is a shared singleton; disconnecting after each test leaves it free for the
     * next one.
     */
    @After
    fun tearDown() = JoyMiManager.disconnect()

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("condition not met in time")
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10)) // the loader's delays run on the main looper's clock
            // Real sleeps as well, so callbacks coming from other threads can land between looper
            // steps.
            Thread.sleep(10)
        }
    }

    @Test
    fun recordedKeyPressIsAppliedAsTheMacro() {
        JoyMiSimulatorLink.install(context, gamepad)
        val device = Device(name = "Pocket Pro2", image = "", desc = "", vid = "1000", pid = "8952", platform = "joymi-v2")
        var connected = false
        JoyMiManager.scanAndConnectDevice(context, device, scanFinished = { connected = true }, scanFailed = { fail(it) })
        // Waiting for a battery reading as well as scanFinished means the gamepad has already
        // answered a request before the view model starts loading.
        waitFor { connected && JoyMiManager.batteryLevelState.value != null }
        // What CommonBluetoothManager's platform poller sets once the device is chosen (the poller may have
        // stopped with an earlier test's main looper).
        CommonBluetoothManager.currentConnectedDevice = device
        CommonBluetoothManager.currentPlatform = DevicePlatform.JOYMI_V2
        // One in-memory database supplies both the macro profile DAO and the gamepad profile DAO.
        val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()
        val viewModel = JoyMiV2GamepadSettingsViewModel(
            context as Application, db.macroProfileDao(), ProductRepository(context),
            GamepadProfileRepository(db.gamepadProfileDao()), SavedStateHandle()
        )
        waitFor { viewModel.macroUIState.value.macroData != null }

        viewModel.updateMacroRecordState(true)
        // Key reports are sent only after recording has switched the gamepad's key test on.
        waitFor { gamepad.keyTestEnabled }
        // A report with key index 0 pressed, then, after 50 ms of real time, one with an empty key
        // list.
        JoyMiSimulatorLink.notify(JoyMiManager.bluetoothGatt!!, gamepad.keyTestReport(listOf(0)))
        Thread.sleep(50)
        JoyMiSimulatorLink.notify(JoyMiManager.bluetoothGatt!!, gamepad.keyTestReport(emptyList()))
        // At least one key must have reached the recording list before recording stops.
        waitFor { viewModel.macroUIState.value.recordingKeyList.isNotEmpty() }
        viewModel.updateMacroRecordState(false)
        waitFor { !gamepad.keyTestEnabled }
        // The sheet's "Finish record" then commits the draft and applies it.
        runBlocking { BottomSheetState().finishRecordingSession(viewModel) }
        // Applied: no request is left holding JoyMiManager's request lock for the next test.
        waitFor { viewModel.macroUIState.value.let { it.originalMacroData == it.macroData } }

        // The last s_macro request the gamepad received; single() also fails the test unless its
        // map holds exactly one macro entry.
        val written = (gamepad.requests.last { it["cmd"] == "s_macro" }["map"] as List<*>).single() as Map<*, *>
        assertEquals(23, written["k"])
        // Only the key field and a non-empty sps list are checked; the steps' contents are not
        // compared.
        assertTrue((written["sps"] as List<*>).isNotEmpty())
    }
}
