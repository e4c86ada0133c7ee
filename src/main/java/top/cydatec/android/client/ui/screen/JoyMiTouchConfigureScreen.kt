package top.cydatec.android.client.ui.screen

import android.net.Uri
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import androidx.compose.ui.zIndex
import coil.compose.AsyncImage
import top.cydatec.android.client.R
import top.cydatec.android.client.data.CommonBluetoothManager
import top.cydatec.android.client.data.JoyMiManager
import top.cydatec.android.client.data.JoyMiTouchConfig
import top.cydatec.android.client.data.JoyMiV2Repository
import top.cydatec.android.client.data.model.DevicePlatform
import top.cydatec.android.client.ui.theme.themeColor
import top.cydatec.android.client.utils.resolveJoyMiTouchDisplayGeometry
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import top.cydatec.android.client.utils.joyMiProtocolPointToScreen
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import top.cydatec.android.client.ui.components.GamepadKeyContent
import androidx.compose.foundation.gestures.detectTapGestures
import kotlin.math.sqrt
import kotlin.ranges.coerceIn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlin.math.abs
import top.cydatec.android.client.utils.JoyMiTouchVector
import top.cydatec.android.client.utils.joyMiProtocolVectorToScreen
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.tooling.preview.Preview
import top.cydatec.android.client.data.adapters.JoyMiSDKAdapter
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.utils.joyMiScreenPointToProtocol
import top.cydatec.android.client.utils.joyMiScreenVectorToProtocol

/**
 * Extra top offset of the game area, in dp. Both conversion directions use it:
 * loadTouchConfigsToUi subtracts it, together with the status bar height, from the
 * protocol-derived Y, and createTouchConfig adds it back through handleButtonAction. A change here
 * therefore shifts loaded and saved positions alike. It is also taken off the drag bounds of
 * placed buttons.
 */
internal val GameAreaTopPadding = 0.dp

/**
 * One entry of the touch action dialog: the protocol mode it sets and its label.
 */
private data class TouchAction(val mode: Int, val label: String)

/**
 * Entry composable of the configure screen. onApply is handed to the top bar, which passes it on
 * to applyTouchConfig. initialConfigs is used as-is in local mode, and on JoyMi v2 only when it is
 * non-empty.
 */
