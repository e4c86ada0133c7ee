package top.cydatec.android.client

import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.platform.WindowRecomposerFactory
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.unit.toSize
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quavetro.platform.manager.BLERxManager
import com.quavetro.platform.simulation.SimulatedGMacroDevice
import java.io.File
import java.time.Duration
import kotlin.math.hypot
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import server.StandInServers
import sim.joymi.SimulatedJoyMiGamepad
import sim.mtd.SimulatedMTDGamepad
import sim.zx.SimulatedZXGamepad
import top.cydatec.android.client.data.GMacroSimulatorLink
import top.cydatec.android.client.data.JoyMiSimulatorLink
import top.cydatec.android.client.data.MTDDataAdapter
import top.cydatec.android.client.data.MTDProtocolCodec
import top.cydatec.android.client.data.MTDSimulatorLink
import top.cydatec.android.client.data.ZXSimulatorLink
import top.cydatec.android.client.data.adapters.GMacroSDKAdapter
import top.cydatec.android.client.data.adapters.JoyMiSDKAdapter
import top.cydatec.android.client.data.model.GamepadKey

/**
 * The start: boots the app the way a phone does (the manifest's IINEApp, then MainActivity from its launcher
 * intent) under Robolectric, carries out the steps given to it, prints the screen's text after each step and
 * writes a PNG of each window.
 *
 *     mvn -q test-compile exec:exec@start -Dsteps="tap Agree; tap Settings; back; wait 500" [-Droute=settings]
 *
 * Steps, separated by ';' or new lines (or read from a file with -Dsteps=@FILE): `tap TEXT` (a text or content
 * description in the topmost window showing one), `tap @X,Y` and `drag @X1,Y1 @X2,Y2` (points of the screen in dp),
 * `type TEXT` (replaces a text field's text), `press KEY` / `release KEY` (on the simulated gamepad), `back`, `wait MS`,
 * and the phone's part (StartPhone): `foreground PACKAGE`, `pick FILE`.
 */
