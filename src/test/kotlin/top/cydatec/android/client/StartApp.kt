package top.cydatec.android.client

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import server.StandInServers
import sim.joymi.SimulatedJoyMiGamepad
import sim.mtd.SimulatedMTDGamepad
import sim.zx.SimulatedZXGamepad
import top.cydatec.android.client.data.GMacroSimulatorLink
import top.cydatec.android.client.data.JoyMiSimulatorLink
import top.cydatec.android.client.data.MTDSimulatorLink
import top.cydatec.android.client.data.ZXSimulatorLink

/**
 * The start: boots the app the way a phone does (the manifest's IINEApp, then MainActivity from its launcher
 * intent) under Robolectric, carries out the steps given to it, prints the screen's text after each step and
 * writes a PNG of the screen where the machine's graphics allow (x86).
 *
 *     mvn -q test-compile exec:exec@start -Dsteps="tap Agree; tap Settings; back; wait 500" [-Droute=settings]
 *
 * Steps, separated by ';' or new lines (or read from a file with -Dsteps=@FILE): `tap TEXT` (a text or content
 * description on the screen), `type TEXT` (into the first text field), `back`, `wait MS`.
 */
object StartApp {
    @JvmStatic
    fun main(args: Array<String>) {
        val arch = System.getProperty("os.arch")
        if (arch == "amd64" || arch == "x86_64") System.setProperty("robolectric.graphicsMode", "NATIVE")
        val result = JUnitCore.runClasses(StartSession::class.java)
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

/** The simulated gamepads of the start, one of each catalogue platform, in reach before the app starts. */
object StartGamepads {
    fun install(context: android.content.Context): String {
        val joyMiV2 = SimulatedJoyMiGamepad() // Pocket Pro2
        val joyMi = SimulatedJoyMiGamepad(name = "IINE_ig05", address = "4A:4D:00:00:00:02", pid = 0x2001) // Retro Mini2
        val mtd = SimulatedMTDGamepad(vendorID = 0x1013, productID = 0x2002) // Gamepad 1013-2002
        val zx = SimulatedZXGamepad() // Gamepad 100F-2002
        val gMacro = "IINE Gamepad BLE" to "47:4D:00:00:00:01"
        JoyMiSimulatorLink.install(context, joyMiV2)
        JoyMiSimulatorLink.install(context, joyMi)
        MTDSimulatorLink.install(context, mtd)
        ZXSimulatorLink.install(context, zx)
        GMacroSimulatorLink.install(context, gMacro.first, gMacro.second)
        return "gamepads: JOYMI_V2 ${joyMiV2.name} ${joyMiV2.address}, JOYMI ${joyMi.name} ${joyMi.address}, " +
            "MTD ${mtd.name} ${mtd.address}, ZX ${zx.name} ${zx.address}, GMACRO ${gMacro.first} ${gMacro.second} (bonded)"
    }
}

@RunWith(AndroidJUnit4::class)
@Config(shadows = [ShadowNsdManagerForStart::class], qualifiers = "w360dp-h800dp")
class StartSession {
    @get:Rule
    val compose = createEmptyComposeRule()

    private var activity: Activity? = null
    private val out = File(System.getProperty("start.out", "target/start")).apply { mkdirs() }
    private val phone by lazy { StartPhone(ApplicationProvider.getApplicationContext()) }

    @Test
    fun run() {
        val servers = StandInServers.start()
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        println(StartGamepads.install(context))
        // The system's permission dialogs don't show under Robolectric: the start answers them with "Allow".
        org.robolectric.Shadows.shadowOf(context as android.app.Application).grantPermissions(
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
        ActivityScenario.launch<Activity>(intent).use { scenario ->
            scenario.onActivity { activity = it }
            show(0, "start")
            compose.mainClock.advanceTimeBy(2000) // the splash's time
            show(0, "after the splash")
            steps().forEachIndexed { i, step ->
                val (verb, arg) = step.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                when (verb) {
                    "tap" if phone.tap(arg) -> {}
                    "tap" -> (hasText(arg) or hasContentDescription(arg)).let { m ->
                        // Off screen: scroll a lazy list to it, or scroll a scrolling column until it shows.
                        if (compose.onAllNodes(m).fetchSemanticsNodes().isEmpty()) compose.onAllNodes(hasScrollToNodeAction())
                            .fetchSemanticsNodes().indices.forEach { runCatching { compose.onAllNodes(hasScrollToNodeAction())[it].performScrollToNode(m) } }
                        // A node whose text is exactly TEXT comes before one that only contains it.
                        val exact = compose.onAllNodes(hasText(arg, substring = false) or hasContentDescription(arg))
                        (if (exact.fetchSemanticsNodes().isNotEmpty()) exact else compose.onAllNodes(m)).onFirst()
                            .also { runCatching { it.performScrollTo() } }.performClick()
                    }
                    "type" -> compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput(arg)
                    "back" -> scenario.onActivity { (it as androidx.activity.ComponentActivity).onBackPressedDispatcher.onBackPressed() }
                    "wait" -> repeat((arg.toLong() / 20).toInt()) {
                        // The app's own threads (Bluetooth callbacks, network) run in real time; the main
                        // looper and the compose clock move on in 20 ms steps.
                        Thread.sleep(5)
                        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
                        compose.mainClock.advanceTimeBy(20)
                    }
                    "foreground" -> phone.foreground(arg)
                    "pick" -> scenario.onActivity { phone.pick(it, arg) }
                    else -> error("unknown step: $step")
                }
                show(i + 1, step)
            }
        }
        servers.stop()
    }

    private fun steps(): List<String> {
        val given = System.getProperty("steps").orEmpty()
        val text = if (given.startsWith("@")) File(given.substring(1)).readText() else given
        return text.split(';', '\n').map { it.trim() }.filter { it.isNotEmpty() }
    }

    private fun show(n: Int, step: String) {
        compose.waitForIdle()
        println("=== step $n: $step")
        phone.show()
        val roots = compose.onAllNodes(isRoot()).fetchSemanticsNodes()
        roots.forEach { print(it, 0) }
        // Robolectric's WebView draws nothing: the page it was given is printed instead.
        activity?.window?.decorView?.let { webViews(it) }?.forEach {
            println("  [web page: ${org.robolectric.Shadows.shadowOf(it).lastLoadedUrl}]")
        }
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            roots.indices.forEach { r ->
                // A root whose window has just closed (a dialog dismissed) has nothing to capture.
                val bitmap = runCatching { compose.onAllNodes(isRoot())[r].captureToImage().asAndroidBitmap() }.getOrNull() ?: return@forEach
                File(out, "step-$n-$r.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
    }

    private fun webViews(view: android.view.View): List<android.webkit.WebView> = when (view) {
        is android.webkit.WebView -> listOf(view)
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) }
        else -> emptyList()
    }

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
