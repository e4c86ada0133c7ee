/*
 * Hosts the screen-mapping editor in a full-screen overlay window that the service owns. Placed
 * keys are drawn at pixel offsets and can be dragged, or long-pressed to open a menu; new keys
 * arrive through the drag callbacks of ScreenMappingOverlay. dragState and advancedState hold all
 * editor state in the service, so loadPlacedButtons can reset them before any window exists. A
 * show intent reloads keys from the applied config, converting stored centre points into top-left
 * corners, then adds the window once. Applying converts back to centres, stores and sends the
 * mappings, and stops the service, whose onDestroy removes the window.
 */
package top.cydatec.android.client.ui.overlay

import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.IBinder
import android.util.Log
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import top.cydatec.android.client.data.adapters.GMacroSDKAdapter
import top.cydatec.android.client.data.manager.TouchMappingConfigManager
import top.cydatec.android.client.data.model.GMTouchMappingSetting
import top.cydatec.android.client.data.repositories.GMacroProfileRepository
import top.cydatec.android.client.utils.MappingApplyHelper

/**
 * 屏幕映射拖拽悬浮窗服务
 * 全屏悬浮窗内承载 [ScreenMappingOverlay]：把按键拖放到屏幕位置，长按已放置的按键打开菜单（高级设置
 * [AdvancedKeySettingsOverlay] / 移除），应用时写入当前配置并下发到手柄。
 */
@AndroidEntryPoint(LifecycleService::class)
class ScreenMappingOverlayService : Hilt_ScreenMappingOverlayService(), SavedStateRegistryOwner, ViewModelStoreOwner {

    companion object {
        private const val TAG = "ScreenMappingOverlayService"
        /**
         * The only action onStartCommand reacts to.
         */
        const val ACTION_SHOW_DRAG_OVERLAY = "top.cydatec.android.client.SHOW_DRAG_OVERLAY"
        /**
         * Key size in dp. It is used both to draw MappingButton and to convert between stored
         * centre points and top-left offsets, so drawing and stored positions agree only while
         * both read this value.
         */
        private const val BUTTON_SIZE_DP = 48
    }

    @Inject
    lateinit var repository: GMacroProfileRepository

    /**
     * Restore must run while the lifecycle is still INITIALIZED, which is why onCreate calls it
     * before super.onCreate.
     */
    private val savedStateRegistryController = SavedStateRegistryController.create(this)
    override val savedStateRegistry: SavedStateRegistry
        get() = savedStateRegistryController.savedStateRegistry
    /**
     * Backs ScreenMappingOverlayViewModel for the overlay and is cleared in onDestroy.
     */
    override val viewModelStore = ViewModelStore()

    private var windowManager: WindowManager? = null
    private var overlayView: ComposeView? = null
    private var configManager: TouchMappingConfigManager? = null

    /**
     * Snapshot state held by the service instead of remembered in composition. Plain methods such
     * as loadPlacedButtons and movePlacedButton can therefore replace it, and the overlay
     * recomposes from it. Each change installs a new DragOverlayState made with copy.
     */
    private val dragState = mutableStateOf(DragOverlayState())
    /**
     * Null while the advanced settings panel is closed.
     */
    private val advancedState = mutableStateOf<AdvancedKeySettingsUiState?>(null)

    override fun onCreate() {
        // Restores from null, meaning there is no saved state. super.onCreate, which comes next,
        // performs the Hilt injection of repository and moves the lifecycle out of INITIALIZED.
        savedStateRegistryController.performRestore(null)
        super.onCreate()
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        configManager = TouchMappingConfigManager(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // Only the show action loads and shows anything; any other intent just starts the service.
        if (intent?.action == ACTION_SHOW_DRAG_OVERLAY) {
            // 每次显示都从当前应用的配置重新载入已放置的按键
            loadPlacedButtons()
            showOverlay()
        }
        // The service is not recreated after the system kills it.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent): IBinder? {
        // super is still called so LifecycleService dispatches its lifecycle event. Returning null
        // means binding yields no interface.
        super.onBind(intent)
        return null
    }

    private fun loadPlacedButtons() {
        val density = resources.displayMetrics.density
        // Half the key size in pixels. At density 2.75 it is 48 * 2.75 / 2 = 66, so a stored
        // centre (500, 300) becomes top-left (434, 234).
        val half = BUTTON_SIZE_DP * density / 2
        val mappings = configManager?.getAppliedConfig()?.mappings.orEmpty()
        // Replaces the whole state, which also drops any active drag or open menu. Without a
        // config manager or an applied config, the list is empty.
        dragState.value = DragOverlayState(
            placedButtons = mappings.map {
                val keyValue = it.keyCode.toInt()
                PlacedKeyButtonState(
                    keyData = KeyButtonData(keyValue, GMacroSDKAdapter.convertTouchKeyToString(keyValue)),
                    topLeft = Offset(it.x - half, it.y - half),
                    range = it.range,
                    sensitivity = it.sensitivity,
                    attribute = it.attribute,
                )
            }
        )
    }

    private fun showOverlay() {
        // Shows at most one window. The state was already reloaded by the caller, so an open
        // window redraws with the reloaded keys.
        if (overlayView != null) return
        // The provider uses this service's ViewModelStore, so the same instance comes back until
        // onDestroy clears the store.
        val viewModel = ViewModelProvider(this)[ScreenMappingOverlayViewModel::class.java]
        val view = ComposeView(this).apply {
            // The view sits in a window with no activity behind it. The service supplies the
            // lifecycle, saved-state and ViewModel owners on the view tree that Compose looks up.
            setViewTreeLifecycleOwner(this@ScreenMappingOverlayService)
            setViewTreeSavedStateRegistryOwner(this@ScreenMappingOverlayService)
            setViewTreeViewModelStoreOwner(this@ScreenMappingOverlayService)
            setContent { OverlayContent(viewModel) }
        }
        // A full-screen application overlay, which needs the draw-over-apps permission. No
        // FLAG_NOT_FOCUSABLE or FLAG_NOT_TOUCHABLE is set, so the window takes touches across the
        // whole screen. TRANSLUCENT lets the screen below show through its transparent areas.
        val layoutParams = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.TRANSLUCENT
        )
        // If addView throws, for example when overlay permission is missing, the error is logged.
        // overlayView then stays null, so the next show intent tries again.
        try {
            windowManager?.addView(view, layoutParams)
            overlayView = view
        } catch (e: Exception) {
            Log.e(TAG, "Error showing drag overlay", e)
        }
    }