object StartApp {
    @JvmStatic
    fun main(args: Array<String>) {
        // Native graphics (its runtime ships for x86 and Arm): text is measured and laid out as on a phone.
        System.setProperty("robolectric.graphicsMode", "NATIVE")
        val result = JUnitCore.runClasses(StartSession::class.java)
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

/** The simulated gamepads of the start, one of each catalogue platform and a Joy-Con, in reach before the app starts. */
object StartGamepads {
    private val joyMiV2 = SimulatedJoyMiGamepad() // Pocket Pro2
    private val joyMi = SimulatedJoyMiGamepad(name = "IINE_ig05", address = "4A:4D:00:00:00:02", pid = 0x2001) // Retro Mini2
    private val mtd = SimulatedMTDGamepad(vendorID = 0x1013, productID = 0x2002) // Gamepad 1013-2002
    // Joy-Con: the MTD scan matches VID/PID alone and the side chosen in the catalogue wins, so a name without a side serves Right and Left.
    private val joyCon = SimulatedMTDGamepad(name = "Joy-Con", address = "4D:54:44:00:00:02", vendorID = 0x1013, productID = 0x3002)
    private val zx = SimulatedZXGamepad() // Gamepad 100F-2002
    private val gMacro = "IINE Gamepad BLE" to "47:4D:00:00:00:01"
    private val held = mutableSetOf<GamepadKey>()

    fun install(context: android.content.Context): String {
        JoyMiSimulatorLink.install(context, joyMiV2)
        JoyMiSimulatorLink.install(context, joyMi)
        MTDSimulatorLink.install(context, mtd)
        MTDSimulatorLink.install(context, joyCon)
        ZXSimulatorLink.install(context, zx)
        GMacroSimulatorLink.install(context, gMacro.first, gMacro.second)
        return "gamepads: JOYMI_V2 ${joyMiV2.name} ${joyMiV2.address}, JOYMI ${joyMi.name} ${joyMi.address}, " +
            "MTD ${mtd.name} ${mtd.address}, MTD ${joyCon.name} ${joyCon.address}, ZX ${zx.name} ${zx.address}, GMACRO ${gMacro.first} ${gMacro.second} (bonded)"
    }

    /**
     * Presses or lets go of [key] on the connected gamepads, each in the form its platform reports keys (a gamepad
     * sends them only where the app has asked: ZX operation mode, JoyMi V2 key test, GMACRO test mode).
     */
    fun press(key: GamepadKey, down: Boolean) {
        if (down) held += key else held -= key
        val adapter = ApplicationProvider.getApplicationContext<android.content.Context>().getSystemService(BluetoothManager::class.java)!!.adapter
        fun gatt(address: String) = shadowOf(adapter.getRemoteDevice(address)).bluetoothGatts.lastOrNull()?.takeIf { shadowOf(it).isConnected }
        gatt(zx.address)?.let { ZXSimulatorLink.sendKeyReport(it, zx, listOf(key.rawValue), down) }
        listOf(joyMi, joyMiV2).forEach { g -> gatt(g.address)?.let { JoyMiSimulatorLink.notify(it, g.keyTestReport(held.mapNotNull(JoyMiSDKAdapter::convertToSdkKeyValue))) } }
        // MTD: the bits of the 12-byte input state that the app's own codec reads as the held keys' buttons.
        val bits = (0 until 96).map { ByteArray(12).apply { this[it / 8] = (1 shl it % 8).toByte() } }.filter { state ->
            MTDProtocolCodec.inputReport(MTDProtocolCodec.response(mtd.inputReport(state))).original.pressedButtons.any { MTDDataAdapter.gamepadKey(it) in held }
        }
        listOf(mtd, joyCon).forEach { g -> gatt(g.address)?.let { MTDSimulatorLink.sendInputReport(it, g, ByteArray(12) { i -> bits.fold(0) { acc, b -> acc or b[i].toInt() }.toByte() }) } }
        if (BLERxManager.getInstance().isConnected) GMacroSDKAdapter.convertToSDKKey(key).let { if (down) SimulatedGMacroDevice.getInstance().pressKey(it) else SimulatedGMacroDevice.getInstance().releaseKey(it) }
    }
}

@RunWith(AndroidJUnit4::class)
@Config(shadows = [ShadowNsdManagerForStart::class], qualifiers = "w360dp-h800dp")
class StartSession {
    @get:Rule
    val compose = createEmptyComposeRule()

    private var toasts = 0
    private val out = File(System.getProperty("start.out", "target/start")).apply { mkdirs() }
    private val phone by lazy { StartPhone(ApplicationProvider.getApplicationContext()) { run(it) } }

    @OptIn(InternalComposeUiApi::class)
    @Test
    fun run() {
        val servers = StandInServers.start()
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        println(StartGamepads.install(context))
        // The system's permission dialogs don't show under Robolectric: the start answers them with "Allow".
        shadowOf(context as Application).grantPermissions(
            "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT",
            "android.permission.ACCESS_FINE_LOCATION", "android.permission.POST_NOTIFICATIONS", "android.permission.CAMERA"
        )
        // The same for the system settings pages that allow drawing over other apps (touch mode's overlays).
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true)
        phone.setUp(out)
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setComponent(ComponentName(context, "top.cydatec.android.client.ui.MainActivity"))
        System.getProperty("route")?.takeIf { it.isNotBlank() }?.let {
            intent.action = Intent.ACTION_VIEW
            intent.putExtra("route", it)
        }
        // As on a phone, each window composes with its own recomposer on the main thread, its frames from the
        // Choreographer (not with the compose rule's test dispatcher), and nothing waits for the app to be idle (a
        // text field's layout, drawn by Robolectric, is pending again every frame): the main looper moves them on.
        WindowRecomposerPolicy.withFactory(WindowRecomposerFactory.LifecycleAware) { compose.runWithoutImplicitWait { ActivityScenario.launch<Activity>(intent).use { scenario ->
            // Once the activity's window is up, frames come at the display's pace as the clock moves, not at once
            // for each frame asked (a popup asks for one every frame, to follow its anchor).
            org.robolectric.shadows.ShadowChoreographer.setPaused(true)
            org.robolectric.shadows.ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
            show(0, "start")
            run(2000) // the splash's time
            show(0, "after the splash")
            lateinit var activity: Activity
            scenario.onActivity { activity = it }
            for ((i, step) in steps().withIndex()) {
                val (verb, arg) = step.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                when (verb) {
                    "tap" if !arg.startsWith("@") && phone.tap(arg) -> {}
                    "tap", "drag" -> if (arg.startsWith("@")) touch(arg.split(" ").map { p -> p.drop(1).split(",").map { it.toFloat() } })
                        else (hasText(arg, substring = true, ignoreCase = true) or hasContentDescription(arg, substring = true, ignoreCase = true)).let { m ->
                        // Off screen: the lists and scrolling columns move on until it shows (a lazy list composes it then).
                        repeat(30) { if (reach(m) == null) nodes().flatten().forEach { it.config.getOrNull(SemanticsActions.ScrollBy)?.action?.invoke(400f, 400f) }.also { run(100) } }
                        // A node whose text is exactly TEXT comes before one that only contains it.
                        val exact = hasText(arg) or hasContentDescription(arg)
                        scrollIntoView(checkNotNull(reach(exact, m)) { "nothing shows $arg" })
                        reach(exact, m)!!.interaction().performClick()
                    }
                    "type" -> reach(hasSetTextAction())!!.interaction().performTextReplacement(arg)
                    // The back key goes to the topmost window that takes keys (a dialog, sheet or menu before the screen).
                    "back" -> windows().last { (it.layoutParams as WindowManager.LayoutParams).flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE == 0 }
                        .let { w -> listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { w.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) } }
                    "wait" -> run(arg.toLong())
                    "press", "release" -> StartGamepads.press(GamepadKey.valueOf(arg), verb == "press")
                    "foreground" -> phone.foreground(arg)
                    "pick" -> scenario.onActivity { phone.pick(it, arg) }
                    else -> error("unknown step: $step")
                }
                show(i + 1, step)
                // The app closed its screen (as Disagree does): the run ends with it.
                if (activity.isFinishing) { println("  [finished: ${activity.localClassName}]"); break }
            }
        } } }
        servers.stop()
    }

