/*
 * Models one gamepad input as a plain button, a trigger carrying two integer values, or a joystick
 * carrying two point offsets. Every variant holds its own state and key, and the shared getters
 * read them without matching on the variant.
 */
package top.cydatec.android.client.data.model

import androidx.compose.ui.unit.IntOffset

sealed class GamepadKeyInfo {
    data class Normal(
        val state: GamepadKeyState,
        val key: GamepadKey
    ) : GamepadKeyInfo()

    data class Trigger(
        val state: GamepadKeyState,
        val key: GamepadKey,
        val correctValue: Int,
        val originalValue: Int
    ) : GamepadKeyInfo()

    data class Joystick(
        val state: GamepadKeyState,
        val key: GamepadKey,
        val correctPointValue: IntOffset,
        val originalPointValue: IntOffset
    ) : GamepadKeyInfo()

    /**
     * The sealed hierarchy makes these when expressions exhaustive, so adding a variant fails
     * compilation until both getters handle it.
     */
    val currentState: GamepadKeyState
        get() = when (this) {
            is Normal -> state
            is Trigger -> state
            is Joystick -> state
        }

    val currentKey: GamepadKey
        get() = when (this) {
            is Normal -> key
            is Trigger -> key
            is Joystick -> key
        }
}
