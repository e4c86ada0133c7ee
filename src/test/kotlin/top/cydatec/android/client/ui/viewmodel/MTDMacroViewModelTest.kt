/*
 * Checks that MTDMacroViewModel records a macro from a simulated gamepad's input reports. It also
 * checks that a fresh view model on the same in-memory DAO reads the saved macro back. The
 * connection goes through MTDSimulatorLink and MTDManager. Time only moves when Robolectric's main
 * looper is idled.
 */
package top.cydatec.android.client.ui.viewmodel

import android.app.Application
import android.bluetooth.BluetoothGatt
import android.os.Looper
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import sim.mtd.SimulatedMTDGamepad
import top.cydatec.android.client.data.MTDManager
import top.cydatec.android.client.data.MTDSimulatorLink
import top.cydatec.android.client.data.database.AppDatabase
import top.cydatec.android.client.data.model.Device

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class MTDMacroViewModelTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val looper get() = shadowOf(Looper.getMainLooper())
    /**
     * One in-memory database per test instance, which loaded() shares, so the second view model
     * sees what the first applied. allowMainThreadQueries keeps Room from rejecting queries on the
     * main thread.
     */
    private val dao = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build().macroProfileDao()

    @After
    fun disconnect() = MTDManager.disconnectDevice()

    /**
     * A view model counts as loaded once state.original is set. Until then the looper advances in
     * 10 ms steps, without bound.
     */
    private fun loaded() = MTDMacroViewModel(dao).also { vm -> while (vm.state.value.original == null) looper.idleFor(Duration.ofMillis(10)) }

    // MTD macro: a button pressed on the gamepad while recording becomes the macro that is saved and read back.
    @Test
    fun recordsAMacroFromInputReportsAndReadsItBack() {
        val gamepad = SimulatedMTDGamepad(vendorID = 0x1013, productID = 0x2002)
        MTDSimulatorLink.install(context, gamepad)
        val device = Device(name = "Gamepad 1013-2002", image = "", desc = "", vid = "1013", pid = "2002", platform = "mtd")
        MTDManager.scanAndConnectDevice(context, device, scanFinished = {}, scanFailed = {})
        while (!MTDManager.isConnected) looper.idleFor(Duration.ofMillis(20))

        val viewModel = loaded()
        viewModel.beginEditing(record = true)
        // Field.get(null) reads a static field, so this reaches MTDManager's private bluetoothGatt
        // by reflection to inject reports.
        val gatt = MTDManager::class.java.getDeclaredField("bluetoothGatt").apply { isAccessible = true }.get(null) as BluetoothGatt
        // Two 12-byte reports differ only in byte 0. They are sent 300 ms of looper time apart,
        // with the all-zero one second.
        MTDSimulatorLink.sendInputReport(gatt, gamepad, ByteArray(12).also { it[0] = 1 })
        looper.idleFor(Duration.ofMillis(300))
        MTDSimulatorLink.sendInputReport(gatt, gamepad, ByteArray(12))
        looper.idle()
        viewModel.stopRecording()
        val recorded = viewModel.state.value.actions
        assertTrue(recorded.isNotEmpty())
        val job = viewModel.apply()
        while (!job.isCompleted) looper.idleFor(Duration.ofMillis(10))

        assertEquals(recorded, loaded().state.value.actions)
    }
}
