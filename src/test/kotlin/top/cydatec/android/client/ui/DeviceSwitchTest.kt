package top.cydatec.android.client.ui

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import server.StandInServers
import top.cydatec.android.client.StartGamepads
import top.cydatec.android.client.data.BleManager
import top.cydatec.android.client.data.CommonBluetoothManager
import top.cydatec.android.client.data.model.Device

/** The app from its launcher activity with a gamepad connected (a class of its own: the connection managers are process-wide). */
@RunWith(AndroidJUnit4::class)
class DeviceSwitchTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /** Runs the main looper in real time (the Bluetooth SDKs and the app's delays run on threads of their own) until [done]. */
    private fun until(done: () -> Boolean) {
        repeat(300) {
            if (done()) return
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        fail("timed out")
    }

    @Test
    fun anotherDevicePickedInTheCatalogueDropsTheOldLink() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val servers = StandInServers.start()
        StartGamepads.install(context)
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        var connected = false
        val zx = Device(name = "Gamepad 100F-2002", image = "", desc = "", vid = "100f", pid = "2002", platform = "zx")
        CommonBluetoothManager.scanAndConnectDevice(context, zx, scanFinished = { connected = true })
        until { connected && CommonBluetoothManager.isConnected && CommonBluetoothManager.deviceInfoState.value != null }
        ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java)).use {
            compose.mainClock.advanceTimeBy(2000) // past the splash
            compose.onNodeWithText("Agree").performClick()
            compose.onNodeWithText("Switch device").performClick()
            compose.onNode(hasScrollAction()).performScrollToNode(hasText("Pocket Pro2"))
            compose.onNodeWithText("Pocket Pro2").performClick()
            until { !BleManager.isConnected }
        }
        servers.stop()
    }
}
