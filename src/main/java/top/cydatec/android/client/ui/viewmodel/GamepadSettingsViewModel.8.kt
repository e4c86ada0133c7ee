package top.cydatec.android.client.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorravo.sdk.interf.OnButtonStatusListener
import com.dorravo.sdk.interf.OnReadDataListener
import com.dorravo.sdk.interf.OnWriteDataListener
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.model.MacroKeyState

class GamepadSettingsViewModel :
    ViewModel(),
    OnReadDataListener,
    OnWriteDataListener,
    OnButtonStatusListener {
    internal val _macroUIState = MutableStateFlow(MacroSettingState())
    fun insertManualMacroStep(
        keyStateList: List<Pair<GamepadKey, MacroKeyState>>,
        afterStepIndex: Int?

    ) {
        viewModelScope.launch {

            val currentState = _macroUIState.value
            // 处理录制数据

            val filteredKeyList = keyStateList.filter { (key, keyState) ->
                key in currentState.supportKeyList &&
                        !keyState.isReleased()
            }.distinctBy { it.first }

            val recordingList = currentState.recordingKeyList.toMutableList()

            // When canAppendMacroStep rejects the current size, the list is left unchanged.
            if (!canAppendMacroStep(recordingList.size, currentState)) {
                return@launch
            }

            // A null afterStepIndex inserts at the front, and otherwise the step goes right after
            // the given one. For example, 2 gives index 3. The clamp puts too-large indexes at the
            // end and negative ones at the front.
            val insertIndex = ((afterStepIndex ?: -1) + 1).coerceIn(0, recordingList.size)
            // An empty step gets no interval, while a step with keys gets 200.
            val recordInterval = if (filteredKeyList.isEmpty()) 0L else 200L
            recordingList.add(
                insertIndex,
                MacroStepInfo(
                    filteredKeyList,
                    0L,
                    recordInterval
                )
            )

            commitMacroRecordingList(recordingList)
        }
    }

    fun deleteMacroStep(stepIndex: Int) {
        viewModelScope.launch {
            val recordingList = _macroUIState.value.recordingKeyList.toMutableList()
            val targetStep = recordingList.getOrNull(stepIndex) ?: return@launch
            recordingList.removeAt(stepIndex)

            // A deleted key step also takes the empty steps directly after it
            if (!targetStep.displayKeyStateList.isNullOrEmpty()) {
                // Each removal shifts the next step into stepIndex, so the same index is checked
                // again until a key step or the end of the list.
                while (true) {
                    val nextStep = recordingList.getOrNull(stepIndex) ?: break
                    if (nextStep.displayKeyStateList.isNullOrEmpty()) {
                        recordingList.removeAt(stepIndex)
                    } else {
                        break
                    }
                }
            }

            commitMacroRecordingList(recordingList)
        }
    }

    fun clearMacroRecordingDraft() {
        viewModelScope.launch {
            commitMacroRecordingList(emptyList())
        }
    }

    fun updateMacroRecordState(isRecording: Boolean) {
        viewModelScope.launch {
            _macroUIState.value = _macroUIState.value.copy(isRecording = isRecording)
            // Starting a recording clears the draft, and stopping it finishes the last key's
            // duration.
            if (isRecording) {
                _macroUIState.value = _macroUIState.value.copy(
                    recordingKeyList = emptyList(),
                    recordKeyLinearList = emptyList()
                )
            } else {
                updateLastKeyDuration()
            }
        }
    }

    fun prepareRecordData() {
        viewModelScope.launch {
            _macroUIState.value = _macroUIState.value.copy(
                recordingKeyList = convertMacroDataToRecordingList(
                    _macroUIState.value.macroData,
                    _macroUIState.value.supportKeyList
                ),
                recordKeyLinearList = _macroUIState.value.recordKeyLinearList
            )
        }
    }

    fun cancelMacroRecording() {
        viewModelScope.launch {
            _macroUIState.value = _macroUIState.value.copy(
                isRecording = false,
                recordingKeyList = emptyList(),
                recordKeyLinearList = emptyList()
            )
        }
    }

    fun updateMacroData() {
        viewModelScope.launch {
            // With no macro index for the selected segment, nothing is converted or stored.
            val macroIndex = _macroUIState.value.macroKeyIndexes
                .getOrNull(_macroUIState.value.selectedSegmentIndex)
                ?.second ?: return@launch
            val finalMacroData = convertRecordListToMacroData(
                _macroUIState.value.recordingKeyList,
                _macroUIState.value.supportKeyList,
                macroIndex
            )
            // The linear list is rebuilt from the converted data so both fields describe the same
            // macro.
            val finalMacroRecordLinearList = convertMacroDataToRecordList(
                finalMacroData,
                _macroUIState.value.supportKeyList
            )
            _macroUIState.value = _macroUIState.value.copy(
                macroRecordLinearList = finalMacroRecordLinearList,
                macroData = finalMacroData
            )
        }
    }

    fun updateMacroLoopState(value: Boolean, loopInterval: Int) {
        viewModelScope.launch {
            _macroUIState.value = _macroUIState.value.copy(
                macroData = _macroUIState.value.macroData?.copy(
                    loopInterval = if (!value) 0 else loopInterval.takeIf { it > 0 }
                        ?: 5
                )
            )
        }
    }
}