@Composable
fun JoyMiTouchConfigureScreen(
    onBack: () -> Unit,
    onApply: (List<JoyMiTouchConfig>) -> Unit,
    initialConfigs: List<JoyMiTouchConfig> = emptyList(),
    isLocalMode: Boolean = false
) {
    /**
     * Needed outside composition: by the image picker callback, the SharedPreferences reads and
     * applyTouchConfig.
     */
    val context = LocalContext.current
    /**
     * Scope in which the apply coroutine runs, so applying does not block the UI thread.
     */
    val scope = rememberCoroutineScope()
    
    // 获取实际屏幕尺寸，确保与测试工具使用相同的尺寸
    val configuration = LocalConfiguration.current
    /**
     * Keyed on the configuration, so the width, height and rotation are read again after a
     * rotation or resize instead of staying at their first values.
     */
    val displayGeometry = remember(configuration) {
        resolveJoyMiTouchDisplayGeometry(context)
    }
    /**
     * Full display size in pixels. It is the projected size used for every protocol conversion and
     * the width over which the button grid is centered.
     */
    val screenWidthPx = displayGeometry.widthPx
    val screenHeightPx = displayGeometry.heightPx
    /**
     * Rotation passed to every protocol point and vector conversion, so stored coordinates stay
     * tied to the device's frame whatever the screen orientation.
     */
    val displayRotation = displayGeometry.rotation
    
    /**
     * One flag drives the top bar slide animation, the available-button grid and the toggle
     * arrow's rotation, so all three hide and show together.
     */
    var isButtonListVisible by remember { mutableStateOf(true) }
    /**
     * Starts with every valid key unconfigured. Buttons are never removed from this list;
     * placement only flips isConfigured, and the grid shows only entries where it is false.
     */
    val availableButtonsState = remember { mutableStateOf(getAvailableButtons()) }
    var availableButtons by availableButtonsState
    /**
     * Buttons placed on the game area. Each position is the top-left corner of the 28dp circle in
     * pixels, measured from the game area's top-left.
     */
    val configuredButtonsState = remember { mutableStateOf(emptyList<GamepadButton>()) }
    var configuredButtons by configuredButtonsState
    /**
     * The dialog is shown only while this is true and selectedButton is non-null.
     */
    val showTouchActionDialogState = remember { mutableStateOf(false) }
    var showTouchActionDialog by showTouchActionDialogState
    /**
     * Set by a long press. Cleared after a confirm or a reset, but left as it is when the dialog
     * is only dismissed.
     */
    val selectedButtonState = remember { mutableStateOf<GamepadButton?>(null) }
    var selectedButton by selectedButtonState
    /**
     * These values are kept as MutableState objects, rather than only as delegates, so that
     * loadTouchConfigsToUi, handleButtonAction and the top bar can write .value from outside this
     * composable. The delegates beside them are just for local reads.
     */
    val isApplyingConfigState = remember { mutableStateOf(false) }
    var isApplyingConfig by isApplyingConfigState
    // 初次加载时得到的触控配置
    var initialTouchConfigsSnapshot by remember { mutableStateOf<List<JoyMiTouchConfig>?>(null) }
    
    // 背景图片URI
    var backgroundImageUri by remember { mutableStateOf<Uri?>(null) }
    
    /**
     * GetContent returns a single content URI, or null when the picker is cancelled; on null
     * nothing changes.
     */
    val imagePickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        uri?.let {
            // A persistable grant is what lets the saved URI open again after the app restarts.
            // Without it the URI is still used and saved, and the next launch's readability check
            // drops it if it can no longer be opened.
            try {
                // 获取持久化URI权限
                context.contentResolver.takePersistableUriPermission(
                    it,
                    android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
                // Setting the state recomposes the AsyncImage backdrop with the new image.
                backgroundImageUri = it
                // 保存URI到SharedPreferences
                context.getSharedPreferences("JoyMiTouchConfig", android.content.Context.MODE_PRIVATE)
                    .edit()
                    .putString("background_image_uri", it.toString())
                    .apply()
                // The URI is stored as its string form and parsed back by the startup effect.
                Log.d("TouchConfig", "Selected and saved background image with persistent permission: $it")
            } catch (e: SecurityException) {
                // takePersistableUriPermission throws SecurityException when the provider offered
                // no persistable grant. The image is still shown for this session, using the
                // temporary grant from the picker.
                Log.e("TouchConfig", "Failed to take persistent URI permission: ${e.message}")
                // 即使失败也尝试使用临时权限
                backgroundImageUri = it
                // The URI is saved even without a persistable grant. On a later launch the startup
                // check removes it if the stream can no longer be opened.
                context.getSharedPreferences("JoyMiTouchConfig", android.content.Context.MODE_PRIVATE)
                    .edit()
                    .putString("background_image_uri", it.toString())
                    .apply()
            } catch (e: Exception) {
                // Any other failure leaves both the displayed image and the stored preference
                // unchanged.
                Log.e("TouchConfig", "Failed to save background image: ${e.message}")
            }
        }
    }

    // 计算按钮列表的Y偏移量和高度
    var buttonListYOffset by remember { mutableStateOf(0.dp) }
    /**
     * Top of the button area as reported by the top bar's onButtonAreaMeasured. It stays 0 until
     * the first measurement arrives.
     */
    var buttonListOriginalY by remember { mutableStateOf(0f) }  // 记录设备刚加载时的自然Y坐标
    /**
     * Despite the name, this holds the bottom value from onButtonAreaMeasured. The free height is
     * derived later as this value minus buttonListOriginalY.
     */
    var buttonListOriginalHeight by remember { mutableStateOf(0f) }  // 记录设备刚加载时的原始高度（像素）

    /**
     * Captured once per composition and passed to the non-composable helpers for dp and pixel
     * conversion.
     */
    val density = LocalDensity.current
    
    // 按钮列表可见性动画
    val buttonListVisibilityProgress by animateFloatAsState(
        targetValue = if (isButtonListVisible) 0f else 180f,
        animationSpec = tween(durationMillis = 300),
        label = ""
    )
    
    // 获取状态栏高度（像素），用于 JoyMi 原始坐标到 Compose 坐标的转换（用于坐标测试，保持像素精确）
    val statusBarHeightPx = WindowInsets.statusBars.getTop(density)

    /**
     * Runs once per entry into composition and restores the saved background. The URI only becomes
     * visible if a stream can actually be opened on it.
     */
    LaunchedEffect(Unit) {
        // Same preferences file and key that the image picker callback writes.
        val prefs = context.getSharedPreferences("JoyMiTouchConfig", android.content.Context.MODE_PRIVATE)
        val savedUriString = prefs.getString("background_image_uri", null)
        savedUriString?.let { uriString ->
            try {
                // A malformed or stale string surfaces as an exception below, which also removes
                // the saved key.
                val uri = Uri.parse(uriString)
                // 检查URI是否仍然可访问
                val inputStream = context.contentResolver.openInputStream(uri)
                // openInputStream may return null for some providers. That case is treated like an
                // unreadable URI and the saved key is removed.
                if (inputStream != null) {
                    // use closes the probe stream; the stream only shows that the URI can be read,
                    // and its contents are not read here.
                    inputStream.use {
                        backgroundImageUri = uri
                        Log.d("TouchConfig", "Loaded saved background image: $uriString")
                    }
                } else {
                    // Removing the key stops later launches from retrying a dead URI.
                    Log.w("TouchConfig", "Saved background image URI is no longer accessible: $uriString")
                    // 清除无效的URI
                    prefs.edit().remove("background_image_uri").apply()
                }
            } catch (e: Exception) {
                // A revoked permission typically shows up here as a SecurityException, and it is
                // handled the same way: the saved key is cleared.
                Log.e("TouchConfig", "Failed to load saved background image: ${e.message}")
                // 清除无效的URI
                prefs.edit().remove("background_image_uri").apply()
            }
        }
    }

    // 加载JoyMi设备的触控配置（如果是本地模式，使用传入的配置，否则从设备获取）
    LaunchedEffect(Unit) {
        // A failure anywhere in the loading chain leaves the snapshot null, which disables reset,
        // and keeps the default lists, so every key stays in the grid.
        try {
            // Precedence: local mode always uses initialConfigs, even an empty list. JoyMi v2 uses
            // them only when non-empty and otherwise asks JoyMiV2Repository. Every other platform
            // asks JoyMiManager.
            val dict = if (isLocalMode) {
                // 本地模式：使用传入的配置，不重新从设备获取
                initialConfigs
            } else if (CommonBluetoothManager.currentPlatform == DevicePlatform.JOYMI_V2 && initialConfigs.isNotEmpty()) {
                // JoyMi v2模式，使用传入的配置
                initialConfigs
            } else if (CommonBluetoothManager.currentPlatform == DevicePlatform.JOYMI_V2) {
                // JoyMi v2模式，从设备获取配置
                JoyMiV2Repository.getTouchConfigs()
            } else {
                // JoyMi v1模式，从设备获取配置
                JoyMiManager.getTouchConfig()
            }
            // Kept as the reset source. Reset is offered only while this is non-null, even when it
            // is an empty list.
            initialTouchConfigsSnapshot = dict
            // Uses the full display size and the status bar height, the same values that later go
            // into createTouchConfig, so loading a config and saving it again keeps the same
            // screen point.
            loadTouchConfigsToUi(
                isLocal = isLocalMode,
                projectedWidth = screenWidthPx.toFloat(),
                projectedHeight = screenHeightPx.toFloat(),
                gameFrameRotation = displayRotation,
                density = density,
                topBarHeightPx = statusBarHeightPx,
                configuredButtonsState = configuredButtonsState,
                availableButtonsState = availableButtonsState,
                configs = dict.orEmpty(),
                logLabel = "initial"
            )
        } catch (e: Exception) {
            // Only the message is logged, and the screen stays usable with nothing placed.
            Log.e("TouchConfig", "Failed to load initial touch configs: ${e.message}")
        }
    }

    /**
     * Layer order, from the back: optional background image, a 70% black scrim with status bar
     * padding, placed buttons, and then the grid (z 12), top bar (z 10) and toggle (z 11). The
     * applying overlay is drawn last.
     */
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // 背景图片（如果有）
        backgroundImageUri?.let { uri ->
            AsyncImage(
                model = uri,
                contentDescription = "Background Image",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                alpha = 1.0f
            )
        }
        
        // 半透明黑色遮罩，让背景图片可见但不影响UI可读性
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.7f))
                .statusBarsPadding()
        ) {
            // Game area (rest of the screen)
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = GameAreaTopPadding),
                contentAlignment = Alignment.TopStart
            ) {
                // Draggable buttons
                configuredButtons.forEach { button ->
                    // JoyMi 测试窗口的坐标空间（测试窗口占满整个屏幕，减去状态栏高度）
                    val testWindowWidthPx = screenWidthPx
                    // Bounds height for dragging: the display height minus the status bar and the
                    // game area padding, because the game area starts below the status bar.
                    val testWindowHeightPx = screenHeightPx - statusBarHeightPx.toFloat() - density.run { GameAreaTopPadding.toPx() }
                    // Despite the name, this Offset is a width and height pair used as drag
                    // bounds, not a position.
                    val joyMiPosition = Offset(testWindowWidthPx.toFloat(), testWindowHeightPx)
                    // Drags replace this button's position in configuredButtons, and a long press
                    // opens the action dialog for it.
                    DraggableButton(
                        button = button,
                        onPositionChange = { newPosition ->
                            Log.d("TouchConfig", "Position change callback - Button ${button.gamepadKey}, newPosition: $newPosition")
                            configuredButtons = configuredButtons.map {
                                // Matching is by key, so only the dragged button's entry changes
                                // and the list order stays the same.
                                if (it.key == button.key) {
                                    Log.d("TouchConfig", "Updating button ${it.gamepadKey} position from ${it.position} to $newPosition")
                                    // The button's config is kept, so its protocol X/Y stays stale
                                    // until an action is chosen again in the dialog, which
                                    // rebuilds it from this new position.
                                    it.copy(position = newPosition)
                                } else it
                            }
                        },
                        onLongPress = {
                            selectedButton = button
                            showTouchActionDialog = true
                        },
                        screenBounds = joyMiPosition
                    )
                }
            }
                
            // 按钮列表
            if (isButtonListVisible) {
                // Full-size box, so grid offsets share the game area's origin. A drop position can
                // then be stored unchanged as a placed position.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .zIndex(12f),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Only unplaced keys are laid out; placed ones stay in availableButtons but
                    // leave the grid.
                    val availableButtonsList = availableButtons.filter { it.isConfigured == false }
                    val totalButtonCount = availableButtonsList.size
                    // Columns equal the button count capped at 6, with a floor of 1 so the row
                    // division below never divides by zero. For example, 4 buttons give 4 columns
                    // and 14 buttons give 6.
                    val validColumns = totalButtonCount.coerceIn(1, 6)
                    // Same 28dp circle as DragSourceButton and DraggableButton; the centering math
                    // assumes this size.
                    val buttonSize = 28.dp
                    val spacing = 12.dp
                    val rowSpacing = 8.dp
                    
                    // Ceiling division: 14 buttons in 6 columns give (14 + 5) / 6 = 3 rows, and 0
                    // buttons give 0 rows.
                    val rows = (totalButtonCount + validColumns - 1) / validColumns
                    // Rows plus the gaps between them; 3 rows give 3 × 28 + 2 × 8 = 100dp. With no
                    // rows the gap count is held at 0 so the height is not negative.
                    val totalButtonListHeight = rows * buttonSize + (rows - 1).coerceAtLeast(0) * rowSpacing
                    
                    // 严格保持 JoyMi 刚加载时的位置，不因为按钮拖动而移动
                    // originalBottom = 标题底部 Y 坐标（像素）
                    val originalBottom = with(density) { (statusBarHeightPx.toDp() + 54.dp).toPx() }
                    // Free height between the reported top and bottom. It is 0 before measurement,
                    // which selects the fallback below.
                    val availableSpaceForTop = buttonListOriginalHeight - buttonListOriginalY
                    val totalButtonListHeightPx = with(density) { totalButtonListHeight.toPx() }
                    
                    // Centers the grid vertically in the measured area, and never above its top
                    // when the grid is taller. For example, with a 300px area and a 100px grid the
                    // grid starts 100px below the top.
                    val targetButtonListTop = if (availableSpaceForTop > 0f) {
                        buttonListOriginalY + ((availableSpaceForTop - totalButtonListHeightPx) / 2f).coerceAtLeast(0f)
                    } else {
                        // Used while no area has been measured yet, or when the reported bottom is
                        // not below the top.
                        originalBottom
                    }
                    
                    // Recomputed only when the list, column count, width or top changes, so a
                    // recomposition during a drag keeps the same base positions.
                    val buttonPositions = remember(availableButtonsList, validColumns, screenWidthPx, targetButtonListTop) {
                        availableButtonsList.mapIndexed { index, button ->
                            val row = index / validColumns
                            // Row-major order: in a 6-column grid, index 7 lands at row 1, column
                            // 1.
                            val col = index % validColumns
                            
                            // Buttons left from this row onward. Clamping it to validColumns means
                            // every row is full except possibly the last.
                            val buttonsInThisRow = totalButtonCount - (row * validColumns)
                            // With 14 buttons in 6 columns, row 2 has 14 − 12 = 2 buttons, so that
                            // row is narrower and gets centered on its own.
                            val colsInThisRow = buttonsInThisRow.coerceIn(1, validColumns)
                            // Two buttons give 2 × 28 + 1 × 12 = 68dp of row width.
                            val rowWidth = colsInThisRow * buttonSize + (colsInThisRow - 1) * spacing
                            val rowWidthPx = with(density) { rowWidth.toPx() }
                            // Left margin that centers the row on the full screen width, in
                            // pixels.
                            val rowStartOffset = (screenWidthPx - rowWidthPx) / 2f

                            // Calculate target position in centered grid.
                            val centeredX = rowStartOffset + with(density) { (col * (buttonSize + spacing)).toPx() }
                            // The row offset adds the 28dp button and the 8dp row gap per row
                            // below the top.
                            val targetCenteredY = targetButtonListTop + with(density) { (row * (buttonSize + rowSpacing)).toPx() }

                            val xPosition = centeredX
                            val yPosition = targetCenteredY

                            // Keyed by button key so each button finds its own slot when the list
                            // changes.
                            button.key to Offset(xPosition, yPosition)
                        }.toMap()
                    }
                    
                    availableButtonsList.forEach { button ->
                        val position = buttonPositions[button.key] ?: Offset.Zero
                        // key() keeps each DragSourceButton's remembered drag state attached to
                        // its button when earlier buttons leave the grid.
                        key(button.key) {
                            // The drop callback clamps the position to the screen, appends the
                            // button to configuredButtons and marks its availableButtons entry as
                            // configured.
                            DragSourceButton(
                                button = button,
                                initialPosition = position,
                                onDragComplete = { buttonToAssign, dropPosition ->
                                    Log.d("TouchConfig", "DROP CALLBACK START - Button: ${buttonToAssign.gamepadKey}, dropPosition: $dropPosition")
                                    
                                    val buttonSizePx = with(density) { 32.dp.toPx() }
                                    val clampedPosition = Offset(
                                        dropPosition.x.coerceIn(0f, screenWidthPx - buttonSizePx),
                                        dropPosition.y.coerceIn(0f, screenHeightPx - statusBarHeightPx - buttonSizePx)
                                    )
                                    val configuredButton = buttonToAssign.copy(
                                        isConfigured = true,
                                        position = clampedPosition
                                    )
                                    configuredButtons = configuredButtons + configuredButton
                                    
                                    val updatedAvailableButtons = availableButtons.map {
                                        // Flagging the entry drops it from the grid on the next
                                        // composition, while the entry stays in the list for reset
                                        // and disable.
                                        if (it.key == buttonToAssign.key) {
                                            // The clamped position is also recorded here, although
                                            // the grid lays out only unconfigured entries and
                                            // computes their slots afresh.
                                            it.copy(isConfigured = true, position = clampedPosition)
                                        } else it
                                    }
                                    availableButtons = updatedAvailableButtons
                                    
                                    Log.d("TouchConfig", "DROP CALLBACK SUCCESS - Button: ${buttonToAssign.gamepadKey}, position: $clampedPosition")
                                }
                            )
                        }
                    }
                }
            }
            
            // Top bar
            AnimatedVisibility(
                visible = isButtonListVisible,
                modifier = Modifier
                    .zIndex(10f),
                enter = slideInVertically(
                    initialOffsetY = { -it },
                    animationSpec = tween(300)
                ),
                exit = slideOutVertically(
                    targetOffsetY = { -it },
                    animationSpec = tween(300)
                ),
            ) {
                // State objects are passed down so the top bar can flip the applying flag and hand
                // both lists to applyTouchConfig. The setters feed the measured heights back into
                // the grid layout and the toggle's position.
                JoyMiTouchConfigureTopbar(
                    onBack = onBack,
                    scope = scope,
                    density = density,
                    statusBarHeightPx = statusBarHeightPx,
                    screenWidthPx = screenWidthPx,
                    screenHeightPx = screenHeightPx,
                    displayRotation = displayRotation,
                    isLocalMode = isLocalMode,
                    onApply = onApply,
                    context = context,
                    imagePickerLauncher = imagePickerLauncher,
                    isApplyingConfig = isApplyingConfigState,
                    configuredButtons = configuredButtonsState,
                    availableButtons = availableButtonsState,
                    setButtonListYOffset = { buttonListYOffset = it },
                    setButtonListOriginalY = { buttonListOriginalY = it },
                    setButtonListOriginalHeight = { buttonListOriginalHeight = it },
                    initialTouchConfigsSnapshot = initialTouchConfigsSnapshot,
                    setShowTouchActionDialog = { showTouchActionDialog = it },
                    setSelectedButton = { selectedButton = it }
                )
            }
            
            // Button list toggle button with dynamic background
            val buttonListToggleBackground = if (isApplyingConfig) {
                // A lighter background hints that the toggle is inactive while a config is being
                // applied.
                Color.Black.copy(alpha = 0.3f)
            } else {
                Color.Black.copy(alpha = 0.6f)
            }
            
            // The toggle sits just under the top bar's measured height while the bar is shown, and
            // at the top edge once the bar is hidden.
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = if (isButtonListVisible) buttonListYOffset else 0.dp)
                    .offset(y = (-16).dp)
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(buttonListToggleBackground)
                    .then(
                        if (!isApplyingConfig) {
                            // Clicks are only attached while not applying, so the list cannot be
                            // toggled mid-apply.
                            Modifier.clickable { isButtonListVisible = !isButtonListVisible }
                        } else {
                            Modifier
                        }
                    )
                    .zIndex(11f),  // 放在最上层，确保能点击
                contentAlignment = Alignment.Center
            ) {
                // The arrow rotates from 0 to 180 degrees over 300ms, so it points up while the
                // list is shown and down while it is hidden.
                Icon(
                    Icons.Default.KeyboardArrowUp,
                    contentDescription = stringResource(if (isButtonListVisible) R.string.touch_configure_hide else R.string.touch_configure_show),
                    modifier = Modifier.rotate(buttonListVisibilityProgress),
                    tint = Color.White
                )
            }
            // Hint pinned to the bottom center of the scrim, above the game area.
            Text(
                text = stringResource(R.string.touch_configure_dialog_title),
                color = Color.White.copy(alpha = 0.7f),
                fontSize = 12.sp,
                modifier = Modifier
                    .padding(bottom = 20.dp)
                    .align(Alignment.BottomCenter)
            )

            // 应用配置时覆盖启动模态层，确保文字和图标正常显示
            if (isApplyingConfig) {
                // Drawn last inside the scrim box, so it covers the buttons, the top bar and the
                // toggle while isApplyingConfig is true.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.7f)),
                    contentAlignment = Alignment.Center
                ) {
                    // CircularProgressIndicator and text will show immediately over the overlay
                    Column(
                        modifier = Modifier,
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Uses themeColor, the same color as the button borders.
                        CircularProgressIndicator(
                            modifier = Modifier.size(48.dp),
                            color = themeColor
                        )
                        Spacer(modifier = Modifier.height(16.dp))
                        // Shown under the spinner for as long as the overlay is up.
                        Text(
                            text = stringResource(R.string.applying_config),
                            color = Color.White,
                            fontSize = 16.sp
                        )
                    }
                }
            }
        }
    }
                
    // 动作配置对话框
    if (showTouchActionDialog && selectedButton != null) {
        // GameAreaTopPadding is passed on as a raw dp value, and createTouchConfig turns it back
        // into dp.
        val titleTopPadding = GameAreaTopPadding
        // 优先使用已配置列表中的最新按钮状态
        val button = configuredButtons.firstOrNull { it.key == selectedButton!!.key } ?: selectedButton!!
        // The dialog only reports a choice; closing it and clearing the selection happen here
        // after handleButtonAction returns.
        TouchActionConfigDialog(
            button = button,
            displayRotation = displayRotation,
            onDismiss = { 
                showTouchActionDialog = false
            },
            onConfirm = { finalButton, action ->
                val existingIndex = configuredButtons.indexOfFirst { it.key == finalButton.key }
                if (existingIndex == -1 && action.mode != 14) {
                    // Adds the button only when it is missing from the list and the chosen action
                    // is not disable (mode 14), so a disabled button is never put on the area.
                    configuredButtons = configuredButtons + finalButton
                }
                // Stores the chosen action in the button's config; mode 14 takes the button off
                // the game area.
                handleButtonAction(
                    finalButton, action, configuredButtonsState, availableButtonsState,
                    showTouchActionDialogState, selectedButtonState, statusBarHeightPx,
                    titleTopPadding.value, density, screenWidthPx.toFloat(), screenHeightPx.toFloat(),
                    displayRotation
                )
                showTouchActionDialog = false
                selectedButton = null
            }
        )
    }
}

