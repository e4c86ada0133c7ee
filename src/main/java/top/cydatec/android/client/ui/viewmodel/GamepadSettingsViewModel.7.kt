package top.cydatec.android.client.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorravo.sdk.interf.OnButtonStatusListener
import com.dorravo.sdk.interf.OnReadDataListener
import com.dorravo.sdk.interf.OnWriteDataListener
import com.dorravo.sdk.util.common.BleUtils
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import top.cydatec.android.client.data.BleManager
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.model.MacroData
import top.cydatec.android.client.data.model.MacroProfile

class GamepadSettingsViewModel : ViewModel(), OnReadDataListener, OnWriteDataListener, OnButtonStatusListener {
    private val _otherUIState = MutableStateFlow(OtherSettingState())
    private val _macroUIState = MutableStateFlow(MacroSettingState())

    private var readMacroSupportKeyListContinuation: CancellableContinuation<List<GamepadKey>>? = null

    private var readMacroDataContinuation: CancellableContinuation<MacroData>? = null

    fun updateAutoShutdownTimeValue(value: Int) {
        viewModelScope.launch {
            _otherUIState.value = _otherUIState.value.copy(
                // 滑条值 31 写入 357913，其余值原样写入。
                motorData = _otherUIState.value.motorData?.copy(
                    autoShutdownTime = if (value == 31) 357913 else value
                )
            )
        }
    }

    fun updateMacroSelectIndex(value: Int) {
        viewModelScope.launch {
            _macroUIState.update { state -> state.copy(macroSelectIndex = value) }

            // 切换宏后先读取设备支持按键，再读取当前宏数据。
            val supportKeyList = readMacroSupportKeyList()

            val macroKeyIndexList = _macroUIState.value.macroKeyIndexes
            // If no key entry exists at this index, the launch ends here: the select index is
            // already updated, but the key list just read is never stored.
            val macroKeyInfo = macroKeyIndexList.getOrNull(value) ?: return@launch
            // The second element of the pair is the device macro index passed to readMacroData.
            val mappedMacroKeyByte = macroKeyInfo.second.toInt()

            val macroData = readMacroData(mappedMacroKeyByte)

            // The backup starts as a separate copy equal to the freshly read macro data.
            _macroUIState.update { oldState ->
                oldState.copy(
                    supportKeyList = supportKeyList,
                    recordingKeyList = convertMacroDataToRecordList(macroData, supportKeyList),
                    macroData = macroData.copy(),
                    macroDataBackup = macroData.copy()
                )
            }
            // The profile is read only after the new macro data is in state.
            readCurrentMacroProfile()
        }
    }

    private fun readMacroStepList() {
        viewModelScope.launch {
            val deviceFeatures = BleManager.deviceFeatures ?: return@launch
            // The step list is read only when device features are known and the step-extension
            // flag is exactly 1.
            if (deviceFeatures.isSupportStepExtension() != 1) return@launch

            val stepList = BleManager.readMacroSupportStepList()
            _macroUIState.update { it.copy(stepList = stepList) }
        }
    }

    private suspend fun readMacroSupportKeyList(): List<GamepadKey> {
        // The continuation is stored before the read request is sent, so an immediate reply can
        // still resume it. A second call before the reply replaces the stored continuation.
        return suspendCancellableCoroutine { continuation ->
            readMacroSupportKeyListContinuation = continuation
            BleUtils.getInstance().readDeviceSupportMacroList()
        }
    }

    private suspend fun readMacroData(macroIndex: Int): MacroData {
        return suspendCancellableCoroutine { continuation ->
            readMacroDataContinuation = continuation
            BleUtils.getInstance().readDeviceMacroData(macroIndex)
        }
    }

    fun updateCurrentMacroSelectProfile(marcoProfile: MacroProfile) {
        viewModelScope.launch {
            val macroData = _macroUIState.value.macroData ?: return@launch

            // 预设只替换宏步骤和步骤数。
            val replacedMacroData = macroData.copy(
                macroSteps = marcoProfile.macroSteps,
                stepCount = marcoProfile.macroSteps.size
            )

            val recordList = convertMacroDataToRecordList(
                macroData = replacedMacroData,
                supportKeyList = _macroUIState.value.supportKeyList,
            )
            _macroUIState.value = _macroUIState.value.copy(
                recordingKeyList = recordList,
                macroData = replacedMacroData,
                macroProfile = marcoProfile
            )
        }
    }

    fun adjustMacroStepDuration(value: Long, stepIndex: Int) {
        viewModelScope.launch {
            val currentDuration = _macroUIState.value.recordingKeyList.getOrNull(stepIndex)?.duration
            // An out-of-range stepIndex passes null as the new duration.
            updateMacroStepDuration(stepIndex, currentDuration?.plus(value))
        }
    }

    fun setMacroStepDuration(duration: Long, stepIndex: Int) {
        viewModelScope.launch {
            updateMacroStepDuration(stepIndex, duration)
        }
    }

    fun setMacroIntervalDuration(duration: Long, afterStepIndex: Int?) {
        viewModelScope.launch {
            val state = _macroUIState.value
            val recordingList = state.recordingKeyList.toMutableList()
            // A null afterStepIndex targets 0. For example, afterStepIndex 2 targets 3, clamped to
            // the list size.
            val targetIndex = ((afterStepIndex ?: -1) + 1).coerceIn(0, recordingList.size)
            val emptyStepIndexes = mutableListOf<Int>()
            var cursor = targetIndex
            // This collects the run of consecutive empty steps starting at the target.
            while (cursor < recordingList.size && recordingList[cursor].displayKeyStateList.isEmpty()) {
                emptyStepIndexes += cursor
                cursor++
            }

            val requestedDuration = duration.coerceIn(0, 60_000)
            // A duration of zero or less deletes the whole empty run.
            if (requestedDuration <= 0) {
                // Removal goes in reverse so that earlier indexes stay valid.
                emptyStepIndexes.asReversed().forEach { recordingList.removeAt(it) }
            } else {
                val primaryEmptyIndex = emptyStepIndexes.firstOrNull()
                if (primaryEmptyIndex == null) {
                    // If appending is refused, nothing is committed.
                    if (!canAppendMacroStep(recordingList.size, state)) return@launch

                    // 没有空步骤时插入新的空步骤。
                    recordingList.add(
                        targetIndex,
                        MacroStepInfo(displayKeyStateList = emptyList(), delay = 0, duration = requestedDuration)
                    )
                } else {
                    recordingList[primaryEmptyIndex] = recordingList[primaryEmptyIndex].copy(
                        delay = 0,
                        duration = requestedDuration
                    )
                    // The first empty step is kept. With a run of 3, 4 and 5, steps 5 then 4 are
                    // removed.
                    emptyStepIndexes.drop(1).asReversed().forEach { recordingList.removeAt(it) }
                }
            }

            // This commits even when the list is unchanged.
            commitMacroRecordingList(recordingList)
        }
    }

}
