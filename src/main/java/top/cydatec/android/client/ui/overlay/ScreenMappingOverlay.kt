/*
 * Shows a floating panel that lists mappable keys in a grid and lets the user drag a key out onto
 * the screen; the panel folds down to a small handle. ScreenMappingOverlay reads the ViewModel's
 * uiState flow and passes plain values and callbacks to the stateless ScreenMappingOverlayContent.
 * That composable hides keys already placed according to DragOverlayState and shows a spinner, an
 * error with retry, or the grid. Each KeyButton tracks its own window position and turns local
 * gesture offsets into window coordinates before calling onStartDrag and onDrag. This file only
 * reads the caller-owned DragOverlayState (activeDrag and placedButtons) and never changes it.
 */
package top.cydatec.android.client.ui.overlay

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.consumeAllChanges
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.cydatec.android.client.R
import top.cydatec.android.client.ui.theme.IINETheme

/**
 * The handle is a fixed strip. Its width also serves as the whole panel's width when collapsed, so
 * the folded panel is exactly as wide as the handle.
 */
const val MAPPING_HANDLE_HEIGHT_DP = 28
const val MAPPING_HANDLE_WIDTH_DP = 60
/**
 * Width of the expanded panel. The grid's column count below is derived from it.
 */
const val MAPPING_PANEL_WIDTH_DP = 320

/**
 * 灵动大屏浮动窗口主组件
 *
 * @param viewModel 屏幕映射浮动窗口的 ViewModel
 * @param onClose 关闭浮动窗口的回调
 * @param onApply 应用映射配置的回调
 * @param dragOverlayState 拖拽覆盖层状态
 * @param onStartDrag 开始拖拽回调
 * @param onDrag 拖拽中回调
 * @param onEndDrag 结束拖拽回调
 * @param onCancelDrag 取消拖拽回调
 * @param modifier Compose Modifier
 */
@Composable
internal fun ScreenMappingOverlay(
    viewModel: ScreenMappingOverlayViewModel,
    onClose: () -> Unit,
    onApply: () -> Unit,
    dragOverlayState: DragOverlayState,
    onStartDrag: (keyData: KeyButtonData, startPosition: Offset, buttonPos: Offset) -> Unit,
    onDrag: (position: Offset) -> Unit,
    onEndDrag: () -> Unit,
    onCancelDrag: () -> Unit,
    modifier: Modifier = Modifier
) {
    // collectAsState recomposes this overlay on every uiState emission. Expand/collapse and retry
    // go to the ViewModel, while close, apply and all drag events go to the caller.
    val uiState by viewModel.uiState.collectAsState()

    // Only plain values reach the content composable, so the preview can render it without a
    // ViewModel.
    ScreenMappingOverlayContent(
        isLoading = uiState.isLoading,
        isExpanded = uiState.isExpanded,
        keyButtons = uiState.keyButtons,
        error = uiState.error,
        onClose = onClose,
        onApply = onApply,
        onToggleExpanded = { viewModel.toggleExpanded() },
        onRetry = { viewModel.retryLoadKeys() },
        dragOverlayState = dragOverlayState,
        onStartDrag = onStartDrag,
        onDrag = onDrag,
        onEndDrag = onEndDrag,
        onCancelDrag = onCancelDrag,
        modifier = modifier
    )
}

/**
 * 浮动窗口内容组件
 */
