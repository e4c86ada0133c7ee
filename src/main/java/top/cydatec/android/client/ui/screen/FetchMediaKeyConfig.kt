/*
 * Loads the media key configuration and reports progress, the entries, or the error message as
 * text through a Compose state the caller shows.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.runtime.MutableState
import top.cydatec.android.client.data.JoyMiManager

/**
 * 获取媒体键配置
 */
suspend fun fetchMediaKeyConfig(mediaKeyConfigResultUi: MutableState<String>) {
    try {
        mediaKeyConfigResultUi.value = "Fetching media key config..."
        val mediaKeyConfigs = JoyMiManager.getMediaKeyConfig()
        mediaKeyConfigResultUi.value = "Media Key Configs: ${mediaKeyConfigs.joinToString { "Key: ${it.key}, CS: ${it.cs}" }}"
        // The list text is written first, then replaced here, so an empty result ends as this
        // message.
        if (mediaKeyConfigs.isEmpty()) { // 空列表代表没有获取到或解析失败
            mediaKeyConfigResultUi.value = "Media Key Config: Empty or failed to parse."
        }
    } catch (e: Exception) {
        mediaKeyConfigResultUi.value = "Error getting media key config: ${e.message}"
    }
}
