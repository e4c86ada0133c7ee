/*
 * Loads the touch mapping through JoyMiManager and reports progress, the entries formatted by
 * formatTouchConfig, or the error text through the given state.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.runtime.MutableState
import top.cydatec.android.client.data.JoyMiManager

internal suspend fun fetchTouchConfig(touchConfigResultUi: MutableState<String>) {
    try {
        touchConfigResultUi.value = "Fetching touch config..."
        val configs = JoyMiManager.getTouchConfig()
        touchConfigResultUi.value = "Touch Configs: ${configs.joinToString { formatTouchConfig(it) }}"
        // An empty list overwrites the bare prefix written just above.
        if (configs.isEmpty()) {
            touchConfigResultUi.value = "Touch Config: Empty or failed to parse."
        }
    } catch (e: Exception) {
        touchConfigResultUi.value = "Error getting touch config: ${e.message}"
    }
}
