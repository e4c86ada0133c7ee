package top.cydatec.android.client.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import top.cydatec.android.client.data.JoyMiV2Adapter
import top.cydatec.android.client.data.JoyMiV2MacroInfo
import top.cydatec.android.client.data.JoyMiV2RemapModeConfig
import top.cydatec.android.client.data.JoyMiV2Repository

class JoyMiV2GamepadSettingsViewModel(application: Application) : AndroidViewModel(application) {

    private lateinit var macroInfo: JoyMiV2MacroInfo
    private lateinit var _macroUIState: MutableStateFlow<MacroSettingState>

    /**
     * パッドのパラメータを全てデバイスに適用する。
     * ローカルモード時のみ動作する。
     */
    fun applyAllToDevice(onComplete: () -> Unit) {
        viewModelScope.launch {
            // Outside local mode onComplete is never called.
            if (!isLocalMode()) return@launch
            val profileConfig = buildProfileConfig()
            // Each later step runs only while all earlier ones succeeded; the first failure skips
            // the rest except macros.
            var result = setRemapModeConfigs(JoyMiV2Adapter.profileRemapModeConfigs(profileConfig))
            result = if (result) JoyMiV2Repository.setJoystickConfigs(profileConfig.joystickConfigs) else result
            result = if (result) JoyMiV2Repository.setJoystickCurveConfigs(profileConfig.joystickCurveConfigs) else result
            // An empty touch list is not sent and leaves the result unchanged.
            result = if (result && profileConfig.touchConfigs.isNotEmpty()) JoyMiV2Repository.setTouchConfigs(profileConfig.touchConfigs) else result
            result = if (result) {
                // A missing vibration config counts as success.
                profileConfig.vibrationConfig?.let { JoyMiV2Repository.setVibrationConfig(it) } ?: true
            } else {
                result
            }
            result = if (result) {
                profileConfig.sleepConfig?.let { JoyMiV2Repository.setSleepConfig(it) } ?: true
            } else {
                result
            }
            // The macro call comes before `&& result` so every macro config is still sent after an
            // earlier failure, while any failure still blocks onComplete.
            profileConfig.macroConfigs.forEach { result = JoyMiV2Repository.setMacroConfig(it) && result }
            if (result) onComplete()
        }
    }

    private suspend fun setRemapModeConfigs(modeConfigs: List<JoyMiV2RemapModeConfig>): Boolean {
        // Stops at the first failing mode; later modes are not sent.
        modeConfigs.forEach { modeConfig ->
            if (!JoyMiV2Repository.setRemapConfigs(modeConfig.configs, modeConfig.mode)) {
                return false
            }
        }
        return true
    }

    // ---- マクロ編集 ----

    /**
     * 利用可能な領域があるかチェック
     */
    private fun canAppendMacroStep(recordingList: List<MacroStepInfo>): Boolean {
        val uiState = _macroUIState.value
        // With no key at the selected segment, the limit of key index 0 applies.
        val macroKeyIndex = uiState.macroKeyIndexes.getOrNull(uiState.selectedSegmentIndex)?.second?.toInt() ?: 0
        // Uses the per-key step limit when present, otherwise macroInfo.maxSteps.
        val maximumSteps = uiState.maximumSteps.getOrNull(macroKeyIndex) ?: macroInfo.maxSteps
        // Only steps with at least one non-released key count against the limit, so release-only
        // steps never use capacity.
        val canAppendStep = recordingList.count { stepInfo -> stepInfo.keyStateList.any { it.second.isReleased().not() } } < maximumSteps
        if (!canAppendStep) {
            _macroUIState.update { it.copy(recordAlert = true) }
        }
        return canAppendStep
    }

    private fun commitMacroRecordingList(recordingList: List<MacroStepInfo>) {
        _macroUIState.update { macroUIState ->
            macroUIState.copy(
                recordingKeyList = recordingList,
                recordingKeyLinearList = recordingList.toMacroRecordLinearList(),
                recordAlert = false,
            )
        }
    }

    private fun List<MacroStepInfo>.toMacroRecordLinearList(): List<MacroRecordLinearData> {
        return flatMapIndexed { index, recordConfigData ->
            recordConfigData.displayKeyStateList.map { keyState ->
                val linearData = MacroRecordLinearData(
                    key = keyState.first,
                    state = keyState.second,
                    timestamp = recordConfigData.timestamp,
                    duration = recordConfigData.duration,
                    stepIndex = index,
                )
                linearData
            }
        }
    }

    /**
     * 最後に追加されたステップのdurationを更新
     */
    private fun updateLastKeyDuration() {
        val recordingList = _macroUIState.value.recordingKeyList.toMutableList()
        val recordingLinearList = _macroUIState.value.recordingKeyLinearList.toMutableList()
        val currentTime = System.currentTimeMillis()
        // With no recorded steps nothing is updated.
        recordingList.lastOrNull()?.let { stepInfo ->
            // 最後のステップのdurationを記録
            val timeDiff = currentTime - stepInfo.timestamp
            // Rounds down to a multiple of 5 ms, e.g. 1234 ms becomes 1230 ms.
            val alignedDuration = timeDiff / 5 * 5
            recordingList.lastOrNull()?.let { lastStepInfo ->
                recordingList[recordingList.size - 1] = lastStepInfo.copy(
                    duration = alignedDuration,
                )
            }
            // 最後のステップに対応するLinearDataのdurationを更新
            val updatedLinearList = recordingLinearList.map { linearData ->
                if (linearData.stepIndex == recordingList.size - 1) {
                    linearData.copy(duration = alignedDuration)
                } else {
                    linearData
                }
            }.toMutableList()
            _macroUIState.update { macroUIState ->
                macroUIState.copy(
                    recordingKeyList = recordingList,
                    recordingKeyLinearList = updatedLinearList,
                )
            }
        }
    }
}
