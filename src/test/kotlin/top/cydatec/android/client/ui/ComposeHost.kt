package top.cydatec.android.client.ui

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import java.time.Duration
import org.junit.Assert.fail
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import server.StandInServers
import top.cydatec.android.client.StartGamepads
import top.cydatec.android.client.data.CommonBluetoothManager
import top.cydatec.android.client.data.model.Device

/** [compose] with its host registered first: the app's manifest has no ComponentActivity, which a compose rule starts to host content. */
internal fun withComposeHost(context: Context, compose: TestRule): RuleChain = RuleChain.outerRule(TestRule { base, _ ->
    object : Statement() {
        override fun evaluate() {
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
            base.evaluate()
        }
    }
}).around(compose)

/** Runs the main looper in real time (the Bluetooth SDKs and the app's delays run on threads of their own) until [done]. */
internal fun until(done: () -> Boolean) {
    repeat(300) {
        if (done()) return
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }
    fail("timed out")
}

/** The stand-in servers and the start's gamepads, with the ZX connected before the app is launched; returns the servers to stop. */
internal fun connectZX(context: Application): StandInServers {
    val servers = StandInServers.start()
    StartGamepads.install(context)
    shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
    var connected = false
    val zx = Device(name = "Gamepad 100F-2002", image = "", desc = "", vid = "100f", pid = "2002", platform = "zx")
    CommonBluetoothManager.scanAndConnectDevice(context, zx, scanFinished = { connected = true })
    until { connected && CommonBluetoothManager.isConnected && CommonBluetoothManager.deviceInfoState.value != null }
    return servers
}