/**
 * The top bar of the touch configure screen. Apply sends every placed button through
 * applyTouchConfig; reset puts back the configs the screen opened with.
 */
@Composable
private fun JoyMiTouchConfigureTopbar(
    onBack: () -> Unit,
    scope: CoroutineScope,
    density: Density,
    statusBarHeightPx: Int,
    screenWidthPx: Int,
    screenHeightPx: Int,
    displayRotation: Int,
    isLocalMode: Boolean,
    onApply: (List<JoyMiTouchConfig>) -> Unit,
    context: Context,
    imagePickerLauncher: ActivityResultLauncher<String>,
    isApplyingConfig: MutableState<Boolean>,
    configuredButtons: MutableState<List<GamepadButton>>,
    availableButtons: MutableState<List<GamepadButton>>,
    setButtonListYOffset: (Dp) -> Unit,
    setButtonListOriginalY: (Float) -> Unit,
    setButtonListOriginalHeight: (Float) -> Unit,
    initialTouchConfigsSnapshot: List<JoyMiTouchConfig>?,
    setShowTouchActionDialog: (Boolean) -> Unit,
    setSelectedButton: (GamepadButton?) -> Unit
) {
    // Bridges the screen state to TopDrawer. Apply first sets the applying flag so the overlay
    // appears before the coroutine starts.
    TopDrawer(
        onClose = onBack,
        onApply = {
            isApplyingConfig.value = true
            scope.launch {
                // Runs in the screen's coroutine scope and receives the same size, rotation and
                // status bar height that the loader used, plus the state objects it needs,
                // including the applying flag.
                applyTouchConfig(
                    screenWidthPx.toFloat(), screenHeightPx.toFloat(), displayRotation, isLocalMode,
                    onApply, context, configuredButtons, density, statusBarHeightPx,
                    availableButtons, isApplyingConfig
                )
            }
        },
        onHeightMeasured = { heightPx -> setButtonListYOffset(with(density) { heightPx.toDp() }) },
        onButtonAreaMeasured = { top, bottom ->
            setButtonListOriginalY(top)
            setButtonListOriginalHeight(bottom)
        },
        onReset = {
            initialTouchConfigsSnapshot?.let { configs ->
                setShowTouchActionDialog(false)
                // The selection and the dialog are cleared before reloading, so a dialog cannot
                // stay open for a button that reset removes.
                setSelectedButton(null)
                // Reset reuses the initial load path on the snapshot. Any drags and action changes
                // since loading are discarded, and both lists are rebuilt from scratch.
                loadTouchConfigsToUi(
                    isLocal = isLocalMode,
                    projectedWidth = screenWidthPx.toFloat(),
                    projectedHeight = screenHeightPx.toFloat(),
                    gameFrameRotation = displayRotation,
                    density = density,
                    topBarHeightPx = statusBarHeightPx,
                    configuredButtonsState = configuredButtons,
                    availableButtonsState = availableButtons,
                    configs = configs,
                    logLabel = "initial reset"
                )
            }
        },
        imagePickerLauncher = imagePickerLauncher,
        isApplying = isApplyingConfig.value,
        canReset = initialTouchConfigsSnapshot != null
    )
}

