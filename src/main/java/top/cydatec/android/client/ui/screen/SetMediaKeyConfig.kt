/*
 * Writes a fixed list of three media key entries to the device and reports progress, success,
 * failure or the exception message through a Compose text state.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.runtime.MutableState
import top.cydatec.android.client.data.JoyMiManager
import top.cydatec.android.client.data.JoyMiMediaKeyConfig

/**
 * 设置媒体键配置
 */
suspend fun setMediaKeyConfig(mediaKeyConfigResultUi: MutableState<String>) {
    try {
        mediaKeyConfigResultUi.value = "Setting media key config..."
        // 使用 JoyMiMediaKeyConfig 构造函数
        val configs = listOf(
            JoyMiMediaKeyConfig(key = 0x00, cs = 0xB0), // PLAY
            JoyMiMediaKeyConfig(key = 0x01, cs = 0xB5), // NEXT_TRACK
            JoyMiMediaKeyConfig(key = 0x10, cs = 0xB6)  // PREVIOUS_TRACK
        )
        val success = JoyMiManager.setMediaKeyConfig(configs)
        // A false result and a thrown exception give different messages; the entries are not read
        // back here, so the text asks the user to fetch again.
        mediaKeyConfigResultUi.value = if (success) "Media key config set successfully. Get again to verify." else "Failed to set media key config."
    } catch (e: Exception) {
        mediaKeyConfigResultUi.value = "Error setting media key config: ${e.message}"
    }
}