@Composable
private fun ScreenMappingOverlayContent(
    isLoading: Boolean,
    isExpanded: Boolean,
    keyButtons: List<KeyButtonData>,
    error: String?,
    onClose: () -> Unit,
    onApply: () -> Unit,
    onToggleExpanded: () -> Unit,
    onRetry: () -> Unit,
    dragOverlayState: DragOverlayState,
    onStartDrag: (keyData: KeyButtonData, startPosition: Offset, buttonPos: Offset) -> Unit,
    onDrag: (position: Offset) -> Unit,
    onEndDrag: () -> Unit,
    onCancelDrag: () -> Unit,
    modifier: Modifier = Modifier
) {
    // While any drag is active, the panel is dimmed, the handle is disabled and every other key is
    // disabled.
    val hasActiveDrag = dragOverlayState.activeDrag != null
    // Null when no drag is running. In that case no grid key is hidden by the isVisible check
    // below.
    val activeDragKeyValue = dragOverlayState.activeDrag?.keyData?.keyValue
    val placedButtons = dragOverlayState.placedButtons
    // 已放置到屏幕上的按键不再出现在网格中
    val placedKeyValues = remember(placedButtons) {
        // Builds a set for constant-time lookups. remember keys compare by equality, so the set is
        // rebuilt only when placedButtons changes.
        placedButtons.map { it.keyData.keyValue }.toSet()
    }
    // Example: keys 1..5 with placed values {2, 4} leave 1, 3 and 5 in the grid. A key being
    // dragged but not yet placed stays in this list and is only made transparent.
    val visibleKeyButtons = remember(keyButtons, placedKeyValues) {
        keyButtons.filterNot { placedKeyValues.contains(it.keyValue) }
    }

    // 计算当前面板宽度
    val panelWidth = if (isExpanded) MAPPING_PANEL_WIDTH_DP.dp else MAPPING_HANDLE_WIDTH_DP.dp

    // 拖拽时降低透明度
    val alpha = if (hasActiveDrag) 0.5f else 1f

    // The width switches between 320 dp and 60 dp. Alpha is applied by graphicsLayer, so dimming
    // does not change the layout.
    Column(
        modifier = modifier
            .width(panelWidth)
            .graphicsLayer(alpha = alpha)
            .pointerInput(Unit) {
                // 空操作，只用于阻止事件穿透
            },
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // 展开的内容区域
        if (isExpanded) {
            // The body exists only while expanded. Only its bottom corners are rounded, so the
            // handle below appears attached to it.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        Color.Black.copy(alpha = 0.9f),
                        shape = RoundedCornerShape(
                            bottomStart = 12.dp,
                            bottomEnd = 12.dp
                        )
                    )
                    .padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // 控制按钮
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(13.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.Top
                ) {
                    // Invokes onClose; the label is the release-mode string, not a close label.
                    Button(
                        onClick = onClose,
                        modifier = Modifier.size(width = 100.dp, height = 30.dp),
                        shape = RoundedCornerShape(5.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF161615),
                            contentColor = Color.White
                        ),
                        contentPadding = PaddingValues(0.dp)
                    ) {
                        Text(stringResource(R.string.button_enter_release_mode))
                    }

                    Button(
                        onClick = onApply,
                        modifier = Modifier.size(width = 100.dp, height = 30.dp),
                        shape = RoundedCornerShape(5.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFFEC2333),
                            contentColor = Color.White
                        ),
                        contentPadding = PaddingValues(0.dp)
                    ) {
                        Text(stringResource(R.string.button_apply_current_layout))
                    }
                }

                Spacer(modifier = Modifier.height(16.dp))

                // 按钮网格
                if (isLoading) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(150.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(
                            color = Color.White
                        )
                    }
                } else if (error != null) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(150.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        Text(
                            text = stringResource(R.string.text_load_failed_with_message, error),
                            color = Color.Red,
                            textAlign = TextAlign.Center
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        Button(
                            onClick = onRetry,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color.Blue.copy(alpha = 0.8f),
                                contentColor = Color.White
                            )
                        ) {
                            Text(stringResource(R.string.button_retry_load))
                        }
                    }
                } else {
                    // Adaptive fits as many columns of at least 36 dp as the width allows. Worked
                    // example at 320 dp: 320 − 2×16 panel padding − 2×8 content padding = 272 dp,
                    // and (272 + 8) / (36 + 8) gives 6 columns.
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(36.dp),
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(150.dp),
                        contentPadding = PaddingValues(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Using keyValue as the item key keeps each KeyButton's remembered
                        // position and gesture tied to its key when the list shrinks. keyValue
                        // must be unique, because lazy grids reject duplicate keys. The dragged
                        // key stays composed but transparent, so its running gesture keeps
                        // delivering events. All other keys lose input until the drag ends, so a
                        // second drag cannot start.
                        items(
                            visibleKeyButtons,
                            key = { it.keyValue }
                        ) { keyButton ->
                            KeyButton(
                                data = keyButton,
                                isVisible = keyButton.keyValue != activeDragKeyValue,
                                isEnabled = !hasActiveDrag || keyButton.keyValue == activeDragKeyValue,
                                onStartDrag = onStartDrag,
                                onDrag = onDrag,
                                onEndDrag = onEndDrag,
                                onCancelDrag = onCancelDrag
                            )
                        }
                    }
                }

                Spacer(modifier = Modifier.height(16.dp))

                // 说明文字
                Text(
                    text = stringResource(R.string.text_screen_mapping_instruction),
                    color = Color.White,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center
                )
            }
        }

        // 把手（折叠/展开按钮）
        Row(
            modifier = Modifier
                .size(width = MAPPING_HANDLE_WIDTH_DP.dp, height = MAPPING_HANDLE_HEIGHT_DP.dp)
                .clip(
                    RoundedCornerShape(
                        bottomStart = 5.dp,
                        bottomEnd = 5.dp
                    )
                )
                .background(Color.Black.copy(alpha = 0.9f))
                .clickable(
                    enabled = !hasActiveDrag,
                    onClick = onToggleExpanded
                ),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A single up arrow is used: it points up while expanded and is rotated 180° to point
            // down while collapsed. The content description changes to match.
            Icon(
                imageVector = Icons.Default.KeyboardArrowUp,
                contentDescription = stringResource(
                    if (isExpanded) R.string.text_collapse else R.string.text_expand
                ),
                modifier = Modifier
                    .size(16.dp)
                    .rotate(if (isExpanded) 0f else 180f),
                tint = Color.White
            )
        }
    }
}