// Places the given protocol configs onto the game area; buttons in mode 14 stay in the available list.
private fun loadTouchConfigsToUi(
    isLocal: Boolean,
    projectedWidth: Float,
    projectedHeight: Float,
    gameFrameRotation: Int,
    density: Density,
    topBarHeightPx: Int,
    configuredButtonsState: MutableState<List<GamepadButton>>,
    availableButtonsState: MutableState<List<GamepadButton>>,
    configs: List<JoyMiTouchConfig>,
    logLabel: String
) {
    // The two states are written only at the end, so an exception part-way leaves the previous
    // lists untouched.
    try {
        Log.d("TouchConfig", "Loading $logLabel configs: ${configs.size} items, isLocalMode=$isLocal")
        
        // Built fresh instead of edited in place, so buttons from before a reset do not survive
        // it.
        val newConfigured = mutableListOf<GamepadButton>()
        // Starts from the full valid key list with no flags, so any key missing from configs ends
        // up back in the grid.
        val newAvailable = getAvailableButtons().toMutableList()
        // Configs whose key is not in the valid list are skipped. A repeated key matches the same
        // entry again and adds a second placed button.
        configs.forEach { protocolConfig ->
            val index = newAvailable.indexOfFirst { it.key == protocolConfig.key }
            // indexOfFirst returns -1 for unknown keys, which are ignored.
            if (index != -1) {
                val button = newAvailable[index]
                // Disabled buttons are left unflagged, so they appear in the grid rather than on
                // the game area.
                if (protocolConfig.mode == 14) {
                    Log.d("TouchConfig", "Button ${button.gamepadKey} has mode=14, keeping in available area")
                } else {
                    // Maps the stored protocol point to a pixel point on the full display for the
                    // current rotation.
                    val screenPoint = joyMiProtocolPointToScreen(
                        protocolConfig.x,
                        protocolConfig.y,
                        projectedWidth,
                        projectedHeight,
                        gameFrameRotation
                    )
                    // Distance in pixels from the display top to the game area origin: the status
                    // bar plus GameAreaTopPadding.
                    val topPaddingPx = with(density) {
                        (GameAreaTopPadding + topBarHeightPx.toDp()).toPx()
                    }
                    val screenX = screenPoint.x
                    // Moves Y from display space into game area space, the coordinate space that
                    // the placed buttons use.
                    val screenY = screenPoint.y - topPaddingPx
                    // The protocol point is the button center, so half of the 28dp circle is taken
                    // off to get the top-left corner.
                    val halfButtonSize = with(density) { (28.dp / 2f).toPx() }
                    // Worked example at density 2 with a 24dp status bar: the point (500, 300)
                    // becomes (500 − 28, 300 − 48 − 28) = (472, 224). Results are held at 0 or
                    // above, so points near the top or left edge are pulled inside.
                    val loadedPosition = Offset(
                        x = (screenX - halfButtonSize).coerceAtLeast(0f),
                        y = (screenY - halfButtonSize).coerceAtLeast(0f)
                    )
                    // The config is stored so the dialog can mark the current action, and so apply
                    // can read it back.
                    newConfigured.add(
                        button.copy(
                            isConfigured = true,
                            position = loadedPosition,
                            config = protocolConfig
                        )
                    )
                    // The entry is flagged so the grid skips it, while the key stays available for
                    // later reset or disable.
                    newAvailable[index] = button.copy(isConfigured = true)
                    Log.d("TouchConfig", "Loaded button ${button.gamepadKey} at position $loadedPosition with config: $protocolConfig")
                }
            }
        }
        // Assigning new lists triggers one recomposition. DraggableButton's LaunchedEffect then
        // resyncs each position it shows.
        configuredButtonsState.value = newConfigured
        availableButtonsState.value = newAvailable
        // The counts are read back from the states only for the log line.
        val configuredCount = configuredButtonsState.value.size
        val availableUnconfiguredCount = availableButtonsState.value.count { !it.isConfigured }
        Log.d("TouchConfig", "$logLabel loading complete. Configured: $configuredCount, Available: $availableUnconfiguredCount")
    } catch (e: Exception) {
        // Only the message is logged; the caller sees no error.
        Log.e("TouchConfig", "Failed to load $logLabel touch configs: ${e.message}")
    }
}

