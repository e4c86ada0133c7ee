/*
 * Tracks a drag on a gamepad button and reports where it was dropped. Each gesture resets
 * dragOffset to zero at the start and adds every movement delta to it. At the end it hands the
 * button and its current position plus the total offset to onDragComplete, then clears both
 * states.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class DragSourceButtonDragHandler(
    private val isDragging: MutableState<Boolean>,
    private val dragOffset: MutableState<Offset>,
    private val onDragComplete: (GamepadButton, Offset) -> Unit,
    private val button: GamepadButton,
    private val currentPosition: MutableState<Offset>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            onDragStart = {
                isDragging.value = true
                dragOffset.value = Offset.Zero
            },
            onDragEnd = {
                if (isDragging.value) {
                    // For example, position (100, 50) with deltas (20, 5) and (10, -15) reports
                    // (130, 40).
                    onDragComplete(button, currentPosition.value + dragOffset.value)
                }
                isDragging.value = false
                dragOffset.value = Offset.Zero
            },
            onDrag = { _, dragAmount ->
                dragOffset.value = dragOffset.value + dragAmount
            }
        )
    }
}
