/*
 * Shows a centered overlay window listing the touch-mapping configs bound to the game now in the
 * foreground, and lets the user select, apply or delete one. onCreate resolves that game and
 * builds the window, and the service stops itself when no such game has configs. The chosen config
 * is held in selectedConfigName apart from the adapter, and every refresh rebuilds the items from
 * TouchMappingConfigManager. Applying marks the config applied and hands its mappings to
 * MappingApplyHelper on serviceScope, while onDestroy removes the window and cancels that scope.
 */
package top.cydatec.android.client.ui.service

import android.app.AlertDialog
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
import android.widget.Button
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import top.cydatec.android.client.R
import top.cydatec.android.client.data.manager.TouchMappingConfigManager
import top.cydatec.android.client.data.repositories.GMacroProfileRepository
import top.cydatec.android.client.ui.adapter.ConfigListAdapter
import top.cydatec.android.client.ui.overlay.ScreenMappingOverlayService
import top.cydatec.android.client.utils.ForegroundAppDetector
import top.cydatec.android.client.utils.MappingApplyHelper
import top.cydatec.android.client.utils.UsageStatsPermissionHelper

/**
 * 配置列表悬浮窗服务
 * 用于显示和管理触屏映射配置列表的悬浮窗
 */
@AndroidEntryPoint(Service::class)
class ConfigListService : Hilt_ConfigListService() {

    companion object {
        private const val TAG = "ConfigListService"
        /**
         * Sent as an Intent action to this service; onStartCommand then rebuilds the list, which
         * may stop the service if the foreground game no longer has configs.
         */
        const val ACTION_REFRESH = "top.cydatec.android.client.ui.service.ConfigListService.REFRESH"

    }

    private var windowManager: WindowManager? = null
    private var floatingView: View? = null

    private var adapter: ConfigListAdapter? = null
    @Inject
    lateinit var repository: GMacroProfileRepository
    private var configManager: TouchMappingConfigManager? = null

    // 持有当前选中的配置项名
    private var selectedConfigName: String? = null