// Mode 14 takes the button out of the game area; any other mode stores a new touch config for it.
private fun handleButtonAction(
    button: GamepadButton,
    action: TouchAction,
    placedButtons: MutableState<List<GamepadButton>>,
    availableButtons: MutableState<List<GamepadButton>>,
    showTouchActionSheet: MutableState<Boolean>,
    selectedButton: MutableState<GamepadButton?>,
    gameAreaTopPaddingPx: Int,
    baseTopDrawerHeight: Float,
    density: Density,
    screenWidthPx: Float,
    screenHeightPx: Float,
    displayRotation: Int
) {
    // Disable removes the button from the game area and returns it to the grid. It does not create
    // or keep any config for the button.
    if (action.mode == 14) {
        // 不显示在区域内，回到可添加按钮区域
        val updatedPlaced = placedButtons.value.filter { it.key != button.key }
        // Filtering by key removes every entry with that key, including repeated ones.
        placedButtons.value = updatedPlaced

        // 更新可添加按钮区域中的按钮状态（disabled）
        val updatedAvailable = availableButtons.value.map {
            // The button stays in the available list at its position, marked unconfigured so the
            // list offers it again.
            if (it.key == button.key) it.copy(isConfigured = false) else it
        }
        // Unflagging the entry puts the button back into the grid at its computed slot.
        availableButtons.value = updatedAvailable

        // Closes the dialog here as well; the caller closes it again after this returns.
        showTouchActionSheet.value = false
        // After this branch the caller clears the selection.
        Log.d("TouchConfig", "Button ${button.gamepadKey} disabled and moved back to available area")
    } else {
        // 创建新的配置并保存到placedButtons
        val newConfig = createTouchConfig(button, action, screenWidthPx, screenHeightPx,
            baseTopDrawerHeight.dp + with(density) { gameAreaTopPaddingPx.toDp() }, density, displayRotation)
        // The new config was built from the button's stored top-left plus a top padding made of
        // two parts. The caller passes the status bar height in pixels as gameAreaTopPaddingPx and
        // GameAreaTopPadding's dp value as baseTopDrawerHeight, matching the offset that
        // loadTouchConfigsToUi subtracts.
        val updatedPlaced = placedButtons.value.map { placedBtn ->
            if (placedBtn.key == button.key) {
                // Only the config is replaced; the position in the list is left as it is.
                placedBtn.copy(config = newConfig)
            } else {
                placedBtn
            }
        }
        // If the button is not in the placed list, nothing is updated and the new config is
        // dropped.
        placedButtons.value = updatedPlaced

        // The caller clears the selection right afterwards, so this value is only visible until
        // then.
        val updatedSelected = placedButtons.value.find { it.key == button.key }
        selectedButton.value = updatedSelected
        showTouchActionSheet.value = false
        // Logs the mode that was actually stored. Unknown dialog modes are stored as 0 by
        // createTouchConfig.
        Log.d("TouchConfig", "Button ${button.gamepadKey} config updated to mode: ${newConfig.mode}")
    }
}
/**
 * Card shell for the top bar. It passes measurements and click handlers through to TopDrawerCard
 * and draws nothing of its own.
 */
