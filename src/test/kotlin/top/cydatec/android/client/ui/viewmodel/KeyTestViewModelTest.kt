/*
 * Checks the key-test view model against two simulated transports. On ZX, over BleManager,
 * creating the view model must put the gamepad in operation mode, and a key report then shows as
 * one pressed key. On MTD, the platform globals select the device, updateKeyTestEffect picks the
 * unmapped view, and a raw input report shows its key. Both tests wait in loops with no time limit
 * on the main looper's clock.
 */
package top.cydatec.android.client.ui.viewmodel

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import ble.gatt.BleConnectionManager
import com.dorravo.sdk.util.common.BleUtils
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import android.bluetooth.BluetoothGatt
import sim.mtd.SimulatedMTDGamepad
import sim.zx.SimulatedZXGamepad
import top.cydatec.android.client.data.BleManager
import top.cydatec.android.client.data.CommonBluetoothManager
import top.cydatec.android.client.data.MTDManager
import top.cydatec.android.client.data.MTDSimulatorLink
import top.cydatec.android.client.data.ZXSimulatorLink
import top.cydatec.android.client.data.model.DevicePlatform
import top.cydatec.android.client.data.model.Device
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.model.GamepadKeyInfo
import top.cydatec.android.client.data.model.GamepadKeyState

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class KeyTestViewModelTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so the shadow is looked up afresh on each use.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    // ZX: the key test puts the gamepad in operation mode, and a key it reports shows as pressed.
    @Test
    fun zxKeyPressShows() {
        val gamepad = SimulatedZXGamepad()
        // BleManager outlives a test: a gamepad an earlier test connected is let go first.
        BleManager.currentBleDevice?.let { BleUtils.getInstance().disConnectDevice(it) }
        // No time limit: the loop ends only once the earlier connection is gone.
        while (BleManager.isConnected) looper.idleFor(Duration.ofMillis(20))
        ZXSimulatorLink.install(context, gamepad)
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        var connected = false
        val device = Device(name = "Gamepad 100F-2002", image = "", desc = "", vid = "100f", pid = "2002", platform = "zx")
        BleManager.scanAndConnectDevice(context, device, scanFinished = { connected = true })
        // scanFinished is the only sign the connection is ready; this loop has no timeout either.
        while (!connected) looper.idleFor(Duration.ofMillis(20))

        val viewModel = KeyTestViewModel()
        // 500 ms of looper time for the view model's request to reach the gamepad before
        // operationMode is checked.
        looper.idleFor(Duration.ofMillis(500))
        assertTrue(gamepad.operationMode)
        ZXSimulatorLink.sendKeyReport(BleConnectionManager.getInstance().gatt, gamepad, listOf(GamepadKey.X.rawValue))
        looper.idle()
        // keyList must hold exactly one entry, a pressed X, and the filtered list must hold the
        // same key.
        assertEquals(listOf(GamepadKeyInfo.Normal(GamepadKeyState.PRESSED, GamepadKey.X)), viewModel.uiState.value.keyList)
        assertEquals(listOf(GamepadKey.X), viewModel.uiState.value.filterKeyList.map { it.currentKey })
    }

    // MTD: an input report of the gamepad shows its pressed key (as pressed, before mapping).
    @Test
    fun mtdKeyPressShows() {
        // The IDs 0x1013 and 0x2002 match the Device's vid and pid strings below.
        val gamepad = SimulatedMTDGamepad(vendorID = 0x1013, productID = 0x2002)
        MTDSimulatorLink.install(context, gamepad)
        val device = Device(name = "Gamepad 1013-2002", image = "", desc = "", vid = "1013", pid = "2002", platform = "mtd")
        // Set before connecting, as after the device is chosen; they are reset at the end of the
        // test so later tests do not inherit MTD.
        CommonBluetoothManager.currentConnectedDevice = device
        CommonBluetoothManager.currentPlatform = DevicePlatform.MTD
        MTDManager.scanAndConnectDevice(context, device, scanFinished = {}, scanFailed = {})
        while (!MTDManager.isConnected) looper.idleFor(Duration.ofMillis(20))

        val viewModel = KeyTestViewModel()
        // before = true asks for keys as reported, before mapping; idling lets that setting take
        // effect before the report is sent.
        viewModel.updateKeyTestEffect(before = true)
        looper.idle()
        // bluetoothGatt is a private static field of MTDManager, read by reflection with get(null)
        // so the report can be sent on it.
        val gatt = MTDManager::class.java.getDeclaredField("bluetoothGatt").apply { isAccessible = true }.get(null) as BluetoothGatt
        MTDSimulatorLink.sendInputReport(gatt, gamepad, ByteArray(12).also { it[0] = 1 }) // bit 0 of byte 0: Right
        looper.idle()
        assertEquals(listOf(GamepadKey.Right), viewModel.uiState.value.filterKeyList.map { it.currentKey })
        // Disconnects and clears the globals set above, so the shared managers start clean for the
        // next test.
        MTDManager.disconnectDevice()
        CommonBluetoothManager.currentConnectedDevice = null
        CommonBluetoothManager.currentPlatform = null
    }
}
