/*
 * Polls the foreground app once a second on the main thread. While a package with saved touch
 * mapping configs is in front, it starts the floating button service; when another app takes over,
 * it stops that service and the config list service. It acts only when the package changes, and
 * floatingButtonShown keeps start and stop calls from repeating. onDestroy cancels polling and
 * stops the button if it is showing.
 */
package top.cydatec.android.client.ui.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import top.cydatec.android.client.data.manager.TouchMappingConfigManager
import top.cydatec.android.client.utils.ForegroundAppDetector

/**
 * 前台应用监听服务（GMacro 触屏模式）
 * 轮询前台应用：绑定了触屏映射配置的游戏在前台时显示悬浮按钮，否则收起。
 */
class ScreenMonitorService : Service() {

    companion object {
        private const val TAG = "ScreenMonitorService"
        private const val POLL_INTERVAL_MS = 1000L
    }

    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var monitorJob: Job? = null
    private var configManager: TouchMappingConfigManager? = null

    // 上一次检测到的前台包名，只在变化时启停悬浮按钮
    private var lastForegroundPackage: String? = null
    private var floatingButtonShown = false

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "ScreenMonitorService onCreate")
        configManager = TouchMappingConfigManager(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Repeated start commands reuse a running loop instead of launching a second one.
        if (monitorJob?.isActive != true) {
            monitorJob = serviceScope.launch {
                while (isActive) {
                    checkForegroundApp()
                    delay(POLL_INTERVAL_MS)
                }
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed; the next
        // onStartCommand then starts polling again.
        return START_STICKY
    }

    private fun checkForegroundApp() {
        // A null result skips this round and leaves the last package unchanged.
        val foregroundPackage = ForegroundAppDetector.getForegroundPackage(this) ?: return
        // If the package is the same as last round, nothing happens. So a config added while the
        // game stays in front takes effect only after switching away and back.
        if (foregroundPackage == lastForegroundPackage) return
        lastForegroundPackage = foregroundPackage

        // 本应用自身在前台时不显示悬浮按钮
        val isBoundGame = foregroundPackage != packageName &&
            configManager?.getConfigsForPackage(foregroundPackage).orEmpty().isNotEmpty()
        Log.d(TAG, "Foreground app: $foregroundPackage, bound game: $isBoundGame")

        if (isBoundGame && !floatingButtonShown) {
            startService(Intent(this, FloatingButtonService::class.java))
            floatingButtonShown = true
        } else if (!isBoundGame && floatingButtonShown) {
            stopService(Intent(this, FloatingButtonService::class.java))
            stopService(Intent(this, ConfigListService::class.java))
            floatingButtonShown = false
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "ScreenMonitorService onDestroy")
        serviceScope.cancel()
        if (floatingButtonShown) {
            stopService(Intent(this, FloatingButtonService::class.java))
        }
        configManager = null
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
