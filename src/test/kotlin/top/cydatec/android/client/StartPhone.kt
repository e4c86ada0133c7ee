package top.cydatec.android.client

import android.app.Activity
import android.app.AppOpsManager
import android.app.Application
import android.app.Service
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Process
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWindowManagerImpl
import server.StandInServers

/**
 * The phone's part in the start (what Android does for the app under Robolectric, which records but does not do
 * it): prints the activities the app starts, creates, starts and stops the services it starts (Robolectric's
 * ServiceController), prints the text of the windows they add and taps in them, puts the phone on Wi-Fi with
 * usage access granted, installs a stand-in game, makes a package the foreground app and answers pickers.
 */
class StartPhone(private val app: Application, private val run: (Long) -> Unit) {
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var startId = 0
    private var picker: Intent? = null
    private val windows get() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
        .filter { (it.layoutParams as? WindowManager.LayoutParams)?.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

    /** Before MainActivity starts: Wi-Fi, usage access, the stand-in game, and a PNG of the album companion's pairing QR. */
    fun setUp(out: File) {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        val game = ComponentName(GAME, "$GAME.MainActivity")
        shadowOf(app.packageManager).apply {
            installPackage(PackageInfo().apply { packageName = GAME; applicationInfo = ApplicationInfo().apply { packageName = GAME } })
            addActivityIfNotPresent(game).nonLocalizedLabel = GAME_LABEL
            addIntentFilterForActivity(game, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        val url = "iine://pair_device?code=" + StandInServers.current().newPairingCode()
        val matrix = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 300, 300)
        val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) image.setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
        val qr = File(out, "pair-qr.png").also { ImageIO.write(image, "png", it) }
        println("phone: on Wi-Fi, usage access granted, stand-in game $GAME ($GAME_LABEL) installed; pairing QR $url: $qr")
    }

    /** After each step: prints the activities started, starts and stops services as asked, prints their windows. */
    fun show() {
        do {
            run(100) // the app's reply to what the last services did, and their windows' first frames
            generateSequence { shadowOf(app).nextStoppedService }.forEach { stop(it.component!!.className) }
            val started = generateSequence { shadowOf(app).nextStartedService }.toList()
            started.forEach { intent ->
                val name = intent.component!!.className
                @Suppress("UNCHECKED_CAST")
                services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
                    .withIntent(intent).startCommand(0, ++startId)
                println("  [service started: ${name.substringAfterLast('.')}${intent.action?.let { " $it" }.orEmpty()}]")
            }
            services.filterValues { shadowOf(it.get()).isStoppedBySelf }.keys.forEach { stop(it) }
        } while (started.isNotEmpty())
        generateSequence { shadowOf(app).nextStartedActivity }.forEach { intent ->
            val shared = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
            when {
                shared != null -> println("  [share: ${shared.type} ${shared.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)}]")
                intent.action in PICKERS -> println("  [picker: ${intent.action} ${intent.type}]").also { picker = intent }
                intent.action == Intent.ACTION_VIEW -> println("  [opened: ${intent.data}]")
                else -> println("  [started: ${intent.action} ${intent.component?.className ?: intent.`package`.orEmpty()}]")
            }
        }
        windows.forEach { w -> println("  [window]"); parts(w).forEach { (text, desc) -> println("    " + if (desc) "($text)" else text) } }
    }

    /** `tap TEXT` in a window the services added (the topmost first); false when none shows TEXT. */
    fun tap(text: String): Boolean {
        val parts = windows.reversed().flatMap { parts(it) }
        (parts.firstOrNull { it.first == text } ?: parts.firstOrNull { it.first.contains(text) } ?: return false).third()
        return true
    }

    /** `foreground PACKAGE`: the package comes to the front, as the usage stats tell the app (its own screen stays on the start's). */
    fun foreground(pkg: String) = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        .addEvent(pkg, System.currentTimeMillis(), UsageEvents.Event.ACTIVITY_RESUMED)

    /** `pick FILE`: the picker the app opened last answers with FILE (a path, or a URI). */
    fun pick(activity: Activity, file: String) {
        val uri = if ("://" in file) Uri.parse(file) else Uri.fromFile(File(file).absoluteFile)
        shadowOf(activity).receiveResult(checkNotNull(picker) { "no picker is open" }, Activity.RESULT_OK, Intent().setData(uri))
        picker = null
    }

    private fun stop(name: String) = services.remove(name)?.let { it.destroy(); println("  [service stopped: ${name.substringAfterLast('.')}]") }

    private fun views(view: View): List<View> =
        if (!view.isShown) emptyList() else listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { nodes(it) }

    /**
     * The parts of a window that show a text, or only a content description (true), and how a finger taps each. The drag
     * overlay's ComposeView is read here: the compose rule only sees windows whose lifecycle resumes, a service's never does.
     */
    private fun parts(window: View): List<Triple<String, Boolean, () -> Unit>> = if (window is ComposeView)
        nodes((window.getChildAt(0) as ViewRootForTest).semanticsOwner.rootSemanticsNode).mapNotNull { n ->
            val text = n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
            (text ?: n.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "))?.let { label ->
                Triple(label, text == null) { touch(window, n.boundsInWindow.center) }
            }
        }
    else views(window).mapNotNull { v ->
        val text = (v as? TextView)?.text?.toString()?.takeIf { it.isNotEmpty() }
        (text ?: v.contentDescription?.toString())?.let { label ->
            Triple(label, text == null) { generateSequence(v) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick() }
        }
    }

    private fun touch(view: View, at: Offset) = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, it, at.x, at.y, 0))
    }

    companion object {
        const val GAME = "com.example.racer"
        const val GAME_LABEL = "Stand-in Racer"
        private val PICKERS = setOf(Intent.ACTION_GET_CONTENT, Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_PICK, MediaStore.ACTION_PICK_IMAGES)
    }
}
