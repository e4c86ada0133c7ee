/*
 * Wraps either a gamepad key state or a joystick state, so callers read a numeric value and the
 * released check the same way for both.
 */
package top.cydatec.android.client.data.model

sealed class MacroKeyState {
    data class Normal(val state: GamepadKeyState) : MacroKeyState()
    data class Joystick(val state: JoystickState) : MacroKeyState()

    /**
     * This is the enum ordinal, so reordering either enum's constants changes the value.
     */
    val rawValue: Int get() = when (this) {
        is Normal   -> state.ordinal
        is Joystick -> state.ordinal
    }

    val isReleased: Boolean get() = when (this) {
        is Normal   -> state == GamepadKeyState.RELEASED
        is Joystick -> state == JoystickState.RELEASED
    }
}
