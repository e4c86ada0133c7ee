/*
 * Fetches keyboard configs from JoyMiManager and renders them into a Compose state string,
 * replacing the progress text with the joined entries, an empty-result notice or the caught
 * exception's message.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.runtime.MutableState
import top.cydatec.android.client.data.JoyMiManager

class GetKeyboardConfigAction(private val keyboardConfigResultUi: MutableState<String>) {
    suspend fun execute() {
        try {
            keyboardConfigResultUi.value = "Fetching keyboard config..."
            val configs = JoyMiManager.getKeyboardConfig()
            // joinToString separates entries with ", ", so two configs read "Key: a, FN: b, KB: c,
            // Key: d, FN: e, KB: f".
            keyboardConfigResultUi.value =
                "Keyboard Configs: ${configs.joinToString { "Key: ${it.key}, FN: ${it.fn}, KB: ${it.kb}" }}"
            // An empty list first produces the bare prefix "Keyboard Configs: " above, which this
            // check then overwrites.
            if (configs.isEmpty()) {
                keyboardConfigResultUi.value = "Keyboard Config: Empty or failed to parse."
            }
        } catch (e: Exception) {
            keyboardConfigResultUi.value = "Error getting keyboard config: ${e.message}"
        }
    }
}
