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

/**
 * This value is subtracted in the test window height and also pads the game area, so changing it
 * moves both together.
 */
private val GameAreaTopPadding = 0.dp

@Composable
fun JoyMiTouchConfigureScreen(
    onBack: () -> Unit,
    onApply: (List<JoyMiTouchConfig>) -> Unit,
    initialConfigs: List<JoyMiTouchConfig> = emptyList(),
    isLocalMode: Boolean = false
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    
    // 获取实际屏幕尺寸，确保与测试工具使用相同的尺寸
    val configuration = LocalConfiguration.current
    // Keyed on configuration, so rotation or a size change recomputes width, height and rotation.
    val displayGeometry = remember(configuration) {
        resolveJoyMiTouchDisplayGeometry(context)
    }
    val screenWidthPx = displayGeometry.widthPx
    val screenHeightPx = displayGeometry.heightPx
    val displayRotation = displayGeometry.rotation
    
    // The list and top bar are shown when the screen opens.
    var isButtonListVisible by remember { mutableStateOf(true) }
    // The state holder itself is kept so that loadTouchConfigsToUi and the top bar can write the
    // list.
    val availableButtonsState = remember { mutableStateOf(getAvailableButtons()) }
    var availableButtons by availableButtonsState
    // Starts empty. It is filled by the initial load, by drops and by the top bar through this
    // holder.
    val configuredButtonsState = remember { mutableStateOf(emptyList<GamepadButton>()) }
    var configuredButtons by configuredButtonsState
    var showTouchActionDialog by remember { mutableStateOf(false) }
    var selectedButton by remember { mutableStateOf<GamepadButton?>(null) }
    var isApplyingConfig by remember { mutableStateOf(false) }
    // 初次加载时得到的触控配置
    var initialTouchConfigsSnapshot by remember { mutableStateOf<List<JoyMiTouchConfig>?>(null) }
    
    // 背景图片URI
    var backgroundImageUri by remember { mutableStateOf<Uri?>(null) }
    
    val imagePickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        uri?.let {
            // A persistable grant lets the image stay readable after the app restarts.
            try {
                // 获取持久化URI权限
                context.contentResolver.takePersistableUriPermission(
                    it,
                    android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
                backgroundImageUri = it
                // 保存URI到SharedPreferences
                context.getSharedPreferences("JoyMiTouchConfig", android.content.Context.MODE_PRIVATE)
                    .edit()
                    .putString("background_image_uri", it.toString())
                    .apply()
                Log.d("TouchConfig", "Selected and saved background image with persistent permission: $it")
            } catch (e: SecurityException) {
                // The URI is still used and saved without the persistable grant. If it later
                // becomes unreadable, the startup check below removes it.
                Log.e("TouchConfig", "Failed to take persistent URI permission: ${e.message}")
                // 即使失败也尝试使用临时权限
                backgroundImageUri = it
                context.getSharedPreferences("JoyMiTouchConfig", android.content.Context.MODE_PRIVATE)
                    .edit()
                    .putString("background_image_uri", it.toString())
                    .apply()
            } catch (e: Exception) {
                // Any other failure leaves both the background and the saved value unchanged.
                Log.e("TouchConfig", "Failed to save background image: ${e.message}")
            }
        }
    }

    // 计算按钮列表的Y偏移量和高度
    var buttonListYOffset by remember { mutableStateOf(0.dp) }
    // Set by the top bar. It stays 0 until reported.
    var buttonListOriginalY by remember { mutableStateOf(0f) }  // 记录设备刚加载时的自然Y坐标
    var buttonListOriginalHeight by remember { mutableStateOf(0f) }  // 记录设备刚加载时的原始高度（像素）

    val density = LocalDensity.current
    
    // 按钮列表可见性动画
    val buttonListVisibilityProgress by animateFloatAsState(
        targetValue = if (isButtonListVisible) 0f else 180f,
        animationSpec = tween(durationMillis = 300),
        label = ""
    )
    
    // 获取状态栏高度（像素），用于 JoyMi 原始坐标到 Compose 坐标的转换（用于坐标测试，保持像素精确）
    val statusBarHeightPx = WindowInsets.statusBars.getTop(density)

    // This runs once on first composition. It opens a stream only to prove the saved URI is still
    // readable.
    LaunchedEffect(Unit) {
        val prefs = context.getSharedPreferences("JoyMiTouchConfig", android.content.Context.MODE_PRIVATE)
        val savedUriString = prefs.getString("background_image_uri", null)
        savedUriString?.let { uriString ->
            try {
                val uri = Uri.parse(uriString)
                // 检查URI是否仍然可访问
                val inputStream = context.contentResolver.openInputStream(uri)
                if (inputStream != null) {
                    inputStream.use {
                        backgroundImageUri = uri
                        Log.d("TouchConfig", "Loaded saved background image: $uriString")
                    }
                } else {
                    // Both a null stream and a thrown exception remove the key, so a stale URI is
                    // tried only once.
                    Log.w("TouchConfig", "Saved background image URI is no longer accessible: $uriString")
                    // 清除无效的URI
                    prefs.edit().remove("background_image_uri").apply()
                }
            } catch (e: Exception) {
                Log.e("TouchConfig", "Failed to load saved background image: ${e.message}")
                // 清除无效的URI
                prefs.edit().remove("background_image_uri").apply()
            }
        }
    }

    // 加载JoyMi设备的触控配置（如果是本地模式，使用传入的配置，否则从设备获取）
    LaunchedEffect(Unit) {
        try {
            // The source is chosen in this order. Local mode always uses initialConfigs, even when
            // it is empty. JoyMi v2 uses initialConfigs if it is non-empty and otherwise reads
            // from the device. Any other platform reads through JoyMiManager.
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
            // The snapshot is set before the UI is filled and is handed to the top bar. If
            // fetching throws, it stays null and no buttons are configured.
            initialTouchConfigsSnapshot = dict
            loadTouchConfigsToUi(
                isLocalMode = isLocalMode,
                screenWidthPx = screenWidthPx,
                screenHeightPx = screenHeightPx,
                displayRotation = displayRotation,
                density = density,
                statusBarHeightPx = statusBarHeightPx,
                configuredButtons = configuredButtonsState,
                availableButtons = availableButtonsState,
                dict = dict,
                source = "initial"
            )
        } catch (e: Exception) {
            Log.e("TouchConfig", "Failed to load initial touch configs: ${e.message}")
        }
    }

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
                    // The test window fills the screen below the status bar and
                    // GameAreaTopPadding. For example, a 2400 px tall screen with a 96 px status
                    // bar and 0 dp padding gives 2304 px.
                    val testWindowHeightPx = screenHeightPx - statusBarHeightPx.toFloat() - density.run { GameAreaTopPadding.toPx() }
                    // Every button gets the same Offset, whose x holds the test window width and
                    // whose y holds its height, not the button's own position. The button's place
                    // travels in button.position.
                    val joyMiPosition = Offset(testWindowWidthPx, testWindowHeightPx)
                    DraggableButton(
                        button = button,
                        onPositionChange = { newPosition ->
                            Log.d("TouchConfig", "Position change callback - Button ${button.gamepadKey}, newPosition: $newPosition")
                            configuredButtons = configuredButtons.map {
                                // The match is by key, so only the dragged button is replaced. The
                                // map reads the current list at callback time.
                                if (it.key == button.key) {
                                    Log.d("TouchConfig", "Updating button ${it.gamepadKey} position from ${it.position} to $newPosition")
                                    it.copy(position = newPosition)
                                } else it
                            }
                        },
                        onClick = { 
                            selectedButton = button
                            showTouchActionDialog = true
                        },
                        position = joyMiPosition
                    )
                }
            }
                
            // 按钮列表
            if (isButtonListVisible) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .zIndex(12f),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Only unconfigured buttons are offered, so a button cannot be dropped twice
                    // from the list.
                    val availableButtonsList = availableButtons.filter { it.isConfigured == false }
                    val totalButtonCount = availableButtonsList.size
                    // The lower bound of 1 keeps the division on the next lines away from zero
                    // when no buttons are left. Up to 6 buttons share one row.
                    val validColumns = totalButtonCount.coerceIn(1, 6)
                    val buttonSize = 28.dp
                    val spacing = 12.dp
                    val rowSpacing = 8.dp
                    
                    // This is ceiling division. For example, 8 buttons in 6 columns give (8 + 5) /
                    // 6 = 2 rows, and 0 buttons give 0 rows and a height of 0.
                    val rows = (totalButtonCount + validColumns - 1) / validColumns
                    // For example, 2 rows give 2 * 28 + 1 * 8 = 64 dp.
                    val totalButtonListHeight = rows * buttonSize + (rows - 1).coerceAtLeast(0) * rowSpacing
                    
                    // 严格保持 JoyMi 刚加载时的位置，不因为按钮拖动而移动
                    // originalBottom = 标题底部 Y 坐标（像素）
                    val originalBottom = with(density) { (statusBarHeightPx.toDp() + 54.dp).toPx() }
                    // Both values stay 0 until the top bar reports them, so on first layout this
                    // is 0 and the fallback top is used.
                    val availableSpaceForTop = buttonListOriginalHeight - buttonListOriginalY
                    val totalButtonListHeightPx = with(density) { totalButtonListHeight.toPx() }
                    
                    // Centres the list in the space the top bar reported. If the list is taller
                    // than that space it is pinned to buttonListOriginalY. Until a positive space
                    // is reported it sits just under the title. For example, with originalY 200
                    // px, height 600 px and a 64 dp list at density 3 (192 px), the top is 200 +
                    // (400 - 192) / 2 = 304 px.
                    val targetButtonListTop = if (availableSpaceForTop > 0f) {
                        buttonListOriginalY + ((availableSpaceForTop - totalButtonListHeightPx) / 2f).coerceAtLeast(0f)
                    } else {
                        originalBottom
                    }
                    
                    // The positions are recomputed only when one of these keys changes. Density is
                    // not a key.
                    val buttonPositions = remember(availableButtonsList, validColumns, screenWidthPx, targetButtonListTop) {
                        availableButtonsList.mapIndexed { index, button ->
                            val row = index / validColumns
                            val col = index % validColumns
                            
                            // Each row is centred with its own button count, so a short last row
                            // stays centred. For example, 8 buttons in 6 columns give a second row
                            // of 2: 2 * 28 + 12 = 68 dp, which is 204 px at density 3, starting at
                            // (1080 - 204) / 2 = 438 px.
                            val buttonsInThisRow = totalButtonCount - (row * validColumns)
                            val colsInThisRow = buttonsInThisRow.coerceIn(1, validColumns)
                            val rowWidth = colsInThisRow * buttonSize + (colsInThisRow - 1) * spacing
                            val rowWidthPx = with(density) { rowWidth.toPx() }
                            val rowStartOffset = (screenWidthPx - rowWidthPx) / 2f

                            // Calculate target position in centered grid.
                            val centeredX = rowStartOffset + with(density) { (col * (buttonSize + spacing)).toPx() }
                            val targetCenteredY = targetButtonListTop + with(density) { (row * (buttonSize + rowSpacing)).toPx() }

                            val xPosition = centeredX
                            val yPosition = targetCenteredY

                            button.key to Offset(xPosition, yPosition)
                        }.toMap()
                    }
                    
                    availableButtonsList.forEach { button ->
                        val position = buttonPositions[button.key] ?: Offset.Zero
                        // Keying by button.key keeps each source button's state with its own
                        // button when a drop removes an earlier entry from the list.
                        key(button.key) {
                            DragSourceButton(
                                button = button,
                                position = position,
                                onDrop = { buttonToAssign, dropPosition ->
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
                                        // The dropped button is marked configured in both lists.
                                        // It stays in availableButtons but is filtered out of the
                                        // visible list.
                                        if (it.key == buttonToAssign.key) {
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
                    isApplyingConfig = isApplyingConfig,
                    setIsApplyingConfig = { isApplyingConfig = it },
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
                // The toggle is drawn dimmer while applying, to match its disabled click.
                Color.Black.copy(alpha = 0.3f)
            } else {
                Color.Black.copy(alpha = 0.6f)
            }
            
            // While the list is shown, the toggle follows the offset reported by the top bar. The
            // -16 dp shift centres the 32 dp circle on that line.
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
                            // Toggling is disabled while a configuration is being applied.
                            Modifier.clickable { isButtonListVisible = !isButtonListVisible }
                        } else {
                            Modifier
                        }
                    )
                    .zIndex(11f),  // 放在最上层，确保能点击
                contentAlignment = Alignment.Center
            ) {
                // The rotation animates from 0 to 180 degrees, so the arrow points down while the
                // list is hidden.
                Icon(
                    Icons.Default.KeyboardArrowUp,
                    contentDescription = stringResource(if (isButtonListVisible) R.string.touch_configure_hide else R.string.touch_configure_show),
                    modifier = Modifier.rotate(buttonListVisibilityProgress),
                    tint = Color.White
                )
            }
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
                // This overlay is drawn last inside this Box, so it sits over the buttons, the
                // list and the top bar.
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
                        CircularProgressIndicator(
                            modifier = Modifier.size(48.dp),
                            color = themeColor
                        )
                        Spacer(modifier = Modifier.height(16.dp))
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
        val titleTopPadding = GameAreaTopPadding
        // 优先使用已配置列表中的最新按钮状态
        val button = configuredButtons.firstOrNull { it.key == selectedButton!!.key } ?: selectedButton!!
        TouchActionConfigDialog(
            button = button,
            rotation = displayRotation,
            onDismiss = { 
                showTouchActionDialog = false
            },
            onConfirm = { finalButton, _ ->
                val existingIndex = configuredButtons.indexOfFirst { it.key == finalButton.key }
                if (existingIndex == -1) {
                    configuredButtons = configuredButtons + finalButton
                }
                
                showTouchActionDialog = false
                selectedButton = null
            }
        )
    }
}
