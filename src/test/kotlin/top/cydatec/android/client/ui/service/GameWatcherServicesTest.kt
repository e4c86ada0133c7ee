/*
 * Follows the chain from the game watcher to the touch-mapping editor. gameInFrontWithABoundConfig
 * stores an applied config bound to a game and makes that game the recent foreground app through
 * the shadowed AppOps and usage-stats services. windows reads the views added to the window
 * manager. The first test checks that ScreenMonitorService starts FloatingButtonService and that
 * the button's edit entry starts the overlay service with ACTION_SHOW_DRAG_OVERLAY. The second
 * drives that overlay directly, dragging key B 400 px down with synthetic touch events and
 * checking where it lands.
 */
package top.cydatec.android.client.ui.service

import android.app.AppOpsManager
import android.app.Application
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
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

    /**
     * Both tests treat last() in this list as the window added most recently.
     */
    private fun windows(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(context.getSystemService(WindowManager::class.java)).views

    // The game watcher brings up the floating button over a game with a bound config; the button's
    // "edit" entry opens the drag-to-place editor.
    @Test
    fun watcherShowsTheFloatingButtonOverABoundGame() {
        gameInFrontWithABoundConfig()
        Robolectric.buildService(ScreenMonitorService::class.java).create().startCommand(0, 1)
        // Idling runs the watcher's posted work, which is where the start of the next service is
        // recorded.
        shadowOf(Looper.getMainLooper()).idle()
        // nextStartedService only records the start request, so FloatingButtonService is built by
        // hand next.
        assertEquals(FloatingButtonService::class.java.name, shadowOf(context).nextStartedService.component?.className)

        Robolectric.buildService(FloatingButtonService::class.java).create()
        windows().last().findViewById<View>(R.id.floating_button)!!.performClick()
        // The edit entry is looked up again on the newest window, because it only appears after
        // the floating button is clicked.
        windows().last().findViewById<View>(R.id.btn_edit_config)!!.performClick()
        val started = shadowOf(context).nextStartedService
        assertEquals(ScreenMappingOverlayService::class.java.name, started.component?.className)
        assertEquals(ScreenMappingOverlayService.ACTION_SHOW_DRAG_OVERLAY, started.action)
    }

    // The editor's overlay window comes up over the screen; a key dragged out of its grid stays where the
    // finger let it go.
    @Test
    fun keyDraggedOutOfTheEditorsGridIsPlacedUnderTheFinger() {
        gameInFrontWithABoundConfig()
        Robolectric.buildService(
            ScreenMappingOverlayService::class.java,
            Intent(context, ScreenMappingOverlayService::class.java).setAction(ScreenMappingOverlayService.ACTION_SHOW_DRAG_OVERLAY)
        ).create().startCommand(0, 1)
        val overlay = windows().last()
        assertTrue(overlay is ComposeView)
        // The ComposeView's first child is its compose root. As ViewRootForTest it exposes
        // semantics and forced layout.
        val root = (overlay as ComposeView).getChildAt(0) as ViewRootForTest
        // One frame is 16 ms of looper time followed by a forced measure and layout, so the bounds
        // reflect the latest touch.
        fun frame() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)).also { root.measureAndLayoutForTest() }
        // single fails unless exactly one node carries the label, so each key text must be unique
        // on the overlay.
        fun key(label: String) = root.semanticsOwner.getAllSemanticsNodes(true)
            .single { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() == label }.boundsInWindow.center
        frame()
        val from = key("B")
        // The target is 400 px straight below B's centre.
        val to = from + Offset(0f, 400f)
        val down = SystemClock.uptimeMillis()
        // In 10-pixel moves; the drag starts where the finger passes the touch slop, so the key lands within its size.
        (0..40).forEach { i ->
            val at = from + (to - from) * (i / 40f)
            val action = if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE
            overlay.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at.x, at.y, 0))
            frame()
        }
        // The UP at the target ends the drag where the key should be placed.
        overlay.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, to.x, to.y, 0))
        frame()
        // A 36 px tolerance on each axis allows for the slop offset described above.
        assertEquals(to.x, key("B").x, 36f)
        assertEquals(to.y, key("B").y, 36f)
    }
}
