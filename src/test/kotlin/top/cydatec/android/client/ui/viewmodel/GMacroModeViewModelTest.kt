/*
 * Checks two GMACRO view models against the simulated gamepad. The mode view model switches the
 * device between touch and gamepad modes. The key-test view model receives key reports only while
 * it lives. Each test connects the simulator link first, and afterwards the test clears the
 * connected device and disconnects, because the link, the device and the BLE manager are
 * process-wide.
 */
package top.cydatec.android.client.ui.viewmodel

import android.app.Application
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.test.core.app.ApplicationProvider
import com.quavetro.platform.manager.BLERxManager
import com.quavetro.platform.simulation.SimulatedGMacroDevice
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings
import top.cydatec.android.client.data.GMacroSimulatorLink
import top.cydatec.android.client.data.CommonBluetoothManager
import top.cydatec.android.client.data.GMacroGamepadMode
import top.cydatec.android.client.data.model.Device
import top.cydatec.android.client.data.model.DevicePlatform
import top.cydatec.android.client.data.repositories.GMacroProfileRepository
import top.cydatec.android.client.ui.service.ScreenMonitorService

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GMacroModeViewModelTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val looper = shadowOf(Looper.getMainLooper())
    private val device = SimulatedGMacroDevice.getInstance()

    @Before
    fun connect() {
        GMacroSimulatorLink.connect(context)
    }

    @After
    fun tearDown() {
        // The first test sets this global; clearing it keeps a later test from seeing a GMACRO
        // device it did not choose.
        CommonBluetoothManager.currentConnectedDevice = null
        BLERxManager.getInstance().disconnect()
        looper.idle()
    }

    /**
     * At most 500 steps of 10 ms looper time; it never fails by itself, so the assertion after
     * each call catches a timeout.
     */
    private fun idleUntil(done: () -> Boolean) {
        var waited = 0
        while (!done() && waited++ < 500) looper.idleFor(Duration.ofMillis(10))
    }

    // With overlay permission, Touch puts the gamepad in touch mode (0x80) and starts the game watcher;
    // Macro puts it back in gamepad mode (0x84).
    @Test
    fun touchAndMacroModeSwitchReachTheGamepad() {
        // The connected-device and platform globals are set as they would be after a GMACRO device
        // is chosen.
        CommonBluetoothManager.currentConnectedDevice = Device(name = "Retro Stretch", image = "", desc = "", platform = "gmacro")
        CommonBluetoothManager.currentPlatform = DevicePlatform.GMACRO
        // Robolectric reports the overlay permission as granted, which is the case this test
        // covers.
        ShadowSettings.setCanDrawOverlays(true)
        val viewModel = GMacroModeViewModel(GMacroProfileRepository())

        viewModel.handleGamepadModeChange(GMacroGamepadMode.Touch, context)
        idleUntil { device.mode == 0x80 }
        assertEquals(0x80, device.mode)
        // nextStartedService takes the oldest service start the shadow recorded, and that start
        // must be ScreenMonitorService.
        assertEquals(ScreenMonitorService::class.java.name, shadowOf(context).nextStartedService.component?.className)

        viewModel.handleGamepadModeChange(GMacroGamepadMode.Macro, context)
        idleUntil { device.mode == 0x84 }
        assertEquals(0x84, device.mode)
    }

    // The key test puts the gamepad in test mode and a key pressed on it lands in the history; once the screen is left
    // (its view model cleared), the gamepad's reports no longer reach it.
    @Test
    fun keyPressedInTestModeShowsInTheHistory() {
        val store = ViewModelStore()
        // Created through a ViewModelStore and factory so that store.clear() later clears it the
        // way leaving the screen does.
        val viewModel = ViewModelProvider(store, viewModelFactory { initializer { GMKeyTestViewModel(GMacroProfileRepository()) } })[GMKeyTestViewModel::class.java]
        viewModel.enterTestMode()
        idleUntil { device.mode == 0x82 }
        device.pressKey(0xA0)
        idleUntil { viewModel.uiState.value.keyHistory.isNotEmpty() }
        assertEquals(listOf(top.cydatec.android.client.data.model.GamepadKey.A), viewModel.uiState.value.keyHistory)

        // The store is cleared while A is still held; the release sent afterwards must not reach
        // the view model, so A stays in pressedKeys.
        store.clear()
        device.releaseKey(0xA0)
        looper.idleFor(Duration.ofMillis(500))
        assertEquals(setOf(top.cydatec.android.client.data.model.GamepadKey.A), viewModel.uiState.value.pressedKeys)
    }
}
