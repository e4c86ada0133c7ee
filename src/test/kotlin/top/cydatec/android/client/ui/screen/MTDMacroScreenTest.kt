/*
 * Exercises the MTD Macro tab against SimulatedMTDGamepad, reached through MTDSimulatorLink.
 * modelWithPadMacro connects the simulated pad through MTDManager and stores a macro on it. It
 * then builds MTDMacroViewModel over an in-memory Room database and waits until the model has read
 * the pad, so each test starts from a known stored sequence. The tests compose MTDMacroScreen and
 * check that the model's actions still equal that macro after the screen leaves and re-enters
 * composition, or after a pause dialog is confirmed unchanged. disconnect drops the MTDManager
 * link after each test.
 */
package top.cydatec.android.client.ui.screen

import android.app.Application
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import top.cydatec.android.client.ui.withComposeHost
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import sim.mtd.SimulatedMTDGamepad
import top.cydatec.android.client.data.MTDMacroAction
import top.cydatec.android.client.data.MTDManager
import top.cydatec.android.client.data.MTDSimulatorLink
import top.cydatec.android.client.data.database.AppDatabase
import top.cydatec.android.client.data.model.Device
import top.cydatec.android.client.ui.viewmodel.KeySettingState
import top.cydatec.android.client.ui.viewmodel.MTDMacroViewModel
import top.cydatec.android.client.ui.viewmodel.QRCodeScanViewModel

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class MTDMacroScreenTest {
    private val compose = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so each use wraps the current main looper. Idling it runs posted work and advances
     * Robolectric's clock.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    @get:Rule
    val rules: RuleChain = withComposeHost(context, compose)

    @After
    fun disconnect() = MTDManager.disconnectDevice()

    /**
     * Idles at most 300 times for 10 ms, which is 3 s of looper time. On timeout it returns
     * quietly and leaves the following assertion to fail.
     */
    private fun idleUntil(done: () -> Boolean) {
        var waited = 0
        while (!done() && waited++ < 300) looper.idleFor(Duration.ofMillis(10))
    }

    /** The MTD pad connected with [macro] stored, and the Macro tab's model once it has read it. */
    private fun modelWithPadMacro(macro: List<MTDMacroAction>): MTDMacroViewModel {
        val gamepad = SimulatedMTDGamepad(vendorID = 0x1013, productID = 0x2002)
        MTDSimulatorLink.install(context, gamepad)
        val device = Device(name = "Gamepad 1013-2002", image = "", desc = "", vid = "1013", pid = "2002", platform = "mtd")
        MTDManager.scanAndConnectDevice(context, device, scanFinished = {}, scanFailed = {})
        idleUntil { MTDManager.isConnected }
        // setMacro suspends, so it runs in a main-thread scope. That scope advances only while
        // idleUntil idles the looper, and the test waits for the job to complete.
        val write = MainScope().launch { MTDManager.setMacro(macro) }
        idleUntil { write.isCompleted }
        // allowMainThreadQueries lets the DAO run on the main thread, where these tests do all
        // their work.
        val dao = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build().macroProfileDao()
        val model = MTDMacroViewModel(dao)
        // The test waits for original to be set, which shows the model has read the pad. Returning
        // earlier would race the load.
        idleUntil { model.state.value.original != null }
        return model
    }

    // MTD Macro tab: after another tab (the screen leaves composition) the next visit shows the pad's macro.
    @Test
    fun nextVisitShowsThePadsMacro() {
        val macro = listOf(MTDMacroAction(1, 20), MTDMacroAction(0, 1))
        val model = modelWithPadMacro(macro)

        var shown by mutableStateOf(true)
        compose.setContent {
            if (shown) MTDMacroScreen(imageId = null, keyState = KeySettingState(), sharedScanViewModel = QRCodeScanViewModel(), onClickScan = {}, model = model)
        }
        // Hiding and then showing the screen makes it leave composition and come back, as
        // switching tabs does.
        shown = false
        compose.waitForIdle()
        shown = true
        compose.waitForIdle()
        // The read on re-entry lands later, so it is polled before the assertion.
        idleUntil { model.state.value.actions == macro }
        assertEquals(macro, model.state.value.actions)
    }

    // Macro edit sheet: the pause chip after a step opens its dialog at that pause (120 ms), so
    // confirming it unchanged keeps the pause.
    @Test
    fun pauseDialogStartsAtTheStepsPause() {
        // The second step, (0, 12), is the pause that the existing comment gives as 120 ms.
        // "+120ms" below is its chip.
        val macro = listOf(MTDMacroAction(1, 20), MTDMacroAction(0, 12), MTDMacroAction(2, 20), MTDMacroAction(0, 1))
        val model = modelWithPadMacro(macro)
        compose.setContent {
            MTDMacroScreen(imageId = null, keyState = KeySettingState(), sharedScanViewModel = QRCodeScanViewModel(), onClickScan = {}, model = model)
        }
        compose.onNodeWithText("Edit").performClick()
        compose.onNodeWithText("+120ms").performClick()
        compose.onNodeWithText("Confirm").performClick()
        compose.waitForIdle()
        // Unchanged actions mean the dialog opened at 120 ms and Confirm wrote that value back.
        assertEquals(macro, model.state.value.actions)
    }
}