    @Composable
    private fun OverlayContent(viewModel: ScreenMappingOverlayViewModel) {
        // Reading through the delegates subscribes this composition to both state holders.
        val state by dragState
        val advanced by advancedState
        val buttonSize = BUTTON_SIZE_DP.dp
        Box(Modifier.fillMaxSize()) {
            // 已放置的按键：拖动改位置，长按打开菜单
            state.placedButtons.forEach { button ->
                MappingButton(
                    text = button.keyData.keyString,
                    topLeft = button.topLeft,
                    modifier = Modifier
                        .pointerInput(button) {
                            // The menu is anchored at the key's top-left as it was at the moment
                            // of the long press.
                            detectTapGestures(onLongPress = {
                                dragState.value = dragState.value.copy(
                                    contextMenu = OverlayContextMenuState(button, button.topLeft)
                                )
                            })
                        }
                        .pointerInput(button.keyData) {
                            // This detector is keyed on keyData, not on button. Every move creates
                            // a new button instance, and a changed key restarts the pointerInput
                            // block, which would end the drag after its first step. amount is the
                            // change since the previous event and is consumed here.
                            detectDragGestures { change, amount ->
                                change.consume()
                                movePlacedButton(button.keyData, amount)
                            }
                        }
                )
            }
            // While a key is dragged in from ScreenMappingOverlay, a copy follows the finger; it
            // has no gestures of its own.
            state.activeDrag?.let { MappingButton(it.keyData.keyString, it.topLeft, Modifier) }

            // onStartDrag stores the finger's offset inside the key, and onDrag keeps it. A key at
            // (100, 200) grabbed at (120, 230) keeps offset (20, 30), so a finger at (400, 500)
            // puts the key at (380, 470). onEndDrag removes any placed key with the same keyValue,
            // then appends one at the drop point built with only keyData and topLeft. onCancelDrag
            // drops the key without placing it.
            ScreenMappingOverlay(
                viewModel = viewModel,
                onClose = { stopSelf() },
                onApply = { applyMapping() },
                dragOverlayState = state,
                onStartDrag = { keyData, startPosition, buttonPos ->
                    dragState.value = dragState.value.copy(
                        activeDrag = ActiveDragState(keyData, buttonPos, startPosition - buttonPos)
                    )
                },
                onDrag = { position ->
                    dragState.value.activeDrag?.let { drag ->
                        dragState.value = dragState.value.copy(
                            activeDrag = drag.copy(topLeft = position - drag.touchOffset)
                        )
                    }
                },
                onEndDrag = {
                    dragState.value.activeDrag?.let { drag ->
                        dragState.value = dragState.value.copy(
                            activeDrag = null,
                            placedButtons = dragState.value.placedButtons
                                .filter { it.keyData.keyValue != drag.keyData.keyValue } +
                                PlacedKeyButtonState(drag.keyData, drag.topLeft)
                        )
                    }
                },
                onCancelDrag = { dragState.value = dragState.value.copy(activeDrag = null) },
            )

            // Placed one key height below the anchor. At density 2.75, anchor (434, 234) puts the
            // menu at (434, 366).
            state.contextMenu?.let { menu ->
                Column(
                    Modifier
                        .offset { IntOffset(menu.anchor.x.roundToInt(), (menu.anchor.y + buttonSize.toPx()).roundToInt()) }
                        .background(Color(0xCC000000), RoundedCornerShape(8.dp))
                        .padding(4.dp)
                ) {
                    // Closes the menu and seeds the settings panel from the long-pressed key.
                    // isJoystick is true only when keyString is "LS" or "RS".
                    TextButton(onClick = {
                        dragState.value = dragState.value.copy(contextMenu = null)
                        advancedState.value = AdvancedKeySettingsUiState(
                            button = menu.button,
                            isJoystick = menu.button.keyData.keyString == "LS" || menu.button.keyData.keyString == "RS",
                            range = menu.button.range,
                            sensitivity = menu.button.sensitivity,
                            attribute = menu.button.attribute,
                        )
                    }) { ComposableSingletonsFullScreenDragOverlayKt.`lambda$-842621182`() }
                    // Removes the key that is equal to the one captured at the long press.
                    TextButton(onClick = {
                        dragState.value = dragState.value.copy(
                            contextMenu = null,
                            placedButtons = dragState.value.placedButtons - menu.button
                        )
                    }) { ComposableSingletonsFullScreenDragOverlayKt.`lambda$1098678777`() }
                }
            }

            // Panel edits stay in advancedState until confirm; dismiss discards them.
            advanced?.let { settings ->
                AdvancedKeySettingsOverlay(
                    state = settings,
                    onRangeChange = { advancedState.value = settings.copy(range = it) },
                    onSensitivityChange = { advancedState.value = settings.copy(sensitivity = it) },
                    onTabChange = { advancedState.value = settings.copy(selectedTab = it) },
                    onClickActionChange = { advancedState.value = settings.copy(clickAction = it) },
                    onStickBindingChange = { advancedState.value = settings.copy(stickBinding = it) },
                    onCustomActionChange = { advancedState.value = settings.copy(customAction = it) },
                    onDismiss = { advancedState.value = null },
                    onConfirm = {
                        dragState.value = dragState.value.copy(
                            placedButtons = dragState.value.placedButtons.map {
                                // Matches by keyData and copies only range, sensitivity and
                                // attribute back onto the placed key.
                                if (it.keyData == settings.button.keyData) {
                                    it.copy(range = settings.range, sensitivity = settings.sensitivity, attribute = settings.attribute)
                                } else it
                            }
                        )
                        advancedState.value = null
                    },
                )
            }
        }
    }

