package top.cydatec.android.client.utils

import android.content.Context
import android.content.res.Configuration
import android.hardware.display.DisplayManager
import android.view.Display
import android.view.Surface
import android.view.WindowManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import top.cydatec.android.client.data.model.GMTouchMappingSetting
import top.cydatec.android.client.data.repositories.GMacroProfileRepository

/**
 * 映射应用助手：将映射设置推送到设备。
 */
object MappingApplyHelper {

    /**
     * Page reported to keyMappingEnd when the settings list is empty.
     */
    private const val DEFAULT_PAGE = 1
    /**
     * Orientation codes passed to setScreenSize: rotations 0 and 90 map to 1, and rotations 180
     * and 270 map to 3.
     */
    private const val ORIENTATION_LANDSCAPE_NORMAL = 1
    private const val ORIENTATION_LANDSCAPE_INVERTED = 3

    /**
     * 异步应用映射设置到设备
     * @param scope 协程作用域
     * @param context 上下文
     * @param repository 宏配置仓库
     * @param settings 映射设置列表
     */
    fun applyMappingAsync(
        scope: CoroutineScope,
        context: Context,
        repository: GMacroProfileRepository,
        settings: List<GMTouchMappingSetting>
    ) {
        // Keeps the application context so the background coroutine does not hold on to the
        // caller's context.
        val appContext = context.applicationContext
        // Runs on the IO dispatcher, and the caller is not told whether the apply succeeded.
        scope.launch(Dispatchers.IO) {
            applyMappingToDevice(appContext, repository, settings)
        }
    }

    /**
     * 将映射设置应用到设备
     * @param context 应用上下文
     * @param repository 宏配置仓库
     * @param settings 映射设置列表
     */
    suspend fun applyMappingToDevice(
        context: Context,
        repository: GMacroProfileRepository,
        settings: List<GMTouchMappingSetting>
    ) {
        // Enters handle mode 129, which is 128 with bit 1 set. If that fails, the method returns
        // before the try, so the mode-128 restore below does not run.
        if (!repository.switchHandleMode(128 or 1)) return
        try {
            val displayMetrics = context.resources.displayMetrics
            val rotation = getDisplayRotation(context)
            val isLandscape = rotation == Surface.ROTATION_90 ||
                rotation == Surface.ROTATION_270 ||
                rotation == Surface.ROTATION_180 ||
                rotation == Surface.ROTATION_0

            // For example, ROTATION_270 gives false here, so the orientation is 3.
            val landscapeNormal = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_0
            val orientation = when {
                isLandscape && landscapeNormal -> ORIENTATION_LANDSCAPE_NORMAL
                isLandscape -> ORIENTATION_LANDSCAPE_INVERTED
                else -> ORIENTATION_LANDSCAPE_NORMAL
            }

            // Width is always the longer side and height the shorter. A 1080x2400 metrics report
            // is sent as 2400 by 1080 whatever the current rotation.
            val width = maxOf(displayMetrics.widthPixels, displayMetrics.heightPixels)
            val height = minOf(displayMetrics.widthPixels, displayMetrics.heightPixels)

            if (!repository.setScreenSize(orientation, width, height)) return

            // Settings are sent in list order. The first rejected one stops the loop and skips
            // keyMappingEnd, but finally still restores mode 128.
            settings.forEach { setting ->
                if (!repository.setKeyMapping(
                        setting.type,
                        setting.keyCode,
                        setting.x,
                        setting.y,
                        setting.range,
                        setting.sensitivity,
                        setting.x1,
                        setting.y1,
                        setting.attribute,
                        setting.page
                    )
                ) {
                    return
                }
            }

            // The page of the first setting is used for the whole batch. An empty list ends page 1
            // with a count of 0.
            val page = settings.firstOrNull()?.page ?: DEFAULT_PAGE
            repository.keyMappingEnd(page, settings.size)
        } finally {
            // Runs whenever mode 129 was entered, including on early returns and exceptions.
            repository.switchHandleMode(128)
        }
    }

    /**
     * 获取显示旋转方向
     * @param context 应用上下文
     * @return 旋转方向（Surface.ROTATION_*）
     */
    private fun getDisplayRotation(context: Context): Int {
        // Tries the DisplayManager's default display first, then falls back to the deprecated
        // WindowManager display.
        val display = context.getSystemService(DisplayManager::class.java)
            ?.getDisplay(Display.DEFAULT_DISPLAY)
        if (display != null) return display.rotation

        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        @Suppress("DEPRECATION")
        val rotation = windowManager?.defaultDisplay?.rotation
        if (rotation != null) return rotation

        // Last resort from the configuration: landscape gives ROTATION_270 (orientation 3), and
        // anything else gives ROTATION_90 (orientation 1).
        return if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Surface.ROTATION_270
        } else {
            Surface.ROTATION_90
        }
    }
}
