package top.cydatec.android.client.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import top.cydatec.android.client.data.CommonBluetoothManager
import top.cydatec.android.client.data.JoyMiV2Adapter
import top.cydatec.android.client.data.JoyMiV2MacroConfig
import top.cydatec.android.client.data.JoyMiV2Repository
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.model.MacroData
import top.cydatec.android.client.data.model.MacroKeyState
import top.cydatec.android.client.data.model.MacroProfile

class JoyMiV2GamepadSettingsViewModel(application: Application) : AndroidViewModel(application) {
    private val _macroUIState = MutableStateFlow(MacroSettingState())

    /**
     * Configs are keyed by macro index and keep their insertion order.
     */
    private val macroConfigs = linkedMapOf<Int, JoyMiV2MacroConfig>()

            fun updateMacroData() {
                // 将当前编辑器步骤持久化回当前宏索引对应的宏配置
                val state = _macroUIState.value
                // The selected segment maps to a macro index through macroKeyIndexes. If that
                // segment has no entry, nothing is saved.
                val macroIndex = state.macroKeyIndexes.getOrNull(state.selectedSegmentIndex)?.second ?: return
                val macroData = convertRecordListToMacroData(
                    recordList = state.recordingKeyList,
                    supportKeyList = state.supportKeyList,
                    macroIndex = macroIndex
                )
                macroConfigs[macroIndex] = JoyMiV2Adapter.fromMacroData(
                    macroData = macroData,
                    supportKeyList = state.supportKeyList
                )
                // recordingList is rebuilt from the converted macroData, so the display shows what
                // was stored rather than the raw editor list.
                _macroUIState.update {
                    it.copy(
                        macroEnabled = true,
                        macroData = macroData,
                        recordingList = convertMacroDataToRecordList(
                            macroData = macroData,
                            supportKeyList = it.supportKeyList
                        )
                    )
                }
            }

            fun updateCurrentMacroSelectProfile(macroProfile: MacroProfile) {
                // 将当前选中的宏切换为预设步骤
                val state = _macroUIState.value
                val macroIndex = state.macroKeyIndexes.getOrNull(state.selectedSegmentIndex)?.second ?: return
                val macroSteps = JoyMiV2Adapter.fromMacroProfileSteps(
                    macroProfileSteps = macroProfile.macroSteps,
                    supportKeyList = state.supportKeyList
                )
                // The current cycle time and burst mode carry over to the preset, defaulting to 0
                // when no macro is loaded.
                val cycleTime = state.macroData?.cycleTime ?: 0
                val burstMode = state.macroData?.burstMode ?: 0
                // A step counts as pressed when any of its state values is above 0. This feeds the
                // trigger type.
                val hasPressedState = macroSteps.any { step -> step.stepStateList.any { it > 0 } }
                val macroStepSize = macroSteps.size
                val triggerType = JoyMiV2Adapter.resolveMacroTriggerType(burstMode, cycleTime, hasPressedState)
                val macroData = MacroData(
                    macroSteps,
                    macroIndex,
                    cycleTime,
                    triggerType,
                    macroStepSize
                )
                val recordingKeyList = convertMacroDataToRecordingList(
                    macroData = macroData,
                    supportKeyList = state.supportKeyList
                )
                // The same linear list backs both recordingList and recordingLinearList.
                val recordingList = recordingKeyList.toMacroRecordLinearList()
                _macroUIState.update {
                    it.copy(
                        macroEnabled = true,
                        recordingList = recordingList,
                        recordingKeyList = recordingKeyList,
                        recordingLinearList = recordingList,
                        isSelectExistingProfile = false,
                        selectedProfile = macroProfile,
                        macroData = macroData
                    )
                }
            }

            fun cancelMacroRecording() {
                // 功能：取消当前录制的宏，退出录制状态。
                viewModelScope.launch {
                    _macroUIState.update {
                        it.copy(
                            isRecording = false,
                            recordingKeyList = emptyList(),
                            recordingLinearList = emptyList(),
                        )
                    }

                    // 已连接时关闭按键测试模式
                    if (CommonBluetoothManager.isConnected()) {
                        JoyMiV2Repository.setKeyTestEnabled(false)
                    }
                }
            }

            fun setMacroStepDuration(duration: Long, stepIndex: Int) {
                val recordingList = _macroUIState.value.recordingKeyList.toMutableList()
                // An out-of-range step index leaves the draft unchanged.
                val currentStep = recordingList.getOrNull(stepIndex) ?: return
                recordingList[stepIndex] = currentStep.copy(
                    timeInterval = duration.coerceIn(0L, 60_000L),
                )
                commitMacroRecordingList(recordingList)
            }

