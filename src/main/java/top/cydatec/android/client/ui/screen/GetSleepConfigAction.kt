/*
 * Reads the sleep config from JoyMiManager and shows both timeouts in minutes in a Compose state
 * string; a null result and a thrown exception each get their own message.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.runtime.MutableState
import top.cydatec.android.client.data.JoyMiManager

class GetSleepConfigAction(private val sleepConfigResultUi: MutableState<String>) {
    suspend fun execute() {
        try {
            sleepConfigResultUi.value = "Fetching sleep config..."
            val config = JoyMiManager.getSleepConfig()
            // Null covers both an unset config and a parse failure, so this message cannot tell
            // them apart.
            sleepConfigResultUi.value =
                if (config != null) {
                    "Sleep Config: Disconnected: ${config.discon} min, Connected: ${config.con} min"
                } else {
                    "Sleep Config: Not set or failed to parse."
                }
        } catch (e: Exception) {
            sleepConfigResultUi.value = "Error getting sleep config: ${e.message}"
        }
    }
}
