package top.cydatec.android.client.ui.screen

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.sqrt
import kotlin.ranges.coerceIn
import top.cydatec.android.client.ui.components.GamepadKeyContent
import top.cydatec.android.client.ui.theme.themeColor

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
    var isDragging by remember(button.key) { mutableStateOf(false) }
    var dragDistance by remember(button.key) { mutableStateOf(0f) }
    // Keyed on button.key, so a different button starts with fresh drag state and its own
    // position.
    var positionState by remember(button.key) { mutableStateOf(button.position) }
    
    // Ensure position state is synced with button position
    LaunchedEffect(button.position) {
        positionState = button.position
        Log.d("TouchConfig", "Button ${button.gamepadKey} position synced to: $positionState")
    }
    
    Box(
        modifier = Modifier
            .offset {
                // Truncates to whole pixels. Positions set by a drag are clamped to be
                // non-negative, so for them this rounds down.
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
                detectTapGestures(
                    onLongPress = {
                        // 長按觸發（拖動後不觸發）
                        if (!isDragging) {
                            // Skipped once the drag detector has marked a drag, so moving a button
                            // does not also fire onLongPress.
                            onLongPress()
                        }
                    },
                    onTap = { /* No action on single tap */ }
                )
            }
            .pointerInput(button.key) {
                // dragDistance sums path length, not net displacement, so a back-and-forth wiggle
                // also counts toward the 10-pixel threshold.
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
                                isDragging = true
                            }
                            
                            // 計算新位置
                            val moved = positionState + dragAmount
                            // Only the delta that crosses the 10-pixel threshold, and later ones,
                            // move the button. With deltas of 4, 4 and 4, the first two are
                            // dropped and the button moves 4. Each axis needs a bound of at least
                            // 80, because coerceIn throws on an empty range. With a width of 1080,
                            // an x of 1050 becomes 1000.
                            val newX = moved.x
                                .coerceIn(0f, screenBounds.x - 80f)
                            val newY = moved.y
                                .coerceIn(0f, screenBounds.y - 80f)
                            
                            // 直接更新本地狀態以立即反映拖動
                            val newPosition = Offset(newX, newY)
                            // Set locally so the offset follows the finger before button.position
                            // comes back from the parent. The LaunchedEffect overwrites it
                            // whenever that value changes.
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
            textColor = Color.White,
            textFontWeight = FontWeight.Bold,
            fontSize = 12.sp
        )
    }
}
