/*
 * Tests ConfigListService and TouchMappingConfigManager, with a SimulatedGMacroDevice connected
 * through GMacroSimulatorLink. The first test stores a config bound to a game and grants
 * usage-stats access. It records the game as resumed one second ago, then starts the service, taps
 * Apply in its newest window and polls until the device reports mode 0x80. The second test works
 * on the manager alone. tearDown disconnects BLERxManager and idles the looper, so the disconnect
 * finishes before the next test.
 */
package top.cydatec.android.client.ui.service

import android.app.AppOpsManager
import android.app.Application
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.os.Looper
import android.os.Process
import android.view.View
import android.view.WindowManager
import androidx.test.core.app.ApplicationProvider
import com.quavetro.platform.manager.BLERxManager
import com.quavetro.platform.simulation.SimulatedGMacroDevice
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import top.cydatec.android.client.data.GMacroSimulatorLink
import top.cydatec.android.client.R
import top.cydatec.android.client.data.manager.TouchMappingConfigManager
import top.cydatec.android.client.data.model.GMTouchMappingProfile
import top.cydatec.android.client.data.model.GMTouchMappingSetting

@RunWith(RobolectricTestRunner::class)
class ConfigListServiceTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val looper = shadowOf(Looper.getMainLooper())
    private val device = SimulatedGMacroDevice.getInstance()

    @After
    fun tearDown() {
        BLERxManager.getInstance().disconnect()
        looper.idle()
    }

    // Over a game with a bound touch config, the floating list's Apply writes that config's mappings to the
    // gamepad and leaves it in touch mode.
    @Test
    fun applyWritesTheBoundConfigToTheGamepad() {
        GMacroSimulatorLink.connect(context)

        val game = "com.example.racer"
        val mapping = GMTouchMappingSetting(1, 0xA0, 500, 300, 40, 0, 0, 0, 0, 1)
        TouchMappingConfigManager(context).addConfig(GMTouchMappingProfile("Race", game, listOf(mapping)))
        // Usage access is allowed through AppOps first, because reading usage events requires it.
        shadowOf(context.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName, AppOpsManager.MODE_ALLOWED)
        // A resume event one second back makes the game the most recent foreground app that a
        // usage query can find.
        shadowOf(context.getSystemService(UsageStatsManager::class.java))
            .addEvent(game, System.currentTimeMillis() - 1000, UsageEvents.Event.ACTIVITY_RESUMED)

        // startCommand(0, 1) passes no flags and start id 1. The test then expects the service's
        // list among the window manager's views.
        val service = Robolectric.buildService(ConfigListService::class.java).create().startCommand(0, 1).get()
        val windows = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java)).views
        // last() takes the most recently added window.
        windows.last().findViewById<View>(R.id.btn_apply)!!.performClick()
        var waited = 0
        // Apply's writes go out over the simulated link off the main thread. The loop therefore
        // sleeps in real time as well as idling the looper, and it stops after 500 rounds.
        while (device.mode != 0x80 && waited++ < 500) {
            Thread.sleep(5)
            looper.idleFor(Duration.ofMillis(10))
        }

        // Slot 1 must hold exactly the one mapping, at x 500 and y 300.
        assertEquals(listOf(500 to 300), device.getTouchMappings(1).map { it.x() to it.y() })
        assertEquals(0x80, device.mode)
    }

    // The config list's rename: the applied config keeps its place under the new name (the overlay draws the
    // applied config's mappings), and a name another config holds is refused.
    @Test
    fun renamedAppliedConfigStaysAppliedAndNamesStayUnique() {
        val manager = TouchMappingConfigManager(context)
        manager.addConfig(GMTouchMappingProfile("Race", "", emptyList()))
        manager.addConfig(GMTouchMappingProfile("Drift", "", emptyList()))
        manager.setAppliedConfig("Race")
        val race = manager.getConfigByName("Race")!!

        // Renaming to Drift, a name another config holds, is refused with false and changes
        // nothing.
        assertFalse(manager.updateConfig("Race", race.copy(name = "Drift")))
        assertTrue(manager.updateConfig("Race", race.copy(name = "Rally")))
        // The applied config is still found after the rename, now under its new name.
        assertEquals("Rally", manager.getAppliedConfig()?.name)
    }
}
