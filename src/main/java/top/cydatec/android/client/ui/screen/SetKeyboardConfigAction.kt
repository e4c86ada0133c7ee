/*
 * Writes a fixed one-entry keyboard config through JoyMiManager and reports the boolean outcome in
 * a Compose state string; it never reads the config back, so the success text asks for another
 * fetch.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.runtime.MutableState
import top.cydatec.android.client.data.JoyMiKeyboardConfig
import top.cydatec.android.client.data.JoyMiManager

class SetKeyboardConfigAction(private val keyboardConfigResultUi: MutableState<String>) {
    suspend fun execute() {
        try {
            keyboardConfigResultUi.value = "Setting keyboard config..."
            // The list holds only this one hardcoded entry, so every run sends identical values.
            val newConfig = listOf(JoyMiKeyboardConfig(1, 0, listOf(6, 0)))
            val success = JoyMiManager.setKeyboardConfig(newConfig)
            keyboardConfigResultUi.value =
                if (success) "Keyboard config set successfully. Get again to verify." else "Failed to set keyboard config."
        } catch (e: Exception) {
            keyboardConfigResultUi.value = "Error setting keyboard config: ${e.message}"
        }
    }
}
