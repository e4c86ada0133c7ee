/*
 * Reproduces home reloading its last device while the firmware check it sent on connecting is
 * still unanswered, and expects the later answer to set the update badge anyway.
 */
package top.cydatec.android.client.ui.viewmodel

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import server.StandInServers
import sim.mtd.SimulatedMTDGamepad
import top.cydatec.android.client.data.CommonBluetoothManager
import top.cydatec.android.client.data.MTDSimulatorLink
import top.cydatec.android.client.data.model.Device
import top.cydatec.android.client.data.repositories.ProductRepository

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class HomeFirmwareBadgeTest {
    @Test
    fun aCheckAnsweredAfterHomeReloadsStillSetsTheBadge() {
        val servers = StandInServers.start()
        val context = ApplicationProvider.getApplicationContext<Application>()
        MTDSimulatorLink.install(context, SimulatedMTDGamepad()) // runs 1.2.3; the vendor stand-in offers 1.2.4
        val home = HomeViewModel(ProductRepository(context))
        val looper = shadowOf(Looper.getMainLooper())
        // Tasks run one at a time, at most 100, and the loop stops as soon as home reports the
        // connection, so little later work has run before loadLastConnectDevice.
        CommonBluetoothManager.scanAndConnectDevice(context, Device(name = "MTD Pro", image = "", desc = "", vid = "0553", pid = "2001", platform = "mtd"))
        // Home sees the device connected and sends its firmware check; the connecting screen then pops back to home.
        repeat(100) { if (!home.uiState.value.isConnected) looper.runOneTask() }
        home.loadLastConnectDevice(context)
        // 100 rounds pair a 10 ms wall-clock sleep with a full idle, so work posted back from
        // other threads still runs on the main looper.
        repeat(100) { Thread.sleep(10); looper.idle() }
        assertTrue(home.uiState.value.hasFirmwareUpdate)
        servers.stop()
    }
}