@Composable
private fun TopDrawer(
    onClose: () -> Unit,
    onApply: () -> Unit,
    onHeightMeasured: (Int) -> Unit,
    onButtonAreaMeasured: (Float, Float) -> Unit,
    onReset: () -> Unit,
    imagePickerLauncher: ActivityResultLauncher<String>,
    isApplying: Boolean = false,
    canReset: Boolean = true
) {
    // Only the bottom corners are rounded, because the card hangs from the top edge below the
    // status bar padding.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding(),
        shape = RoundedCornerShape(
            topStart = 0.dp,
            topEnd = 0.dp,
            bottomStart = 16.dp,
            bottomEnd = 16.dp
        ),
        colors = CardDefaults.cardColors(
            containerColor = Color.Black.copy(alpha = 0.9f)
        )
    ) {
        // locked follows the applying flag and active follows whether a reset snapshot exists. The
        // two measurement callbacks report the bar height and the button area bounds back to the
        // screen.
        TopDrawerCard(
            locked = isApplying,
            active = canReset,
            // The card's buttons read close, select background and apply, in that order (see
            // JoyMiTouchConfigureScreenSingletons).
            onExportClick = onClose,
            launcher = imagePickerLauncher,
            onEdgeLightClick = onApply,
            onHeightChanged = onHeightMeasured,
            onVerticalBoundsChanged = onButtonAreaMeasured,
            onResetClick = onReset
        )
    }
}

/**
 * 可拖拽源按钮——绝对坐标定位
 */
@Composable
private fun DragSourceButton(
    button: GamepadButton,
    initialPosition: Offset,
    onDragComplete: (GamepadButton, Offset) -> Unit,
) {
    // Placed buttons draw nothing here, although the grid already filters them out.
    if (button.isConfigured) return
    // Keyed on initialPosition, so the base snaps to the new slot whenever the grid is recomputed.
    var basePosition by remember(button.key, initialPosition) { mutableStateOf(initialPosition) }
    // Motion accumulates here and is only added to the base while dragging. A cancelled drag
    // therefore snaps the button back to its slot.
    var dragDelta by remember(button.key) { mutableStateOf(Offset.Zero) }
    var isDragging by remember(button.key) { mutableStateOf(false) }

    // Must match the 28dp assumed by the grid math and by the center conversions.
    val size = 28.dp

    // The drag delta is applied in the offset lambda, so moving the button only re-places it and
    // does not recompose it.
    Box(
        modifier = Modifier
            .offset { IntOffset(basePosition.x.toInt() + if (isDragging) dragDelta.x.toInt() else 0, basePosition.y.toInt() + if (isDragging) dragDelta.y.toInt() else 0) }
            .size(size).clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.8f))
            .border(1.dp, themeColor, CircleShape)
            .pointerInput(button.key) {
                // The drop point is base plus total delta, in the grid box's coordinates, which
                // match the game area's. onDragCancel reports nothing and leaves the button in the
                // grid.
                detectDragGestures(
                    onDragStart = { isDragging = true; dragDelta = Offset.Zero },
                    onDrag = { change, dragAmount ->
                        change.consume()
                        dragDelta += dragAmount
                    },
                    onDragEnd = {
                        isDragging = false
                        onDragComplete(button, Offset(basePosition.x + dragDelta.x, basePosition.y + dragDelta.y))
                    },
                    onDragCancel = { isDragging = false },
                )
            }
            .zIndex(if (isDragging) 15f else 1f),
        contentAlignment = Alignment.Center,
    ) {
        // Renders the gamepad key glyph or text inside the circle.
        GamepadKeyContent(Modifier, button.gamepadKey, Color.White, FontWeight.Bold, 12.sp)
    }
}

/**
 * A draggable gamepad button; positions are in pixels and kept inside [screenBounds].
 */
@Composable
private fun DraggableButton(
    button: GamepadButton,
    onPositionChange: (Offset) -> Unit,
    onLongPress: () -> Unit,
    screenBounds: Offset
) {
    // Set only once a drag passes the threshold. It blocks a long press that arrives during a real
    // drag.
    var isDragging by remember(button.key) { mutableStateOf(false) }
    // Path length of the current gesture in pixels, summed over each move event.
    var dragDistance by remember(button.key) { mutableStateOf(0f) }
    // Local copy of the position, so a drag shows up at once before the parent's list update comes
    // back.
    var positionState by remember(button.key) { mutableStateOf(button.position) }
    
    // Ensure position state is synced with button position
    LaunchedEffect(button.position) {
        // Keeps the local copy in line when the parent changes the position, for example after a
        // reset reload.
        positionState = button.position
        Log.d("TouchConfig", "Button ${button.gamepadKey} position synced to: $positionState")
    }
    
    Box(
        modifier = Modifier
            .offset {
                // Float pixels are truncated to whole pixels for placement.
                androidx.compose.ui.unit.IntOffset(
                    positionState.x.toInt(),
                    positionState.y.toInt()
                )
            }
            .size(28.dp)
            .clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.8f))
            .border(1.dp, themeColor, CircleShape)
            .pointerInput(button.key) {
                // Tap gestures and drags are detected by separate pointerInput blocks on the same
                // element. A long press only fires while no threshold-crossing drag is in
                // progress.
                detectTapGestures(
                    onLongPress = {
                        // 長按觸發（拖動後不觸發）
                        if (!isDragging) {
                            onLongPress()
                        }
                    },
                    onTap = { /* No action on single tap */ }
                )
            }
            .pointerInput(button.key) {
                // Movement counts only after more than 10px of total path. For example, moves of
                // (3, 4) add 5px each, so the third such move is the first applied. Movement
                // before the threshold is not applied to the position.
                detectDragGestures(
                    onDragStart = {
                        // 重置拖動狀態
                        isDragging = false
                        dragDistance = 0f
                    },
                    onDrag = { _, dragAmount ->
                        // 累積拖動距離
                        dragDistance += sqrt(
                            dragAmount.x * dragAmount.x + dragAmount.y * dragAmount.y
                        )
                        
                        // 移動超過 10 像素才視為拖動
                        if (dragDistance > 10f) {
                            // 標記正在拖動（防止觸發長按）
                            if (!isDragging) {
                                // The flag stays set until drag end, so a long press arriving
                                // mid-gesture is ignored.
                                isDragging = true
                            }
                            
                            // 計算新位置
                            val moved = positionState + dragAmount
                            // The clamp uses an 80px margin rather than the circle size. For
                            // bounds of 1080 by 2000px, X is held to 0..1000 and Y to 0..1920.
                            val newX = moved.x
                                .coerceIn(0f, screenBounds.x - 80f)
                            val newY = moved.y
                                .coerceIn(0f, screenBounds.y - 80f)
                            
                            // 直接更新本地狀態以立即反映拖動
                            val newPosition = Offset(newX, newY)
                            // Updating the local state first shows the move without waiting for
                            // the parent's round trip through configuredButtons.
                            positionState = newPosition
                            
                            // 更新位置
                            onPositionChange(newPosition)
                        }
                    },
                    onDragEnd = {
                        // 重置拖動狀態
                        isDragging = false
                        dragDistance = 0f
                    }
                )
            },
        contentAlignment = Alignment.Center
    ) {
        GamepadKeyContent(
            key = button.gamepadKey,
            color = Color.White,
            fontWeight = FontWeight.Bold,
            fontSize = 12.sp
        )
    }
}