/**
 * 单个按键按钮
 */
@Composable
private fun KeyButton(
    data: KeyButtonData,
    isVisible: Boolean,
    isEnabled: Boolean,
    onStartDrag: (keyData: KeyButtonData, startPosition: Offset, buttonPos: Offset) -> Unit,
    onDrag: (position: Offset) -> Unit,
    onEndDrag: () -> Unit,
    onCancelDrag: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Updated after every layout with the button's top-left corner in window coordinates. The drag
    // lambdas read it at event time rather than capturing it once.
    var buttonPos by remember { mutableStateOf(Offset.Zero) }
    // The alpha-0 layer hides the button but keeps its space and its input handling. This is what
    // keeps the dragged key's gesture alive while it looks gone.
    var modifierWithDrag = modifier
        .size(36.dp)
        .onGloballyPositioned { coordinates ->
            buttonPos = coordinates.positionInWindow()
        }
        .graphicsLayer(alpha = if (isVisible) 1f else 0f)
        .clip(CircleShape)
        .background(Color.Black)
        .border(width = 1.dp, color = Color.Red, shape = CircleShape)
    // When disabled, no pointerInput is attached at all, so touches on the button do nothing.
    if (isEnabled) {
        modifierWithDrag = modifierWithDrag.pointerInput(data.keyValue) {
            // Gesture positions are relative to the button, so buttonPos is added to each one.
            // Example: button at (100, 400) and touch at (18, 18) report (118, 418). onDrag uses
            // the pointer's current position, not the per-event delta, so each call carries an
            // absolute window point. Consuming the change keeps ancestors from also acting on it.
            // End and cancel are forwarded with no position.
            detectDragGestures(
                onDragStart = { offset ->
                    val globalDragPosition = buttonPos + offset
                    onStartDrag(data, globalDragPosition, buttonPos)
                },
                onDragEnd = {
                    onEndDrag()
                },
                onDragCancel = {
                    onCancelDrag()
                },
                onDrag = { change: PointerInputChange, offset: Offset ->
                    val globalDragPosition = buttonPos + change.position
                    onDrag(globalDragPosition)
                    change.consumeAllChanges()
                }
            )
        }
    }

    Box(
        modifier = modifierWithDrag,
        contentAlignment = Alignment.Center
    ) {
        // The button passes only the key value and label to MappingKeyContent; the circle, border
        // and size come from the modifier above.
        MappingKeyContent(
            keyValue = data.keyValue,
            label = data.keyString
        )
    }
}

/**
 * Renders the content expanded and not loading, with an empty DragOverlayState and no-op
 * callbacks, so all 25 keys appear in the grid. The key values need not be consecutive; they only
 * have to be unique for the grid keys.
 */
@Preview
@Composable
fun ScreenMappingOverlayPreview() {
    // For preview, create some dummy data
    val dummyKeys = listOf(
        KeyButtonData(1, "A"),
        KeyButtonData(2, "B"),
        KeyButtonData(3, "X"),
        KeyButtonData(4, "Y"),
        KeyButtonData(5, "L1"),
        KeyButtonData(6, "R1"),
        KeyButtonData(7, "L2"),
        KeyButtonData(8, "R2"),
        KeyButtonData(9, "-"),
        KeyButtonData(10, "+"),
        KeyButtonData(11, "L3"),
        KeyButtonData(12, "R3"),
        KeyButtonData(13, "▼"),
        KeyButtonData(14, "▲"),
        KeyButtonData(15, "▶"),
        KeyButtonData(16, "◀"),
        KeyButtonData(17, "HOME"),
        KeyButtonData(262144, "LS"),
        KeyButtonData(524288, "RS"),
        KeyButtonData(20, "M1"),
        KeyButtonData(21, "M2"),
        KeyButtonData(22, "M3"),
        KeyButtonData(23, "M4"),
        KeyButtonData(24, "M5"),
        KeyButtonData(25, "M6")
    )

    IINETheme {
        ScreenMappingOverlayContent(
            isLoading = false,
            isExpanded = true,
            keyButtons = dummyKeys,
            error = null,
            onClose = {},
            onApply = {},
            onToggleExpanded = {},
            onRetry = {},
            dragOverlayState = DragOverlayState(),
            onStartDrag = { _, _, _ -> },
            onDrag = {},
            onEndDrag = {},
            onCancelDrag = {}
        )
    }
}
