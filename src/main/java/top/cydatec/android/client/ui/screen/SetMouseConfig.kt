/*
 * Sends three fixed mouse configuration entries to the device and reports progress, success,
 * failure or the exception message through a Compose text state.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.runtime.MutableState
import top.cydatec.android.client.data.JoyMiManager
import top.cydatec.android.client.data.JoyMiMouseConfig

/**
 * 设置鼠标配置
 */
suspend fun setMouseConfig(mouseConfigResultUi: MutableState<String>) {
    try {
        mouseConfigResultUi.value = "Setting mouse config..."
        // 使用 JoyMiMouseConfig 构造函数
        val configs = listOf(
            JoyMiMouseConfig(key = 0x00, but = 0x01, w = 0x00, x = 0x00, y = 0x00),
            JoyMiMouseConfig(key = 0x12, but = 0x00, w = 0x02, x = 0x00, y = 0x00),
            JoyMiMouseConfig(key = 0x13, but = 0x00, w = -0x02, x = 0x00, y = 0x00)
        )
        val success = JoyMiManager.setMouseConfig(configs)
        // The boolean only picks the message; the written entries are not read back, so the text
        // asks the user to fetch again to check them.
        mouseConfigResultUi.value = if (success) "Mouse config set successfully. Get again to verify." else "Failed to set mouse config."
    } catch (e: Exception) {
        mouseConfigResultUi.value = "Error setting mouse config: ${e.message}"
    }
}