    private fun steps(): List<String> {
        val given = System.getProperty("steps").orEmpty()
        val text = if (given.startsWith("@")) File(given.substring(1)).readText() else given
        return text.split(';', '\n').map { it.trim() }.filter { it.isNotEmpty() }
    }

    /**
     * The app's own threads (Bluetooth callbacks, network) run in real time; the main looper, and with it the
     * windows' frames, moves on in 20 ms steps.
     */
    private fun run(ms: Long) = repeat((ms / 20).toInt()) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        // Robolectric draws no window: the layout a phone's frame carries out as it draws (a scrolled column's
        // entries, a popup's place) is run here.
        roots().flatten().forEach { it.measureAndLayoutForTest() }
    }

    /** The app's windows (activity, dialogs, sheets, overlays) from the bottom up, as they lie on the screen. */
    private fun windows(): List<View> = WindowManagerGlobal.getInstance().windowViews
        .sortedBy { (it.layoutParams as WindowManager.LayoutParams).type >= WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW }

    /** The Compose roots of each window, from the bottom up. */
    private fun roots() = windows().map { w -> views(w, ViewRootForTest::class.java) }

    /** The semantics nodes of each window, from the bottom up. */
    private fun nodes() = roots().map { r -> r.flatMap { it.semanticsOwner.getAllSemanticsNodes(true) } }

    /** What a finger reaches: a node in the topmost window that holds a match, one matching [first] before [then]. */
    private fun reach(first: SemanticsMatcher, then: SemanticsMatcher = first): SemanticsNode? =
        nodes().asReversed().firstNotNullOfOrNull { nodes -> nodes.firstOrNull { first.matches(it) } ?: nodes.firstOrNull { then.matches(it) } }

    private fun SemanticsNode.interaction() = compose.onNode(SemanticsMatcher("the reached node") { it.layoutInfo === layoutInfo })

    /** A node partly outside the list or column that holds it: the list scrolls it into view. */
    private fun scrollIntoView(n: SemanticsNode) {
        val s = generateSequence(n.parent) { it.parent }.firstOrNull { SemanticsActions.ScrollBy in it.config } ?: return
        // Its whole bounds: boundsInRoot is clipped to what shows, empty for a node wholly out of view.
        val (a, b) = androidx.compose.ui.geometry.Rect(n.positionInRoot, n.size.toSize()) to s.boundsInRoot
        s.config[SemanticsActions.ScrollBy].action?.invoke(maxOf(0f, a.right - b.right) + minOf(0f, a.left - b.left), maxOf(0f, a.bottom - b.bottom) + minOf(0f, a.top - b.top))
        run(600) // the scroll is animated
    }

    /** A finger down at the first point (dp, as in the PNGs), along the others (drag), up at the last. */
    private fun touch(points: List<List<Float>>) {
        val d = ApplicationProvider.getApplicationContext<android.content.Context>().resources.displayMetrics.density
        // In moves of at most 4 dp, as a finger's are reported (a drag starts where it passes the touch slop).
        val path = points.zipWithNext { a, b -> maxOf(1, (hypot(b[0] - a[0], b[1] - a[1]) / 4).toInt()).let { n -> (0 until n).map { t -> List(2) { a[it] + (b[it] - a[it]) * t / n } } } }.flatten() + listOf(points.last())
        val at = IntArray(2)
        val window = windows().last { it.getLocationOnScreen(at); Rect(0, 0, it.width, it.height).contains((path[0][0] * d).toInt() - at[0], (path[0][1] * d).toInt() - at[1]) }
        window.getLocationOnScreen(at)
        val down = SystemClock.uptimeMillis()
        path.forEachIndexed { i, (x, y) ->
            val actions = if (path.size == 1) listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)
                else listOf(if (i == 0) MotionEvent.ACTION_DOWN else if (i == path.lastIndex) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE)
            actions.forEach { window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), it, x * d - at[0], y * d - at[1], 0)) }
            run(20)
        }
    }

    private fun show(n: Int, step: String) {
        run(1000)
        println("=== step $n: $step")
        phone.show()
        val windows = windows()
        // The services' windows are printed by the phone's part.
        windows.filter { (it.layoutParams as WindowManager.LayoutParams).type < WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW }.forEach { w -> views(w, ViewRootForTest::class.java).forEach { print(it.semanticsOwner.rootSemanticsNode, 0) } }
        // Robolectric's WebView draws nothing: the page it was given is printed instead.
        windows.flatMap { views(it, android.webkit.WebView::class.java) }.forEach { println("  [web page: ${shadowOf(it).lastLoadedUrl}]") }
        if (ShadowToast.shownToastCount() > toasts) println("  [toast: ${ShadowToast.getTextOfLatestToast()}]")
        toasts = ShadowToast.shownToastCount()
        // Each window drawn where it lies on the screen, so a point in any PNG is the point on the screen.
        val screen = ApplicationProvider.getApplicationContext<android.content.Context>().resources.displayMetrics
        windows.forEachIndexed { r, w ->
            val bitmap = Bitmap.createBitmap(screen.widthPixels, screen.heightPixels, Bitmap.Config.ARGB_8888)
            val at = IntArray(2).also { w.getLocationOnScreen(it) }
            w.draw(Canvas(bitmap).apply { translate(at[0].toFloat(), at[1].toFloat()) })
            File(out, "step-$n-$r.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    private fun <T> views(view: View, type: Class<T>): List<T> = (if (type.isInstance(view)) listOf(type.cast(view)) else emptyList()) +
        ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it), type) } } ?: emptyList())

    private fun print(node: SemanticsNode, depth: Int) {
        val texts = listOfNotNull(
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" },
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "($it)" },
        )
        if (texts.isNotEmpty()) println("  ".repeat(depth) + texts.joinToString(" "))
        node.children.forEach { print(it, depth + if (texts.isEmpty()) 0 else 1) }
    }
}
