/*
 * Holds an immutable snapshot of a gamepad key test screen: held keys, press history, both stick
 * positions and both trigger values.
 */
package top.cydatec.android.client.ui.viewmodel

import androidx.compose.ui.unit.IntOffset
import top.cydatec.android.client.data.model.GamepadKey

/**
 * Before any input, both sticks sit at IntOffset(128, 128), both triggers read 0 and no key is
 * held or recorded.
 */
data class GMKeyTestUiState(
    val pressedKeys: Set<GamepadKey> = emptySet(),
    val keyHistory: List<GamepadKey> = emptyList(),
    val leftStickPosition: IntOffset = IntOffset(128, 128),
    val rightStickPosition: IntOffset = IntOffset(128, 128),
    val leftTriggerValue: Int = 0,
    val rightTriggerValue: Int = 0,
    val isBeforeEffect: Boolean = false
)
