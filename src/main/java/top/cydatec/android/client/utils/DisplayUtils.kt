/*
 * Decides whether the screen is landscape and fullscreen using two different fullscreen tests, and
 * reports the display size in pixels. isFullscreenLandscape checks the insets or legacy visibility
 * flags of an Activity's own window. isScreenFullscreenLandscape asks the WindowManager and still
 * counts system bars up to a density-scaled tolerance as fullscreen. SDK R and later use
 * WindowInsets, while older versions use deprecated DisplayMetrics or systemUiVisibility calls.
 */
package top.cydatec.android.client.utils

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager

object DisplayUtils {
    // 用于判断是否为全屏横屏的常数

    private const val NAVIGATION_BAR_FULLSCREEN_TOLERANCE_DP = 64

    fun isFullscreenLandscape(context: Context): Boolean {
        return isLandscape(context) && isFullscreen(context)
    }

    fun isScreenFullscreenLandscape(context: Context): Boolean {
        return isLandscape(context) && isScreenInFullscreenMode(context)
    }

    private fun isLandscape(context: Context): Boolean {
        return context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    private fun isScreenInFullscreenMode(context: Context): Boolean {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            val windowMetrics = wm.currentWindowMetrics
            val windowInsets = windowMetrics.windowInsets
            val navBar = windowInsets.getInsets(WindowInsets.Type.navigationBars())
            val statusBar = windowInsets.getInsets(WindowInsets.Type.statusBars())
            // A visible status bar with a nonzero height rules out fullscreen, whatever the
            // navigation bar is doing.
            if (
                windowInsets.isVisible(WindowInsets.Type.statusBars()) &&
                (statusBar.top > 0)
            ) return false

            val maxSystemBarDp = (NAVIGATION_BAR_FULLSCREEN_TOLERANCE_DP * context.resources.displayMetrics.density).toInt()
            // Takes the largest navigation bar inset on any edge, so a side bar in landscape
            // counts. A limit of 176 px accepts a 132 px bar, and equality also passes.
            val systemUIHeightPixel = maxOf(navBar.left, navBar.top, navBar.right, navBar.bottom)

            return systemUIHeightPixel <= maxSystemBarDp
        } else {
            val displayMetrics = DisplayMetrics()
            wm.defaultDisplay.getMetrics(displayMetrics)
            val physicalMetrics = DisplayMetrics()
            wm.defaultDisplay.getRealMetrics(physicalMetrics)

            // Space taken by system bars is the real size minus the usable size on either axis, so
            // a side bar in landscape counts too; only strictly less than the tolerance counts as
            // fullscreen here.
            val heightDifference = maxOf(
                physicalMetrics.heightPixels - displayMetrics.heightPixels,
                physicalMetrics.widthPixels - displayMetrics.widthPixels
            )
            return heightDifference < (NAVIGATION_BAR_FULLSCREEN_TOLERANCE_DP * context.resources.displayMetrics.density).toInt()
        }
    }

    private fun isFullscreen(context: Context): Boolean {
        // A non-Activity context has no window to inspect, so it falls through to false.
        if (context is Activity) {
            val window = context.window
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val decorView = window.decorView
                val windowInsets = decorView.rootWindowInsets

                // Null insets, for example while the decor view is detached, are reported as not
                // fullscreen.
                if (windowInsets != null) {
                    val systemBars = windowInsets.getInsets(WindowInsets.Type.systemBars())
                    val navigationBars = windowInsets.getInsets(WindowInsets.Type.navigationBars())
                    val statusBars = windowInsets.getInsets(WindowInsets.Type.statusBars())
                    // 如果导航栏和状态栏都不可见（即高度为0），则认为是沉浸式全屏
                    return systemBars.top == 0 && systemBars.bottom == 0 &&
                           systemBars.left == 0 && systemBars.right == 0 &&
                           navigationBars.top == 0 && navigationBars.bottom == 0 &&
                           statusBars.top == 0 && statusBars.bottom == 0
                }
                return false
            } else {
                @Suppress("DEPRECATION")
                val decorView = window.decorView
                // Each flag is tested as (uiOptions and flag) != 0, because infix calls bind
                // tighter than !=. Both flags must be set.
                val uiOptions = decorView.systemUiVisibility
                @Suppress("DEPRECATION")
                return uiOptions and View.SYSTEM_UI_FLAG_FULLSCREEN != 0 &&
                       uiOptions and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION != 0
            }
        }
        return false
    }

    /**
     * On R and later this reads the real metrics, which include system bar areas, while older
     * versions exclude them. If defaultDisplay is null, the zeroed metrics yield (0, 0).
     */
    fun getScreenSize(context: Context): Pair<Int, Int> {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val metrics = DisplayMetrics()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            wm.defaultDisplay?.getRealMetrics(metrics)
        } else {
            @Suppress("DEPRECATION")
            wm.defaultDisplay.getMetrics(metrics)
        }
        return Pair(metrics.widthPixels, metrics.heightPixels)
    }

    fun hasActivityContext(context: Context): Boolean {
        return context is Activity
    }
}