// State accessors used by the draggable button
private fun draggableButtonDragging(state: MutableState<Boolean>): Boolean = state.value

/**
 * Plain state write; it has no side effects.
 */
private fun setDraggableButtonDragging(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Returns the stored float unchanged.
 */
private fun draggableButtonValue(state: MutableState<Float>): Float = state.value

/**
 * Plain state write, matching setDraggableButtonDragging.
 */
private fun setDraggableButtonValue(state: MutableState<Float>, value: Float) {
    state.value = value
}

/**
 * Returns the stored offset unchanged.
 */
private fun draggableButtonOffset(state: MutableState<Offset>): Offset = state.value

/**
 * Plain state write for the offset.
 */
private fun setDraggableButtonOffset(state: MutableState<Offset>, value: Offset) {
    state.value = value
}

// Keeps the button inside the container, leaving room for its 80px size
private fun Density.draggableButtonIntOffset(
    containerSize: Offset,
    offset: MutableState<Offset>,
): IntOffset {
    // Reads the current pixel offset; the result is truncated to whole pixels below.
    val current = draggableButtonOffset(offset)
    // coerceIn needs maxX and maxY to be at least 0, so a container smaller than 80px on either
    // axis makes it throw IllegalArgumentException.
    val maxX = (containerSize.x - 80f).toInt()
    val maxY = (containerSize.y - 80f).toInt()

    // Example: a container of (1080, 2000) and an offset of (1050.7, −5) give IntOffset(1000, 0).
    return IntOffset(
        x = current.x.toInt().coerceIn(0, maxX),
        y = current.y.toInt().coerceIn(0, maxY),
    )
}

/**
 * Lists the seven actions and marks the one that matches the button's stored config. A click only
 * reports the button and action back, and the dialog does not close itself.
 */
@Composable
private fun TouchActionConfigDialog(
    button: GamepadButton,
    displayRotation: Int,
    onDismiss: () -> Unit,
    onConfirm: (GamepadButton, TouchAction) -> Unit,
) {
    // The swipe labels are resolved once so they can be compared with action.label when marking
    // the current swipe.
    val swipeUpLabel =
        stringResource(R.string.touch_action_swipe_up)
    val swipeDownLabel =
        stringResource(R.string.touch_action_swipe_down)
    val swipeLeftLabel =
        stringResource(R.string.touch_action_swipe_left)
    val swipeRightLabel =
        stringResource(R.string.touch_action_swipe_right)
    val currentLabel =
        stringResource(R.string.text_current)
    val buttonConfigureLabel =
        stringResource(R.string.text_configure_button)
    
    // The four swipe entries share mode 3 and differ only in their label. createTouchConfig picks
    // the swipe direction from that label text. 0xE is the same value as the 14 checked elsewhere.
    val touchActions = listOf(
        TouchAction(0, stringResource(R.string.touch_action_single_click)),
        TouchAction(2, stringResource(R.string.touch_action_turbo_click)),
        TouchAction(3, swipeUpLabel),
        TouchAction(3, swipeDownLabel),
        TouchAction(3, swipeLeftLabel),
        TouchAction(3, swipeRightLabel),
        TouchAction(0xE, stringResource(R.string.touch_action_disabled))
    )
    
    // Map the protocol swipe vector of the button config to screen coordinates
    val buttonConfig = button.config
    // Null vector fields count as 0. Without a config there is no vector, and no swipe can be
    // marked current.
    val configValue: JoyMiTouchVector? =
        if (buttonConfig != null) {
            // Rotates the stored protocol vector into screen axes, so directions read the same in
            // any orientation.
            joyMiProtocolVectorToScreen(
                buttonConfig.sidx ?: 0,
                buttonConfig.sidy ?: 0,
                displayRotation,
            )
        } else {
            null
        }
    
    // With no config the mode counts as 0, so a button that has never been set shows single click
    // as current.
    val mode = buttonConfig?.mode ?: 0
    // For swipe actions, the dominant axis of the vector gives the direction
    val swipeDirection =
        if (mode == 3) {
            // The default matches none of the swipe labels, so an unreadable or zero vector marks
            // no swipe as current.
            var direction = "SLIDE"
            // The direction is only read when at least one vector field was stored.
            if ((buttonConfig?.sidx != null || buttonConfig?.sidy != null) && configValue != null) {
                // The larger axis wins, and a tie goes to the Y branch. For example, (0, −50)
                // gives UP and (50, 0) gives RIGHT.
                if (abs(configValue.x) > abs(configValue.y)) {
                    if (configValue.x > 0) {
                        direction = "RIGHT"
                    } else if (configValue.x < 0) {
                        direction = "LEFT"
                    }
                } else if (configValue.y > 0) {
                    // On screen axes positive Y points down, so a positive Y means a downward
                    // swipe.
                    direction = "DOWN"
                } else if (configValue.y < 0) {
                    direction = "UP"
                }
            }
            // The value is compared with the fixed strings in the isCurrent check below.
            direction
        } else {
            ""
        }

    // With the platform width turned off, the card's 80% width applies to the full screen width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // Same dark card style as the top drawer.
        Card(
            modifier = Modifier
                .fillMaxWidth(0.8f)
                .padding(16.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color.Black.copy(alpha = 0.9f))
        ) {
            // Holds the title above one full-width button per action.
            Column(
                modifier = Modifier.padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The title names the button being configured.
                Text(
                    "$buttonConfigureLabel: ${button.gamepadKey}",
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(bottom = 16.dp)
                )
                
                // isCurrent is true for exactly the action matching the stored mode; for swipes
                // the label must also match the direction found above.
                touchActions.forEach { action ->
                    // Check if this action is the current one
                    val isCurrent =
                        action.mode == 0 && mode == 0 ||
                            action.mode == 2 && mode == 2 ||
                            action.mode == 0xE && mode == 0xE ||
                            action.mode == 3 && mode == 3 && (
                                action.label == swipeUpLabel && swipeDirection == "UP" ||
                                    action.label == swipeDownLabel && swipeDirection == "DOWN" ||
                                    action.label == swipeLeftLabel && swipeDirection == "LEFT" ||
                                    action.label == swipeRightLabel && swipeDirection == "RIGHT"
                                )
                    
                    // Create button text
                    val resolvedActionLabel = action.label
                    // The current action is suffixed with the localized "current" label and also
                    // drawn in bold.
                    val buttonText = if (isCurrent) "$resolvedActionLabel ($currentLabel)" else resolvedActionLabel
                    
                    // A click passes the button as shown, with its freshest position, on to the
                    // caller's onConfirm.
                    Button(
                        onClick = {
                            onConfirm(button, action)
                        },
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.Black,
                            contentColor = Color.White
                        )
                    ) {
                        // Bold marks the current action.
                        TouchActionConfigLabel(buttonText, isCurrent)
                    }
                }
            }
        }
    }
}

