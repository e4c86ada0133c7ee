package top.cydatec.android.client.ui.viewmodel

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.rememberNavController
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import top.cydatec.android.client.ui.withComposeHost
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import sim.zx.SimulatedZXGamepad
import top.cydatec.android.client.R
import ble.gatt.BleConnectionManager
import com.dorravo.sdk.util.common.BleUtils
import com.dokar.sheets.BottomSheetState
import kotlinx.coroutines.runBlocking
import top.cydatec.android.client.data.BleManager
import top.cydatec.android.client.data.ZXSimulatorLink
import top.cydatec.android.client.data.database.AppDatabase
import top.cydatec.android.client.data.model.Device
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.model.GamepadTurboKeyState
import top.cydatec.android.client.data.model.MacroProfile
import top.cydatec.android.client.data.model.MacroStep
import top.cydatec.android.client.data.repositories.ProductRepository
import top.cydatec.android.client.ui.screen.GamepadMainScreen
import top.cydatec.android.client.ui.screen.selectMacroProfile

// The ZX settings screen's view model against the simulated ZX: every tab is read from the gamepad at once,
// what turbo, light, sticks and other tabs apply is what a new view model reads back, until a factory reset.
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class, qualifiers = "w360dp-h800dp")
class GamepadSettingsViewModelTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = withComposeHost(context, compose)

    // Taps a label given as a string resource id, or as the text itself.
    private fun onScreen(viewModel: GamepadSettingsViewModel, vararg taps: Any) {
        compose.setContent { GamepadMainScreen(rememberNavController(), viewModel, QRCodeScanViewModel()) }
        taps.forEach { compose.onNodeWithText(if (it is Int) context.getString(it) else it as String).performClick() }
    }

    private fun until(done: () -> Boolean) {
        repeat(1000) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        fail("timed out")
    }

    private fun loaded(): GamepadSettingsViewModel {
        val dao = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build().macroProfileDao()
        return GamepadSettingsViewModel(ProductRepository(context), dao).also { vm ->
            until {
                vm.keyUIState.value.keyChangeList.isNotEmpty() && vm.turboUIState.value.keyTurboData.first.isNotEmpty() &&
                    vm.lightUIState.value.lightData != null && vm.otherUIState.value.motorData != null
            }
        }
    }

    private val gamepad = SimulatedZXGamepad()

    private fun connect() {
        // BleManager outlives a test: a gamepad an earlier test connected is let go first.
        BleManager.currentBleDevice?.let { BleUtils.getInstance().disConnectDevice(it) }
        until { !BleManager.isConnected }
        ZXSimulatorLink.install(context, gamepad)
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        var connected = false
        val device = Device(name = "Gamepad 100F-2002", image = "", desc = "", vid = "100f", pid = "2002", platform = "zx")
        BleManager.scanAndConnectDevice(context, device, scanFinished = { connected = true })
        until { connected }
    }

    @Test
    fun readsEveryTabAndReadsBackWhatWasApplied() {
        connect()

        val viewModel = loaded()
        assertEquals(18, viewModel.keyUIState.value.keyChangeList.size)
        viewModel.updateLightBrightnessValue(40)
        viewModel.updateMotorIntensityValue(200)
        // The Sticks tab's dead-zone slider, whose labels show the values rounded: 30 and 88.
        until { viewModel.joystickUIState.value.originalJoystickData != null }
        viewModel.updateJoystickDeadZoneValue(29.7f..88.4f)
        // The Triggers tab's dead-zone sliders, shown as 14..95 and 5..86.
        until { viewModel.triggerUIState.value.originalTriggerData != null }
        viewModel.updateTriggerDeadZoneValue(13.6f..94.6f to 4.6f..85.7f)
        shadowOf(Looper.getMainLooper()).idle()
        viewModel.applyLightSettings()
        viewModel.applyMotorSettings()
        viewModel.applyJoystickSettings()
        viewModel.applyTriggerSettings()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        val again = loaded()
        assertEquals(40, again.lightUIState.value.lightData!!.lamplight[0].brightness)
        assertEquals(200, again.otherUIState.value.motorData!!.motor1)
        until { again.joystickUIState.value.originalJoystickData != null }
        assertEquals(30f..88f, again.joystickUIState.value.rockerDeadZone.first)
        until { again.triggerUIState.value.originalTriggerData != null }
        assertEquals(14f..95f to 5f..86f, again.triggerUIState.value.triggerDeadZone)

        // Initialize controller: the gamepad is back at its factory settings.
        again.resetGamepadSettingsToDefault()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(100, loaded().otherUIState.value.motorData!!.motor1)
    }

    // Others tab: the auto power-off slider spans its row, so taps at a quarter and three quarters of the row
    // (from its label to the screen's edge) set two different times.
    @Test
    fun autoPowerOffSliderTakesTapsAlongItsRow() {
        connect()
        val viewModel = loaded()
        onScreen(viewModel)
        val others = hasText(context.getString(R.string.text_tab_other))
        compose.onNode(hasScrollAction() and hasAnyDescendant(hasText(context.getString(R.string.text_tab_turbo)))).performScrollToNode(others)
        compose.onNode(others).performClick()
        val label = compose.onNodeWithText(context.getString(R.string.text_idle_shutdown_time)).fetchSemanticsNode().boundsInRoot
        val end = compose.onRoot().fetchSemanticsNode().boundsInRoot.right
        val times = listOf(0.25f, 0.75f).map { share ->
            compose.onRoot().performTouchInput { click(Offset(label.left + (end - label.left) * share, label.center.y)) }
            compose.waitForIdle()
            viewModel.otherUIState.value.motorData!!.autoShutdownTime
        }
        assertNotEquals(times[0], times[1])
    }

    // Turbo tab: a key tapped on the picture opens the key turbo sheet; the state chosen there is applied and
    // read back.
    @Test
    fun turboKeyChosenOnTheScreenIsReadBack() {
        connect()
        onScreen(loaded(), R.string.text_tab_turbo, "R3", R.string.text_turbo_mode_manual, "确定", R.string.action_custom_apply)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        assertEquals(GamepadTurboKeyState.ON, loaded().turboUIState.value.keyTurboData.first.single { it.key == GamepadKey.R3 }.state)
    }

    // Macro: keys pressed on the gamepad while the screen records become the macro that "Finish record" applies.
    @Test
    fun recordsAMacroFromTheGamepadAndReadsItBack() {
        connect()
        val viewModel = loaded()
        until { viewModel.macroUIState.value.macroData != null }
        onScreen(viewModel, R.string.text_tab_macro, R.string.text_marco_record_1, R.string.text_macro_record)
        val gatt = BleConnectionManager.getInstance().gatt
        ZXSimulatorLink.sendKeyReport(gatt, gamepad, listOf(GamepadKey.A.rawValue))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        ZXSimulatorLink.sendKeyReport(gatt, gamepad, listOf(GamepadKey.A.rawValue), pressed = false)
        compose.onNodeWithText(context.getString(R.string.text_finish_record)).performClick()
        compose.waitForIdle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val recorded = viewModel.macroUIState.value.macroData!!.macroData
        assertEquals(true, recorded.isNotEmpty())

        val again = loaded()
        until { again.macroUIState.value.macroData != null }
        assertEquals(recorded, again.macroUIState.value.macroData!!.macroData)
    }

    // Macro profile sheet: the profile confirmed puts its steps into the current macro.
    @Test
    fun chosenProfileFillsTheMacro() {
        connect()
        val viewModel = loaded()
        until { viewModel.macroUIState.value.macroData != null }
        val profile = MacroProfile("p1", "Combo", listOf(MacroStep(listOf(1, 0), 100), MacroStep(listOf(0, 1), 60)))
        runBlocking { selectMacroProfile(BottomSheetState(), viewModel, profile) }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(profile.macroSteps, viewModel.macroUIState.value.macroData!!.macroData)
    }
}
