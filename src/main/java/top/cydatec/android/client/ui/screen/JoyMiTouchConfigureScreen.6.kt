package top.cydatec.android.client.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlin.math.abs
import kotlin.ranges.coerceIn
import top.cydatec.android.client.R
import top.cydatec.android.client.utils.JoyMiTouchVector
import top.cydatec.android.client.utils.joyMiProtocolVectorToScreen

// State accessors used by the draggable button
private fun draggableButtonDragging(state: MutableState<Boolean>): Boolean = state.value

private fun setDraggableButtonDragging(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun draggableButtonValue(state: MutableState<Float>): Float = state.value

private fun setDraggableButtonValue(state: MutableState<Float>, value: Float) {
    state.value = value
}

private fun draggableButtonOffset(state: MutableState<Offset>): Offset = state.value

private fun setDraggableButtonOffset(state: MutableState<Offset>, value: Offset) {
    state.value = value
}

// Keeps the button inside the container, leaving room for its 80px size
private fun Density.draggableButtonIntOffset(
    containerSize: Offset,
    offset: MutableState<Offset>,
): IntOffset {
    val current = draggableButtonOffset(offset)
    // maxX and maxY must not be negative, so the container needs at least 80 on each axis for
    // coerceIn to accept the range. For a 1080 by 600 container, x is clamped to 0..1000 and y to
    // 0..520, after toInt drops any fraction.
    val maxX = (containerSize.x - 80f).toInt()
    val maxY = (containerSize.y - 80f).toInt()

    return IntOffset(
        x = current.x.toInt().coerceIn(0, maxX),
        y = current.y.toInt().coerceIn(0, maxY),
    )
}

@Composable
private fun TouchActionConfigDialog(
    button: GamepadButton,
    displayRotation: Int,
    onDismiss: () -> Unit,
    onConfirm: (GamepadButton, TouchAction) -> Unit,
) {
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
    
    // All four swipe entries share mode 3, so they are told apart later only by comparing their
    // labels.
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
    val configValue: JoyMiTouchVector? =
        if (buttonConfig != null) {
            // A missing sidx or sidy is passed as 0, and the screen direction is derived with the
            // current displayRotation.
            joyMiProtocolVectorToScreen(
                buttonConfig.sidx ?: 0,
                buttonConfig.sidy ?: 0,
                displayRotation,
            )
        } else {
            null
        }
    
    // Without a config the mode falls back to 0, so the single-click entry shows as current.
    val mode = buttonConfig?.mode ?: 0
    // For swipe actions, the dominant axis of the vector gives the direction
    val swipeDirection =
        if (mode == 3) {
            // SLIDE stays when there is no config, when neither sidx nor sidy is set, or when the
            // vector is zero; then no swipe entry is marked current.
            var direction = "SLIDE"
            if ((buttonConfig?.sidx != null || buttonConfig?.sidy != null) && configValue != null) {
                // Ties go to the vertical axis, so (5, -5) gives UP while (10, -3) gives RIGHT.
                if (abs(configValue.x) > abs(configValue.y)) {
                    if (configValue.x > 0) {
                        direction = "RIGHT"
                    } else if (configValue.x < 0) {
                        direction = "LEFT"
                    }
                } else if (configValue.y > 0) {
                    direction = "DOWN"
                } else if (configValue.y < 0) {
                    direction = "UP"
                }
            }
            direction
        } else {
            ""
        }

    // Turning off the platform default width lets the card's 80% width apply.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Card(
            modifier = Modifier
                .fillMaxWidth(0.8f)
                .padding(16.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color.Black.copy(alpha = 0.9f))
        ) {
            Column(
                modifier = Modifier.padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    "$buttonConfigureLabel: ${button.gamepadKey}",
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(bottom = 16.dp)
                )
                
                // For modes 0, 2 and 0xE the entry with the same mode is marked; for mode 3 only
                // the swipe whose label matches swipeDirection is.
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
                    val buttonText = if (isCurrent) "$resolvedActionLabel ($currentLabel)" else resolvedActionLabel
                    
                    // Choosing an entry only calls onConfirm with that action; closing the dialog
                    // is left to the caller.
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
                        touchActionButtonLabel(buttonText, isCurrent)
                    }
                }
            }
        }
    }
}