    @Composable
    private fun MappingButton(text: String, topLeft: Offset, modifier: Modifier) {
        // offset comes before the caller's modifier, so gestures attached there get a hit area
        // placed where the circle is drawn.
        Box(
            Modifier
                .offset { IntOffset(topLeft.x.roundToInt(), topLeft.y.roundToInt()) }
                .then(modifier)
                .size(BUTTON_SIZE_DP.dp)
                .background(Color(0x99000000), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Text(text = text, color = Color.White)
        }
    }

    /**
     * Adds the drag delta to the key whose keyData matches. onEndDrag keeps keyValues unique, so
     * one key moves.
     */
    private fun movePlacedButton(keyData: KeyButtonData, amount: Offset) {
        dragState.value = dragState.value.copy(
            placedButtons = dragState.value.placedButtons.map {
                if (it.keyData == keyData) it.copy(topLeft = it.topLeft + amount) else it
            }
        )
    }

    /** 把放置的按键（按键中心点坐标）写入当前应用的配置，并下发到手柄。 */
    private fun applyMapping() {
        // Converts top-left back to a rounded centre. With half 66, top-left (434.4, 234) becomes
        // (500, 300).
        val half = BUTTON_SIZE_DP * resources.displayMetrics.density / 2
        val settings = dragState.value.placedButtons.map {
            val x = (it.topLeft.x + half).roundToInt()
            val y = (it.topLeft.y + half).roundToInt()
            // x1 and y1 repeat the centre point.
            GMTouchMappingSetting(
                type = 0,
                keyCode = it.keyData.keyValue.toLong(),
                x = x,
                y = y,
                range = it.range,
                sensitivity = it.sensitivity,
                x1 = x,
                y1 = y,
                attribute = it.attribute,
                page = 0
            )
        }
        // The new mappings replace those of the applied config under its name. With no applied
        // config, nothing is stored, but the mappings are still sent below.
        val config = configManager?.getAppliedConfig()
        if (config != null) {
            configManager?.updateConfig(config.name, config.copy(mappings = settings))
        }
        // Sends on applyScope, which is not cancelled by stopSelf.
        MappingApplyHelper.applyMappingAsync(applyScope, this, repository, settings)
        // Stopping the service leads to onDestroy, which removes the window.
        stopSelf()
    }

    // 写入在服务停止后仍需完成，所以不用随服务取消的 lifecycleScope
    private val applyScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onDestroy() {
        overlayView?.let { view ->
            try {
                // removeView can throw if the view is no longer attached; the error is only
                // logged.
                windowManager?.removeView(view)
            } catch (e: Exception) {
                Log.e(TAG, "Error removing drag overlay", e)
            }
        }
        overlayView = null
        // Clearing the store lets the overlay's ViewModel release its resources before the
        // lifecycle is destroyed.
        viewModelStore.clear()
        super.onDestroy()
    }
}