// Button content of the touch action dialog: the selected action is shown in bold
@Composable
private fun RowScope.TouchActionConfigLabel(text: String, isSelected: Boolean) {
    // The vertical padding makes each button taller than the default.
    Text(
        text = text,
        modifier = Modifier.padding(vertical = 8.dp),
        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
    )
}

/**
 * Builds the default button list from the device's valid touch key codes, in the same order.
 */
private fun getAvailableButtons(): List<GamepadButton> {
    // Codes that JoyMiSDKAdapter cannot map to a GamepadKey are dropped, so they never appear on
    // this screen.
    return JoyMiManager.getValidTouchGamepadKeys().mapNotNull { nativeCode ->
        JoyMiSDKAdapter.convertToGamepadKey(nativeCode)?.let { gamepadKey ->
            GamepadButton(
                nativeCode,
                gamepadKey,
                getKeyLabel(gamepadKey)
            )
        }
    }
}

/**
 * Short text labels for keys whose default name is not wanted. Every other key falls back to
 * toString(false).
 */
private fun getKeyLabel(key: GamepadKey): String = when (key) {
    GamepadKey.L1 -> "L"
    GamepadKey.R1 -> "R"
    // The triggers use the ZL and ZR naming.
    GamepadKey.L2 -> "ZL"
    GamepadKey.R2 -> "ZR"
    GamepadKey.Up -> "Up"
    GamepadKey.Down -> "Down"
    GamepadKey.Left -> "Left"
    GamepadKey.Right -> "Right"
    GamepadKey.Minus -> "-"
    GamepadKey.Plus -> "+"
    // CAP is shown as the full word.
    GamepadKey.CAP -> "CAPTURE"
    else -> key.toString(false)
}

/**
 * Inverse of the load mapping: it takes the button's center, moves it into full-display space,
 * converts it to protocol coordinates for the rotation, and attaches the action's mode-specific
 * fields.
 */
private fun createTouchConfig(
    button: GamepadButton,
    action: TouchAction,
    screenWidthPx: Float,
    screenHeightPx: Float,
    topPadding: Dp,
    density: androidx.compose.ui.unit.Density,
    displayRotation: Int
): JoyMiTouchConfig {
    // 获取按钮实际中心位置（Box位置 + 28dp/2偏移，纵向再加顶部内边距）
    val halfButtonSizePx = with(density) { (28.dp / 2).toPx() }
    // Example at density 2: a top-left X of 472 plus 28 gives a center X of 500.
    val buttonCenterX = button.position.x + halfButtonSizePx
    // With a Y of 224, a 28px half size and 48px of padding, this gives 300. That is the point the
    // loader turned into (472, 224), so a load followed by a save keeps it.
    val buttonCenterY = button.position.y + halfButtonSizePx + with(density) { topPadding.toPx() }
    
    // 按屏幕方向转换为协议坐标
    val protocolPos = joyMiScreenPointToProtocol(
        screenX = buttonCenterX,
        screenY = buttonCenterY,
        screenWidth = screenWidthPx,
        screenHeight = screenHeightPx,
        rotation = displayRotation
    )

    // Each branch keeps the same protocol position; only the mode and the four middle fields
    // differ.
    return when (action.mode) {
        // Single click stores the point only, with every optional field null.
        0 -> {
            JoyMiTouchConfig(
                button.key,
                0,
                null,
                null,
                null,
                null,
                protocolPos.x,
                protocolPos.y
            )
        }
        // The point is stored with the disabled mode as well, although handleButtonAction does not
        // call this for mode 14.
        14 -> {
            JoyMiTouchConfig(
                button.key,
                14,
                null,
                null,
                null,
                null,
                protocolPos.x,
                protocolPos.y
            )
        }
        // Turbo click sets the third and fourth fields to the fixed values 0 and 10.
        2 -> {
            JoyMiTouchConfig(
                button.key,
                2,
                0,
                10,
                null,
                null,
                protocolPos.x,
                protocolPos.y
            )
        }
        // The swipe direction comes from the label text, not from the mode, because all four swipe
        // actions share mode 3.
        3 -> {
            // 根据标签确定方向：Up/Down/Left/Right 或 上/下/左/右
            val (protocolDirX, protocolDirY) = when {
                // Checks run in order, so a label containing both "Up" and "Down" is read as up.
                // Each check also accepts the matching Chinese character.
                action.label.contains("Up") || action.label.contains("上") -> 0 to -50
                // The vector is 50 units along the screen's down axis.
                action.label.contains("Down") || action.label.contains("下") -> 0 to 50
                // The same magnitude of 50 units, along negative X.
                action.label.contains("Left") || action.label.contains("左") -> -50 to 0
                // Positive X is a swipe toward the right.
                action.label.contains("Right") || action.label.contains("右") -> 50 to 0
                else -> 0 to 0
            }
            
            // 按屏幕方向转换为协议向量
            val protocolVector = joyMiScreenVectorToProtocol(
                x = protocolDirX,
                y = protocolDirY,
                rotation = displayRotation
            )
            
            // Stores mode 3 with the fixed value 6 in the third field, plus the rotated vector. A
            // label matching no direction gives a zero vector.
            JoyMiTouchConfig(
                button.key,
                3,
                6,
                null,
                protocolVector.x,
                protocolVector.y,
                protocolPos.x,
                protocolPos.y
            )
        }
        else -> {
            // Any other mode is stored as a single click at the same point.
            JoyMiTouchConfig(
                button.key,
                0,
                null,
                null,
                null,
                null,
                protocolPos.x,
                protocolPos.y
            )
        }
    }
}

/**
 * Preview with no-op callbacks. The screen still reads the device managers and preferences when it
 * composes.
 */
@Preview
@Composable
fun JoyMiTouchConfigureScreenPreview() {
    // Uses the default empty initialConfigs and non-local mode.
    JoyMiTouchConfigureScreen(
        {},
        {}
    )
}
