package top.cydatec.android.client.ui.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dorravo.sdk.interf.OnButtonStatusListener
import com.dorravo.sdk.interf.OnReadDataListener
import com.dorravo.sdk.interf.OnWriteDataListener
import com.dorravo.sdk.util.common.BleUtils

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import top.cydatec.android.client.data.dao.MacroProfileDao
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.model.GamepadKeyState
import top.cydatec.android.client.data.model.JoystickState
import top.cydatec.android.client.data.model.MacroData
import top.cydatec.android.client.data.model.MacroKeyState

class GamepadSettingsViewModel(
    private val macroProfileDao: MacroProfileDao
) : ViewModel(), OnReadDataListener, OnWriteDataListener, OnButtonStatusListener {

    private val _macroUIState = MutableStateFlow<MacroSettingState>(MacroSettingState())

    fun readCurrentMacroProfile() {
        viewModelScope.launch {
            val profiles = macroProfileDao.getAll()
            val currentProfile = profiles.filter { it.macroSteps == _macroUIState.value.macroData?.macroData }
            _macroUIState.value = _macroUIState.value.copy(selectedProfile = currentProfile.firstOrNull())
            Log.i("GamepadSettingsViewModel", "readCurrentMacroProfile currentProfile: $profiles")
        }

    }

    fun applyMacroSettings(){
        viewModelScope.launch {
            _macroUIState.update {
                it.copy(
                    isCurrentMacroSelectedStepExceedShowInfo = false
                )
            }
            // The step limit is looked up by the selected segment's key index, using index 0 when
            // that segment has no entry, and falls back to 42 when maximumSteps has no value at
            // that index.
            val maxSteps = _macroUIState.value.maximumSteps.getOrNull(_macroUIState.value.macroKeyIndexes.getOrNull(_macroUIState.value.selectedSegmentIndex)?.second ?: 0)?:42
            // A missing stepNumber counts as 0. When over the limit, only the callback runs;
            // nothing is saved or written to the device.
            if ((_macroUIState.value.macroData?.stepNumber?:0) > maxSteps) {
                _macroUIState.value.onMacroStepTooLong?.invoke()
                return@launch
            }
            // The stored profile is updated before the device write; a null macroData is stored as
            // an empty list.
            _macroUIState.value.selectedProfile?.let {
                macroProfileDao.update(it.copy(macroSteps = _macroUIState.value.macroData?.macroData ?: listOf()))
            }
            _macroUIState.value.macroData?.let {
                BleUtils.getInstance()
                    .writeDeviceMacroData(
                        Json.encodeToString(MacroData.serializer(), it)
                    )
            }
            _macroUIState.update {
                it.copy(
                    macroData = it.macroData?.copy()
                )
            }
            updateMacroSelectIndex(_macroUIState.value.selectedSegmentIndex)
        }
    }

    fun resetMacroSettings(){
        // Without a key index for the selected segment the reset does nothing.
        val macroKeyIndex = if (_macroUIState.value.macroKeyIndexes.getOrNull(_macroUIState.value.selectedSegmentIndex)?.second == null) {
            return
        }else{
            _macroUIState.value.macroKeyIndexes.getOrNull(_macroUIState.value.selectedSegmentIndex)?.second!!
        }
        val resetData =  MacroData(macroKeyIndex= macroKeyIndex, stepIndex = 0, stepTotalTime = 0, stepNumber = 0)
        _macroUIState.value = _macroUIState.value.copy(
            macroData = resetData,
            currentMacroData = resetData,
            macroSteps = listOf(),
            recordingKeyList = listOf(),
            displayMacroSteps = listOf(),
        )
        // A step count of 0 always passes the limit check, so the cleared macro is saved and sent.
        applyMacroSettings()
    }

    private fun updateMacroStepDuration(stepId: Int, newDuration: Long?) {
        val recordingList = _macroUIState.value.recordingKeyList.toMutableList()
        // An out-of-range stepId is ignored.
        val targetIndex = recordingList.getOrNull(stepId) ?: return
        // A step with no displayed keys may last 0 ms; others are clamped to 20..60000 ms, e.g. 5
        // becomes 20 and 70000 becomes 60000.
        val minimumDuration = if (targetIndex.displayKeyStateList.isEmpty()) 0 else 20
        val maximumDuration = 60000L

        // A null newDuration keeps the old duration but still clamps it.
        recordingList[stepId] = targetIndex.copy(
            timestamp = 0L,
            duration = (newDuration ?: targetIndex.duration).coerceIn(minimumDuration.toLong(), maximumDuration)
        )
        commitMacroRecordingList(recordingList)
    }



    private fun canAppendMacroStep(currentStepCount: Int, state: MacroSettingState): Boolean {
        val maxSteps = state.maximumSteps.getOrNull(state.macroKeyIndexes.getOrNull(state.selectedSegmentIndex)?.second ?: 0) ?: 42
        // Strictly less than: with a limit of 42, a count of 41 may append, 42 may not.
        val canAppend = currentStepCount < maxSteps
        if (!canAppend) {
            _macroUIState.update { it.copy(isCurrentMacroSelectedStepExceedShowInfo = true) }
        }
        return canAppend
    }

    private fun commitMacroRecordingList(recordingList: List<MacroStepInfo>) {
        _macroUIState.update {
            it.copy(
                recordingKeyList = recordingList,
                displayMacroSteps = recordingList.toMacroRecordLinearList(),
                isCurrentMacroSelectedStepExceedShowInfo = false
            )
        }
    }

    /**
     * One entry per displayed key, carrying its step's timestamp, duration and index; steps with
     * no displayed keys add nothing.
     */
    private fun List<MacroStepInfo>.toMacroRecordLinearList(): List<MacroRecordLinearData> {
        val displayMacroRecordLinearList = mutableListOf<MacroRecordLinearData>()
        forEachIndexed { stepId, stepInfo ->
            stepInfo.displayKeyStateList.forEach { keyAction ->
                displayMacroRecordLinearList.add(
                    MacroRecordLinearData(
                        keyAction.first,
                        keyAction.second,
                        stepInfo.timestamp,
                        stepInfo.duration,
                        stepId
                    )
                )
            }
        }
        return displayMacroRecordLinearList
    }

    private fun convertMacroDataToRecordingList(
        macroData: MacroData?,
        supportKeyList: List<GamepadKey>
    ): List<MacroStepInfo> {
        val steps = mutableListOf<MacroStepInfo>()
        var lastStepState: List<Pair<GamepadKey, MacroKeyState>> = emptyList()

        // zip stops at the shorter of supportKeyList and stepStateList, so extra state values or
        // keys are dropped.
        macroData?.macroData?.forEach { macroStep ->
            val currentStepState = supportKeyList
                .zip(macroStep.stepStateList)
                .map { (key, stateValue) ->
                    key to if (key == GamepadKey.L3D || key == GamepadKey.R3D) {
                        MacroKeyState.Joystick(JoystickState.fromInt(stateValue))
                    } else {
                        MacroKeyState.Normal(GamepadKeyState.fromInt(stateValue))
                    }
                }

            // Keys that are newly pressed or changed state since the previous step
            val previousPressedKeys = lastStepState.filterNot { it.second.isReleased() }
            // && binds tighter than ||, so a key counts if it is pressed and was not pressed
            // before, or is still pressed but in a different state.
            val displayKeyStateList = currentStepState.filter { (key, state) ->
                !state.isReleased() && previousPressedKeys.none { it.first == key } ||
                    (!state.isReleased() && previousPressedKeys.any { it.first == key && it.second != state })
            }
            val hasReleaseEvent = currentStepState.any { (key, state) ->
                state.isReleased() && previousPressedKeys.any { it.first == key }
            }

            val currentPressedKeys = currentStepState
                .filterNot { (_, state) -> state.isReleased() }
            // A step shows every held key, but only when something changed (new press, state
            // change or release) and at least one key is still held. Example: A held unchanged
            // from the previous step gives an empty display list.
            val normalizedDisplayKeyStateList =
                if (currentPressedKeys.isNotEmpty() && (displayKeyStateList.isNotEmpty() || hasReleaseEvent)) {
                    currentPressedKeys
                } else {
                    emptyList()
                }

            steps += MacroStepInfo(
                currentPressedKeys,
                0L,
                duration = macroStep.stepTime.toLong(),
                displayKeyStateList = normalizedDisplayKeyStateList
            )
            lastStepState = currentStepState.map { (key, state) -> key to state }
        }

        return steps
    }


}
