/*
 * Sends three fixed touch entries through JoyMiManager and reports in the touch result state
 * whether the write succeeded, turning any exception into its message.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.runtime.MutableState
import top.cydatec.android.client.data.JoyMiManager
import top.cydatec.android.client.data.JoyMiTouchConfig

internal suspend fun setTouchConfig(touchConfigResultUi: MutableState<String>) {
    try {
        touchConfigResultUi.value = "Setting touch config..."
        // The sample entries mix nulls in the middle arguments, and the last one passes a negative
        // value.
        val testConfigs = listOf(
            JoyMiTouchConfig(0, 1, null, null, null, null, 100, 200),
            JoyMiTouchConfig(1, 2, 5, 10, null, null, 300, 400),
            JoyMiTouchConfig(16, 3, 20, null, 10, -5, 500, 600)
        )
        val success = JoyMiManager.setTouchConfig(testConfigs)
        touchConfigResultUi.value = if (success) "Touch config set successfully. Get again to verify." else "Failed to set touch config."
    } catch (e: Exception) {
        touchConfigResultUi.value = "Error setting touch config: ${e.message}"
    }
}
