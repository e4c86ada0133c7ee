/*
 * Drives the GMACRO settings view model against the simulated gamepad on Robolectric's paused main
 * looper. Each step starts an action, then advances the looper's clock until the view model or the
 * device shows its effect. A macro is recorded by starting recording, pressing and releasing a
 * key, stopping, and committing through the sheet's finish step. A freshly built view model then
 * loads from the gamepad, so what it shows can only come from what was written.
 */
package top.cydatec.android.client.ui.viewmodel

import android.app.Application
import android.os.Looper
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.dokar.sheets.BottomSheetState
import com.quavetro.platform.manager.BLERxManager
import com.quavetro.platform.simulation.SimulatedGMacroDevice
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import top.cydatec.android.client.data.GMacroSimulatorLink
import top.cydatec.android.client.data.database.AppDatabase
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.repositories.GMacroProfileRepository
import top.cydatec.android.client.data.repositories.ProductRepository
import top.cydatec.android.client.ui.screen.applyMacroRecordingSettings

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GMMacroRecordTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val looper = shadowOf(Looper.getMainLooper())
    /**
     * One instance for the whole process: its mode and key state carry over between tests and
     * between the view models a test builds.
     */
    private val device = SimulatedGMacroDevice.getInstance()

    @After
    fun tearDown() {
        // Disconnecting and then idling lets the queued disconnect work finish before the next
        // test connects again.
        BLERxManager.getInstance().disconnect()
        looper.idle()
    }

    /**
     * Checks done between 10 ms steps of looper time, at most 500 steps (5 s of looper clock); on
     * timeout it returns quietly, leaving the assertion that follows to report the failure.
     */
    private fun idleUntil(done: () -> Boolean) {
        var waited = 0
        while (!done() && waited++ < 500) looper.idleFor(Duration.ofMillis(10))
    }

    private fun newViewModel(): GMGamepadSettingsViewModel {
        // A fresh in-memory database for each view model means nothing saved locally links two
        // view models; only the gamepad does.
        val dao = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build().macroProfileDao()
        val viewModel = GMGamepadSettingsViewModel(ProductRepository(context), dao, GMacroProfileRepository())
        // Returns once both the macro key list and the key mapping list have been filled from the
        // gamepad, or once the 5 s limit runs out.
        idleUntil { viewModel.macroUIState.value.macroKeyIndexes.isNotEmpty() && viewModel.keyUIState.value.keyChangeList.isNotEmpty() }
        return viewModel
    }

    // Records A pressed on the gamepad, then the sheet's "Finish record" commits the draft and applies it.
    private fun recordA(viewModel: GMGamepadSettingsViewModel) {
        viewModel.updateMacroRecordState(true)
        // Recording must have reached both the device (mode 0x82) and the UI state before the key
        // goes down, so the press falls inside the recording.
        idleUntil { device.mode == 0x82 && viewModel.macroUIState.value.isRecording }
        device.pressKey(0xA0)
        // The key is held for 200 ms of looper time; the 100 ms after release lets the release
        // report be handled before recording stops.
        looper.idleFor(Duration.ofMillis(200))
        device.releaseKey(0xA0)
        looper.idleFor(Duration.ofMillis(100))
        viewModel.updateMacroRecordState(false)
        // The draft is committed only after the device is back in mode 0x84.
        idleUntil { device.mode == 0x84 }
        // runBlocking runs the sheet's finish step to its end on the test thread; a new
        // BottomSheetState stands for the open sheet.
        runBlocking { applyMacroRecordingSettings(BottomSheetState(), viewModel) }
        // 500 ms of looper time for the write to reach the gamepad before any reload.
        looper.idleFor(Duration.ofMillis(500))
    }

    // GMACRO: keys pressed on the gamepad while recording become the macro's steps; finishing writes them to
    // the gamepad, where a fresh load reads them back.
    @Test
    fun recordedMacroIsAppliedAndReadBack() {
        GMacroSimulatorLink.connect(context)

        val viewModel = newViewModel()
        recordA(viewModel)
        assertTrue(viewModel.macroUIState.value.recordKeyLinearList.any { it.key == GamepadKey.A })
        // Built after the write, so it reads the macro back from the gamepad; the list's text
        // becomes the failure message.
        val reloaded = newViewModel().macroUIState.value.recordKeyLinearList
        assertTrue(reloaded.toString(), reloaded.any { it.key == GamepadKey.A })
    }

    // GMACRO loop mode: a new macro left Off is written Off; "While held" (2) shows on the tab and
    // is written, and both read back from the gamepad.
    @Test
    fun loopModeIsShownWrittenAndReadBack() {
        GMacroSimulatorLink.connect(context)
        val viewModel = newViewModel()
        recordA(viewModel)
        assertEquals(1, newViewModel().macroUIState.value.macroData?.burstMode)

        // The loop state is checked in the view model first; applyMacroSettings then writes it,
        // and a fresh view model must read the same value back.
        viewModel.updateMacroLoopState(2, 100)
        looper.idle()
        assertEquals(2, viewModel.macroUIState.value.macroData?.burstMode)
        viewModel.applyMacroSettings()
        looper.idleFor(Duration.ofMillis(500))
        assertEquals(2, newViewModel().macroUIState.value.macroData?.burstMode)
    }
}
