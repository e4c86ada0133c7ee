/*
 * Runs a small overlay window that shows either a collapsed button or an expanded menu, swapping
 * one layout for the other. Every swap goes through showView, which first removes the current
 * view, so at most one overlay view is attached at a time. Menu entries start the config list
 * service, or the mapping overlay service with its drag action, and then collapse the menu.
 * onDestroy removes whatever view is showing.
 */
package top.cydatec.android.client.ui.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.IBinder
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import top.cydatec.android.client.R
import top.cydatec.android.client.ui.overlay.ScreenMappingOverlayService

/**
 * 游戏悬浮按钮服务
 * 收起时只显示应用图标；展开后可选择配置（ConfigListService）、编辑映射（ScreenMappingOverlayService）或收起。
 */
class FloatingButtonService : Service() {

    companion object {
        private const val TAG = "FloatingButtonService"
    }

    private var windowManager: WindowManager? = null
    private var floatingView: View? = null
    /**
     * Both layouts share these params: an app overlay that wraps its content. It is not focusable,
     * so key input keeps going to the app beneath, and it is translucent.
     */
    private val layoutParams = WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT
    ).apply {
        // Pins the window to the left edge, centred vertically.
        gravity = Gravity.START or Gravity.CENTER_VERTICAL
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "FloatingButtonService onCreate")
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        showCollapsed()
    }

    /**
     * With START_NOT_STICKY the system does not recreate the service after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY

    private fun showView(layoutId: Int): View? {
        removeView()
        return try {
            // Inflating with the app theme lets theme attributes in the layouts resolve from a
            // service context. An exception during inflation or addView, such as when overlay
            // permission is missing, is logged and yields null.
            LayoutInflater.from(ContextThemeWrapper(this, R.style.Theme_IINE)).inflate(layoutId, null).also {
                windowManager?.addView(it, layoutParams)
                floatingView = it
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error showing floating view", e)
            null
        }
    }

    private fun showCollapsed() {
        val view = showView(R.layout.floating_button) ?: return
        view.findViewById<View>(R.id.floating_button)?.setOnClickListener { showExpanded() }
    }

    private fun showExpanded() {
        val view = showView(R.layout.floating_button_expanded) ?: return
        view.findViewById<View>(R.id.btn_app)?.setOnClickListener { showCollapsed() }
        view.findViewById<View>(R.id.btn_hide)?.setOnClickListener { showCollapsed() }
        view.findViewById<View>(R.id.btn_select_config)?.setOnClickListener {
            startService(Intent(this, ConfigListService::class.java))
            showCollapsed()
        }
        view.findViewById<View>(R.id.btn_edit_config)?.setOnClickListener {
            startService(Intent(this, ScreenMappingOverlayService::class.java).apply {
                action = ScreenMappingOverlayService.ACTION_SHOW_DRAG_OVERLAY
            })
            showCollapsed()
        }
    }

    /**
     * The field is cleared even when removal throws, so the next showView never tries to remove
     * the same view again.
     */
    private fun removeView() {
        floatingView?.let { view ->
            try {
                windowManager?.removeView(view)
            } catch (e: Exception) {
                Log.e(TAG, "Error removing floating view", e)
            }
        }
        floatingView = null
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "FloatingButtonService onDestroy")
        removeView()
        windowManager = null
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
