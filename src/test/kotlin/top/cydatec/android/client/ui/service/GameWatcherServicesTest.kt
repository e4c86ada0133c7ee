package top.cydatec.android.client.ui.service

import android.app.AppOpsManager
import android.app.Application
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.view.View
import android.view.WindowManager
import androidx.compose.ui.platform.ComposeView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import top.cydatec.android.client.R
import top.cydatec.android.client.data.manager.TouchMappingConfigManager
import top.cydatec.android.client.data.model.GMTouchMappingProfile
import top.cydatec.android.client.data.model.GMTouchMappingSetting
import top.cydatec.android.client.ui.overlay.ScreenMappingOverlayService

@RunWith(RobolectricTestRunner::class)
class GameWatcherServicesTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val game = "com.example.racer"

    private fun gameInFrontWithABoundConfig() {
        val mapping = GMTouchMappingSetting(1, 0xA0, 500, 300, 40, 0, 0, 0, 0, 1)
        TouchMappingConfigManager(context).apply {
            addConfig(GMTouchMappingProfile("Race", game, listOf(mapping)))
            setAppliedConfig("Race")
        }
        shadowOf(context.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName, AppOpsManager.MODE_ALLOWED)
        shadowOf(context.getSystemService(UsageStatsManager::class.java))
            .addEvent(game, System.currentTimeMillis() - 1000, UsageEvents.Event.ACTIVITY_RESUMED)
    }

    private fun windows(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(context.getSystemService(WindowManager::class.java)).views

    // N2: the game watcher brings up the floating button over a game with a bound config; the button's
    // "edit" entry opens the drag-to-place editor.
    @Test
    fun watcherShowsTheFloatingButtonOverABoundGame() {
        gameInFrontWithABoundConfig()
        Robolectric.buildService(ScreenMonitorService::class.java).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(FloatingButtonService::class.java.name, shadowOf(context).nextStartedService.component?.className)

        Robolectric.buildService(FloatingButtonService::class.java).create()
        windows().last().findViewById<View>(R.id.floating_button)!!.performClick()
        windows().last().findViewById<View>(R.id.btn_edit_config)!!.performClick()
        val started = shadowOf(context).nextStartedService
        assertEquals(ScreenMappingOverlayService::class.java.name, started.component?.className)
        assertEquals(ScreenMappingOverlayService.ACTION_SHOW_DRAG_OVERLAY, started.action)
    }

    // N4: the editor's overlay window comes up holding the applied config's placed key.
    @Test
    fun dragOverlayShowsOverTheScreen() {
        gameInFrontWithABoundConfig()
        Robolectric.buildService(
            ScreenMappingOverlayService::class.java,
            Intent(context, ScreenMappingOverlayService::class.java).setAction(ScreenMappingOverlayService.ACTION_SHOW_DRAG_OVERLAY)
        ).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(windows().last() is ComposeView)
    }
}
