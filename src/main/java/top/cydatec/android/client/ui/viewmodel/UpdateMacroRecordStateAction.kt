/*
 * Switches macro recording on or off: entering test mode and clearing captured keys, or finishing
 * the last key's duration and leaving test mode.
 */
package top.cydatec.android.client.ui.viewmodel

import android.util.Log
import kotlinx.coroutines.flow.update

/**
 * 进入/退出宏录制模式
 */
internal suspend fun GMGamepadSettingsViewModel.updateMacroRecordStateAction(isRecording: Boolean) {
    if (isRecording) {
        // 进入宏录制模式
        val enterSuccess = enterMacroTestMode()
        // A failed entry is only logged; the UI still switches to recording.
        if (!enterSuccess) {
            Log.e("GMGamepadSettingsViewModel", "Failed to enter macro recording mode")
        }

        // 重置录制状态
        resetMacroCaptureState()

        _macroUIState.update {
            it.copy(
                recordingKeyLinearList = emptyList(),
                recordingKeyList = emptyList(),
                isRecording = true,
                isPlaying = false
            )
        }
    } else {
        // 退出宏录制模式
        updateLastKeyDuration()
        exitMacroTestMode()

        // 更新UI状态
        _macroUIState.update {
            // Recorded key lists are left as captured.
            it.copy(isRecording = false)
        }
    }
}