            fun setMacroIntervalDuration(duration: Long, afterStepIndex: Int?) {
                val recordingList = _macroUIState.value.recordingKeyList.toMutableList()
                val intervalMs = duration.coerceIn(0L, 60_000L)
                // A null index changes nothing. -1 means before the first step. Any other index
                // must point at an existing step, so a value past the end is ignored.
                when (val afterStepIndex = afterStepIndex) {
                    null -> return
                    -1 -> {
                        val firstStep = recordingList.firstOrNull()
                        // If the neighbouring row is already an interval, its duration is
                        // overwritten, so two intervals never stack. An empty list falls through
                        // and inserts at 0.
                        if (firstStep?.displayKeyStateList?.isEmpty() == true) {
                            recordingList[0] = firstStep.copy(
                                timeInterval = intervalMs,
                            )
                        } else {
                            recordingList.add(
                                index = 0,
                                element = MacroStepInfo(
                                    keyStateInfo = emptyList(),
                                    startTime = System.currentTimeMillis(),
                                    timeInterval = intervalMs,
                                    displayKeyStateList = emptyList(),
                                )
                            )
                        }
                    }
                    else -> {
                        if (afterStepIndex < 0 || afterStepIndex >= recordingList.size) return
                        // When afterStepIndex is the last step, getOrNull gives null, so the
                        // interval is appended at the end.
                        val nextStep = recordingList.getOrNull(afterStepIndex + 1)
                        if (nextStep?.displayKeyStateList?.isEmpty() == true) {
                            recordingList[afterStepIndex + 1] = nextStep.copy(
                                timeInterval = intervalMs,
                            )
                        } else {
                            recordingList.add(
                                index = afterStepIndex + 1,
                                element = MacroStepInfo(
                                    keyStateInfo = emptyList(),
                                    startTime = System.currentTimeMillis(),
                                    timeInterval = intervalMs,
                                    displayKeyStateList = emptyList(),
                                )
                            )
                        }
                    }
                }
                commitMacroRecordingList(recordingList)
            }

            fun insertManualMacroStep(
                keyStateList: List<Pair<GamepadKey, MacroKeyState>>,
                afterStepIndex: Int?
            ) {
                val state = _macroUIState.value
                // Only supported keys that are not released are kept, and only the first state for
                // each key survives.
                val sanitizedKeyStateList = keyStateList
                    .filter { (key, keyState) ->
                        key in state.supportKeyList && !keyState.isReleased()
                    }
                    .distinctBy { it.first }
                val recordingList = state.recordingKeyList.toMutableList()
                // The capacity check only applies to steps that press keys. An empty step is an
                // interval row and is still inserted.
                if (sanitizedKeyStateList.isNotEmpty() && !canAppendMacroStep(recordingList)) {
                    return
                }
                // A null index inserts at the front. Any index past the end is clamped so the step
                // is appended.
                val insertIndex = (afterStepIndex ?: -1) + 1
                val targetListSize = recordingList.size
                val fixedIntervalMs = 200L
                recordingList.add(
                    index = insertIndex.coerceIn(0, targetListSize),
                    element = MacroStepInfo(
                        keyStateInfo = sanitizedKeyStateList,
                        startTime = 0L,
                        timeInterval = if (sanitizedKeyStateList.isEmpty()) 0L else fixedIntervalMs,
                    )
                )
                commitMacroRecordingList(recordingList)
            }

            /**
             * Removing a step can leave two interval rows (empty displayKeyStateList) side by
             * side, or one at the end. Example: [A, I1, B, I2], deleting B at 2, gives [A, I1,
             * I2]. I2 follows interval I1, so it is dropped, and the trailing loop then drops I1,
             * leaving [A].
             */
            fun deleteMacroStep(stepIndex: Int) {
                val recordingList = _macroUIState.value.recordingKeyList.toMutableList()
                if (stepIndex !in recordingList.indices) return
                recordingList.removeAt(stepIndex)
                if (stepIndex in recordingList.indices) {
                    val nextStep = recordingList[stepIndex]
                    val previousStepIsInterval = recordingList.getOrNull(stepIndex - 1)?.displayKeyStateList?.isEmpty() == true
                    val lastRow = stepIndex == recordingList.lastIndex
                    if (nextStep.displayKeyStateList.isEmpty() && (previousStepIsInterval || lastRow)) {
                        recordingList.removeAt(stepIndex)
                    }
                }
                // A macro never ends on a wait, so every trailing interval row is trimmed, not
                // just one.
                while (recordingList.lastOrNull()?.displayKeyStateList?.isEmpty() == true) {
                    recordingList.removeAt(recordingList.lastIndex)
                }
                commitMacroRecordingList(recordingList)
            }

            fun clearMacroRecordingDraft() {
                commitMacroRecordingList(emptyList())
            }
}
