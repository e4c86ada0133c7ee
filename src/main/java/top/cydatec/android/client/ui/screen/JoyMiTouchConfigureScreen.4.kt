package top.cydatec.android.client.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import top.cydatec.android.client.ui.components.GamepadKeyContent
import top.cydatec.android.client.ui.theme.themeColor

/**
 * 可拖拽源按钮——绝对坐标定位
 */
@Composable
private fun DragSourceButton(
    button: GamepadButton,
    initialPosition: Offset,
    onDragComplete: (GamepadButton, Offset) -> Unit,
) {
    // Configured buttons render nothing, so only unconfigured keys can be dragged.
    if (button.isConfigured) return
    // Keyed on initialPosition: a dropped button stays at its old base unless the caller passes a
    // new initialPosition, which resets the base.
    var basePosition by remember(button.key, initialPosition) { mutableStateOf(initialPosition) }
    var dragDelta by remember(button.key) { mutableStateOf(Offset.Zero) }
    var isDragging by remember(button.key) { mutableStateOf(false) }

    val size = 28.dp

    Box(
        modifier = Modifier
            .offset { IntOffset(basePosition.x.toInt() + if (isDragging) dragDelta.x.toInt() else 0, basePosition.y.toInt() + if (isDragging) dragDelta.y.toInt() else 0) }
            .size(size).clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.8f))
            .border(1.dp, themeColor, CircleShape)
            .pointerInput(button.key) {
                // Cancel reports nothing; only a completed drag reports the drop point, e.g.
                // (130.7,39.8). The zIndex of 15 while dragging keeps the button above the others.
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
        GamepadKeyContent(Modifier, button.gamepadKey, Color.White, FontWeight.Bold, 12.sp)
    }
}
