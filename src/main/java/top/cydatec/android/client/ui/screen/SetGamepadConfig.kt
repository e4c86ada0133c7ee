/*
 * Writes a fixed list of four gamepad entries for the selected input type through JoyMiManager. It
 * reports success, failure or the exception message in the shared result state.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.runtime.MutableState
import top.cydatec.android.client.data.JoyMiGamepadConfig
import top.cydatec.android.client.data.JoyMiManager

internal suspend fun setGamepadConfig(
    inputType: MutableState<String>,
    gamepadConfigResultUi: MutableState<String>
) {
    try {
        gamepadConfigResultUi.value = "Setting gamepad config (${inputType.value})..."
        // These are hard-coded sample entries, and only the first passes a third argument.
        val testConfigs = listOf(
            JoyMiGamepadConfig(0, 3, 10),
            JoyMiGamepadConfig(1, 4),
            JoyMiGamepadConfig(16, 1),
            JoyMiGamepadConfig(17, 2)
        )
        val success = JoyMiManager.setGamepadConfig(testConfigs, inputType.value)
        // Success only means the call returned true, so the message asks for a fresh fetch to
        // confirm the stored values.
        gamepadConfigResultUi.value = if (success) "Gamepad config (${inputType.value}) set successfully. Get again to verify." else "Failed to set gamepad config (${inputType.value})."
    } catch (e: Exception) {
        gamepadConfigResultUi.value = "Error setting gamepad config (${inputType.value}): ${e.message}"
    }
}
