/*
 * Sends a hardcoded sleep config through JoyMiManager and reports success, failure or the
 * exception message in a Compose state string, without re-reading the stored values.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.runtime.MutableState
import top.cydatec.android.client.data.JoyMiManager
import top.cydatec.android.client.data.JoyMiSleepConfig

class SetSleepConfigAction(private val sleepConfigResultUi: MutableState<String>) {
    suspend fun execute() {
        try {
            sleepConfigResultUi.value = "Setting sleep config..."
            // Fixed arguments: every run sends the same pair, and which one sets the connected
            // timeout follows JoyMiSleepConfig's parameter order.
            val newConfig = JoyMiSleepConfig(15, 20)
            val success = JoyMiManager.setSleepConfig(newConfig)
            sleepConfigResultUi.value =
                if (success) "Sleep config set successfully. Get again to verify." else "Failed to set sleep config."
        } catch (e: Exception) {
            sleepConfigResultUi.value = "Error setting sleep config: ${e.message}"
        }
    }
}
