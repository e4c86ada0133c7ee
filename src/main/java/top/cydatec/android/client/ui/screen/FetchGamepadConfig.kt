/*
 * Reads the gamepad mapping for the chosen input type through JoyMiManager. It writes progress,
 * the formatted entries or the exception message into one Compose state string for the screen to
 * show.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.runtime.MutableState
import top.cydatec.android.client.data.JoyMiManager

internal suspend fun fetchGamepadConfig(
    inputType: MutableState<String>,
    gamepadConfigResultUi: MutableState<String>
) {
    try {
        gamepadConfigResultUi.value = "Fetching gamepad config (${inputType.value})..."
        val configs = JoyMiManager.getGamepadConfig(inputType.value)
        // Each entry shows key and gp, plus a Times part only when times is non-null. An empty
        // list first yields a bare prefix, which the check below then replaces.
        gamepadConfigResultUi.value = "Gamepad Configs (${inputType.value}): ${configs.joinToString { "Key: ${it.key}, GP: ${it.gp}${it.times?.let { times -> ", Times: $times" } ?: ""}" }}"
        if (configs.isEmpty()) {
            gamepadConfigResultUi.value = "Gamepad Config (${inputType.value}): Empty or failed to parse."
        }
    } catch (e: Exception) {
        gamepadConfigResultUi.value = "Error getting gamepad config (${inputType.value}): ${e.message}"
    }
}
