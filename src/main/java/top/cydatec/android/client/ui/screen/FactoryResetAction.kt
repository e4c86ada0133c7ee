/*
 * Runs a factory reset through JoyMiManager and reports each stage in one Compose state string,
 * where each write replaces the last: a progress message, then success, failure or the exception
 * message.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.runtime.MutableState
import top.cydatec.android.client.data.JoyMiManager

class FactoryResetAction(private val factoryResetResultUi: MutableState<String>) {
    suspend fun execute() {
        try {
            factoryResetResultUi.value = "Executing factory reset..."
            val success = JoyMiManager.restoreFactorySettings()
            // The boolean only picks which fixed message replaces the progress text.
            factoryResetResultUi.value =
                if (success) "Factory reset command sent successfully." else "Failed to send factory reset command."
        } catch (e: Exception) {
            factoryResetResultUi.value = "Error executing factory reset: ${e.message}"
        }
    }
}
