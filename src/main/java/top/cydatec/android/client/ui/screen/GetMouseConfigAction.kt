/*
 * Fetches mouse configs from JoyMiManager and shows them in a Compose state string, falling back
 * to an empty-result notice or the exception message, each write replacing the previous text.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.runtime.MutableState
import top.cydatec.android.client.data.JoyMiManager

class GetMouseConfigAction(private val mouseConfigResultUi: MutableState<String>) {
    suspend fun execute() {
        try {
            mouseConfigResultUi.value = "Fetching mouse config..."
            val configs = JoyMiManager.getMouseConfig()
            // Each entry contributes five labelled fields, and entries are joined with ", " on a
            // single line.
            mouseConfigResultUi.value =
                "Mouse Configs: ${configs.joinToString { "Key: ${it.key}, But: ${it.but}, W: ${it.w}, X: ${it.x}, Y: ${it.y}" }}"
            // joinToString on an empty list gives "", so without this check the text would end at
            // "Mouse Configs: ".
            if (configs.isEmpty()) {
                mouseConfigResultUi.value = "Mouse Config: Empty or failed to parse."
            }
        } catch (e: Exception) {
            mouseConfigResultUi.value = "Error getting mouse config: ${e.message}"
        }
    }
}
