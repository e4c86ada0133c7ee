package top.cydatec.android.client.ui.viewmodel

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import sim.zx.SimulatedZXGamepad
import ble.gatt.BleConnectionManager
import com.dorravo.sdk.util.common.BleUtils
import top.cydatec.android.client.data.BleManager
import top.cydatec.android.client.data.ZXSimulatorLink
import top.cydatec.android.client.data.database.AppDatabase
import top.cydatec.android.client.data.model.Device
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.model.GamepadTurboKeyState
import top.cydatec.android.client.data.repositories.ProductRepository

// The ZX settings screen's view model against the simulated ZX: every tab is read from the gamepad at once,
// what turbo, light and other tabs apply is what a new view model reads back, until a factory reset.
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class GamepadSettingsViewModelTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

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
        viewModel.updateTurboKey(viewModel.turboUIState.value.keyTurboData.first[1].copy(state = GamepadTurboKeyState.ON))
        viewModel.updateLightBrightnessValue(40)
        viewModel.updateMotorIntensityValue(200)
        shadowOf(Looper.getMainLooper()).idle()
        viewModel.applyTurboSettings()
        viewModel.applyLightSettings()
        viewModel.applyMotorSettings()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        val again = loaded()
        assertEquals(GamepadTurboKeyState.ON, again.turboUIState.value.keyTurboData.first[1].state)
        assertEquals(40, again.lightUIState.value.lightData!!.lamplight[0].brightness)
        assertEquals(200, again.otherUIState.value.motorData!!.motor1)

        // Initialize controller: the gamepad is back at its factory settings.
        again.resetGamepadSettingsToDefault()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(100, loaded().otherUIState.value.motorData!!.motor1)
    }

    // Macro: keys pressed on the gamepad while recording become the macro that is applied and read back.
    @Test
    fun recordsAMacroFromTheGamepadAndReadsItBack() {
        connect()
        val viewModel = loaded()
        until { viewModel.macroUIState.value.macroData != null }
        viewModel.startKeyMonitor()
        viewModel.updateMacroRecordState(true)
        shadowOf(Looper.getMainLooper()).idle()
        val gatt = BleConnectionManager.getInstance().gatt
        ZXSimulatorLink.sendKeyReport(gatt, gamepad, listOf(GamepadKey.A.rawValue))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        ZXSimulatorLink.sendKeyReport(gatt, gamepad, listOf(GamepadKey.A.rawValue), pressed = false)
        shadowOf(Looper.getMainLooper()).idle()
        viewModel.updateMacroRecordState(false)
        viewModel.updateMacroData()
        shadowOf(Looper.getMainLooper()).idle()
        val recorded = viewModel.macroUIState.value.macroData!!.macroData
        assertEquals(true, recorded.isNotEmpty())
        viewModel.applyMacroSettings()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        val again = loaded()
        until { again.macroUIState.value.macroData != null }
        assertEquals(recorded, again.macroUIState.value.macroData!!.macroData)
    }
}