    // Service 专用协程作用域
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private var recyclerView: RecyclerView? = null
    private var btnClose: ImageView? = null
    private var btnApply: Button? = null

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "ConfigListService onCreate")

        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Must be set before createFloatingView: resolveCurrentGamePackage treats a null
        // configManager as having no bound configs, so the service would stop at once.
        configManager = TouchMappingConfigManager(this)

        createFloatingView()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "ConfigListService onStartCommand")
        if (intent?.action == ACTION_REFRESH) {
            Log.d(TAG, "Received refresh action")
            refreshConfigList()
        }
        // With START_STICKY the system may recreate the service with a null intent; onCreate then
        // resolves the foreground game again.
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "ConfigListService onDestroy")

        // floatingView is assigned before addView, so if addView threw, the view is not attached
        // and removeView throws; the catch keeps teardown going.
        floatingView?.let { view ->
            try {
                windowManager?.removeView(view)
            } catch (e: Exception) {
                Log.e(TAG, "Error removing floating view", e)
            }
        }
        floatingView = null
        windowManager = null
        configManager = null

        // Cancels any work still running in serviceScope, including whatever MappingApplyHelper
        // launched with it.
        serviceScope.cancel()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * 创建悬浮窗视图
     */
    private fun createFloatingView() {
        val currentGamePackage = resolveCurrentGamePackage()
        if (currentGamePackage == null) {
            Log.d(TAG, "No bound foreground game for config list, stopping service")
            // floatingView stays null here, so onDestroy skips removeView.
            stopSelf()
            return
        }

        try {
            // A Service context carries no UI theme, so the layout is inflated through a themed
            // wrapper; the parent is null because the window manager becomes the root.
            floatingView = LayoutInflater.from(ContextThemeWrapper(this, R.style.Theme_IINE)).inflate(R.layout.config_list_floating, null)

            val displayMetrics = resources.displayMetrics
            val screenWidth = displayMetrics.widthPixels
            val margin = (32 * displayMetrics.density).toInt()
            val maxWidth = (600 * displayMetrics.density).toInt()
            // The width is the smaller of screen-minus-margins and the cap. At 1080px and density
            // 2.75: 1080-176=904, which is below 1650, so 904. At 2560px and density 2: 2432 is
            // above 1200, so 1200.
            val windowWidth = if (screenWidth - margin * 2 > maxWidth) maxWidth else screenWidth - margin * 2

            val layoutParams = WindowManager.LayoutParams(
                windowWidth,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
            ).apply {
                gravity = Gravity.CENTER
            }

            windowManager?.addView(floatingView, layoutParams)

            // Views must be looked up before the list and buttons are wired.
            initViews()
            setupRecyclerView()
            setupClickListeners()

        } catch (e: Exception) {
            Log.e(TAG, "Error creating floating view", e)
        }
    }

    /**
     * 初始化视图组件
     */
    private fun initViews() {
        floatingView?.let { view ->
            recyclerView = view.findViewById(R.id.recycler_config_list)
            btnClose = view.findViewById(R.id.btn_close)
            btnApply = view.findViewById(R.id.btn_apply)
        }
    }

    /**
     * 设置RecyclerView
     */
    private fun setupRecyclerView() {
        recyclerView?.apply {
            layoutManager = GridLayoutManager(this@ConfigListService, 2)
            // Inside apply, a bare adapter means RecyclerView.adapter, so the service field is
            // reached through the qualified this; the next line gives the RecyclerView the same
            // instance.
            this@ConfigListService.adapter = ConfigListAdapter(getConfigList()) { config, action, position ->
                handleConfigAction(config, action, position)
            }
            adapter = this@ConfigListService.adapter
        }
    }

    /**
     * 设置点击监听器
     */
    private fun setupClickListeners() {
        btnClose?.setOnClickListener {
            Log.d(TAG, "Close button clicked")
            stopSelf()
        }

        btnApply?.setOnClickListener {
            applySelectedConfig()
        }
    }

    /**
     * 处理配置项操作
     */
    private fun handleConfigAction(config: ConfigItem, action: String, position: Int = -1) {
        // Action strings come from the adapter callback; unknown actions are ignored.
        when (action) {
            "select" -> {
                Log.d(TAG, "Select config: ${config.name}")
                // 更新 Service 层的选中状态
                selectedConfigName = config.name
                // 优先使用调用方传入的 position，否则按名称查找
                val finalPos = if (position != -1) position else adapter?.configList?.indexOfFirst { it.name == config.name } ?: -1
                if (finalPos != -1) adapter?.updateSelectedPosition(finalPos)
            }

            "apply" -> {
                Log.d(TAG, "Applying config: ${config.name}")
                if (configManager?.setAppliedConfig(config.name) == true) {
                    Log.d(TAG, "Successfully applied config: ${config.name}")
                    // 应用后触发异步映射写入（传递 profile 或从 configManager 查找）
                    val mappings = config.profile?.mappings ?: configManager?.getConfigByName(config.name)?.mappings ?: emptyList()
                    MappingApplyHelper.applyMappingAsync(serviceScope, this@ConfigListService, repository, mappings)
                    // Rebuilds the items so their applied flags reflect the new applied config.
                    refreshConfigList()
                } else {
                    Log.w(TAG, "Failed to apply config: ${config.name}")
                }
            }

            "delete" -> {
                Log.d(TAG, "Delete config: ${config.name}")
                showDeleteConfirmDialog(config.name)
            }

             else -> {
                }
        }
    }

    /**
     * 获取配置列表
     */
    private fun getConfigList(): List<ConfigItem> {
        // The foreground game is resolved on every call; if the user switched apps or usage access
        // was revoked, the list is empty and refreshConfigList stops the service.
        val currentGamePackage = resolveCurrentGamePackage() ?: return emptyList()
        val configs = configManager?.getConfigsForPackage(currentGamePackage) ?: emptyList()
        val appliedConfigName = configManager?.getAppliedConfigName()
        val lastAppliedConfigName = configManager?.getLastAppliedConfigNameForPackage(currentGamePackage)

        // 保持或初始化 Service 维护的 selectedConfigName
        if (selectedConfigName == null || configs.none { it.name == selectedConfigName }) {
            selectedConfigName = when {
                configs.any { it.name == lastAppliedConfigName } -> lastAppliedConfigName
                configs.any { it.name == appliedConfigName } -> appliedConfigName
                else -> configs.firstOrNull()?.name
            }
        }

        // Each item carries the name, selected flag, applied flag and the config itself, in that
        // order.
        return configs.map { config ->
            ConfigItem(
                config.name,
                config.name == selectedConfigName,
                config.name == appliedConfigName,
                config
            )
        }
    }

    /**
     * 显示删除确认对话框（已应用的配置不可删除）
     */
    private fun showDeleteConfirmDialog(configName: String) {
        // The applied config cannot be deleted; the user gets an explanation instead.
        if (configManager?.getAppliedConfigName() == configName) {
            showCannotDeleteAppliedConfigDialog()
            return
        }

        val dialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.text_confirm_delete))
            .setMessage(getString(R.string.text_delete_current_config_confirm))
            .setPositiveButton(getString(R.string.text_confirm)) { _, _ ->
                deleteConfigAndRefresh(configName)
            }
            .setNegativeButton(getString(R.string.text_cancel), null)
            .create()
        // A dialog started from a service has no activity window token, so it is shown as an
        // overlay window.
        dialog.window?.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
        dialog.show()
    }

    private fun deleteConfigAndRefresh(configName: String) {
        Log.d(TAG, "Deleting config: $configName")
        // Cleared first so that getConfigList picks a fresh default; if the delete fails,
        // getConfigList picks one again anyway.
        if (selectedConfigName == configName) selectedConfigName = null

        if (configManager?.deleteConfig(configName) == true) {
            Log.d(TAG, "Successfully deleted config: $configName")

            // The check covers all configs, not just this game's; after a default is added, the
            // refresh still stops the service if none is bound to the foreground game.
            if (configManager?.getAllConfigs().isNullOrEmpty()) {
                val defaultConfig = configManager?.createDefaultConfig()
                defaultConfig?.let { 
                    if (configManager?.addConfig(it) == true) {
                        Log.d(TAG, "Created default config after deletion: ${it.name}")
                    }
                }
            }
            refreshConfigList()
        } else {
            Log.w(TAG, "Failed to delete config: $configName")
        }
    }

    /**
     * 刷新配置列表
     */
    private fun refreshConfigList() {
        val updatedList = getConfigList()
        if (updatedList.isEmpty()) {
            Log.d(TAG, "No configs bound to current foreground game, stopping service")
            stopSelf()
            return
        }
        adapter?.updateConfigList(updatedList)
    }

    /**
     * 应用选中的配置（并通知 ScreenMappingOverlayService 刷新）
     */
    private fun applySelectedConfig() {
        Log.d(TAG, "Apply button clicked")

        // 应用当前选择的 Service 层配置名（如果存在）
        val selected = selectedConfigName?.let { configManager?.getConfigByName(it) }

        if (selected != null) {
            if (configManager?.setAppliedConfig(selected.name) == true) {
                Log.d(TAG, "Successfully applied config: ${selected.name}")
                // 应用后触发异步映射写入
                MappingApplyHelper.applyMappingAsync(serviceScope, this@ConfigListService, repository, selected.mappings)
                refreshConfigList()

                try {
                    val refreshIntent = Intent(this, ScreenMappingOverlayService::class.java).apply {
                        // ScreenMappingOverlayService reacts to this action; startService can
                        // throw, so a failure is only logged and the apply stays in effect.
                        action = "top.cydatec.android.client.SHOW_DRAG_OVERLAY"
                    }
                    startService(refreshIntent)
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to notify overlay service", e)
                }
            } else {
                Log.w(TAG, "Failed to apply config: ${selected.name}")
            }
        } else {
            Log.w(TAG, "No config selected to apply")
        }
    }

    /**
     * 获取当前前台且绑定了配置的游戏包名
     */
    private fun resolveCurrentGamePackage(): String? {
        // Without usage-stats access the foreground app cannot be detected, so no game is
        // reported.
        if (!UsageStatsPermissionHelper.hasPermission(this)) return null

        val foregroundPackageName = ForegroundAppDetector.getForegroundPackage(this)
            ?.takeIf { it != packageName }
        val hasBoundConfigs = configManager?.getConfigsForPackage(foregroundPackageName)
            .orEmpty()
            .isNotEmpty()

        if (!hasBoundConfigs) return null
        return foregroundPackageName
    }

    private fun showCannotDeleteAppliedConfigDialog() {
        val dialog = AlertDialog.Builder(ContextThemeWrapper(this, R.style.Theme_IINE))
            .setTitle(getString(R.string.text_prompt))
            .setMessage(getString(R.string.text_cannot_delete_applied_config))
            .setPositiveButton(getString(R.string.text_confirm), null)
            .create()
        // Same overlay window type as the delete dialog, for the same reason.
        dialog.window?.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
        dialog.show()
    }
}
