package top.cydatec.android.client.ui.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import com.dorravo.sdk.interf.OnButtonStatusListener
import com.dorravo.sdk.interf.OnReadDataListener
import com.dorravo.sdk.interf.OnWriteDataListener
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.model.GamepadKeyInfo
import top.cydatec.android.client.data.model.GamepadKeyState
import top.cydatec.android.client.data.model.JoystickState
import top.cydatec.android.client.data.model.MacroData
import top.cydatec.android.client.data.model.MacroKeyState
import top.cydatec.android.client.data.model.MacroStep
import top.cydatec.android.client.utils.GamepadKeyParser

class GamepadSettingsViewModel : ViewModel(), OnReadDataListener,
    OnWriteDataListener, OnButtonStatusListener {

    private val _macroUIState = MutableStateFlow(MacroSettingState())

    /** 解析 macroData 数据
     * 依据 supportKeyList 长度，中, 位置一一对应 index = key
     * */
    private fun convertMacroDataToRecordList(
        macroData: MacroData,
        supportKeyList: List<GamepadKey>
    ): List<MacroRecordLinearData> {

        val result =
            mutableListOf<MacroRecordLinearData>()
        var previousKeys = emptyList<Pair<GamepadKey, MacroKeyState>>()

        macroData.macroData.forEachIndexed { index, step ->
            val keyStateList = supportKeyList.zip(step.stepStateList).map { (key, value) ->
                if (key == GamepadKey.L3D || key == GamepadKey.R3D) {
                    return@map MacroRecordLinearData(
                        key = key,
                        stepIndex = index,
                        state =
                            MacroKeyState.Joystick(JoystickState.fromInt(value)),
                        timestamp = 0L,
                        stepTime = step.stepTime
                    )
                } else {
                    return@map MacroRecordLinearData(
                        key = key,
                        stepIndex = index,
                        state = MacroKeyState.Normal(GamepadKeyState.fromInt(value)),
                        timestamp = 0L,
                        stepTime = step.stepTime
                    )
                }
            }
            // Only keys still held after the previous step count here, so a key that stays
            // released is never emitted again.
            val activeMap = previousKeys.filter { (_, state) -> state.isReleased() == false }

            val newStates = keyStateList.filter { (key, state) ->
                val newlyPressed =
                    !state.isReleased() && activeMap.none { it.first == key }
                val remappedKey =
                    activeMap.any { it.first == key && it.second != state }
                newlyPressed || remappedKey
            }

            result.addAll(newStates)
            // The whole current step becomes the baseline, not just the emitted entries, so a key
            // held with the same state is skipped next time.
            previousKeys = keyStateList.map { it.key to it.state }
        }
        Log.i("MacroSettingState", "convertMacroDataToRecordList: $result")
        return result
    }

    private fun convertRecordListToMacroData(
        recordList: List<MacroStepInfo>,
        supportKeyList: List<GamepadKey>,
        macroIndex: Int,
    ): MacroData {
        // A recording that ends with keys held gets an empty step appended, so the stored macro
        // releases everything at the end.
        val stepsWithTerminalRelease = recordList.withTerminalReleaseStep().toMutableList()

        // 每步时长限制在 60000 毫秒以内，有按键的步骤至少 20 毫秒
        for (index in stepsWithTerminalRelease.indices) {
            val originalDuration = stepsWithTerminalRelease[index].duration
            val minDuration = if (stepsWithTerminalRelease[index].displayKeyStateList.isEmpty()) 0L else 20L
            // For example, 75000 becomes 60000, a 5 ms step with keys becomes 20, and a 5 ms empty
            // step stays 5.
            val newDuration = minOf(60000L, originalDuration).coerceAtLeast(minDuration)
            stepsWithTerminalRelease[index] = MacroStepInfo(
                keyStateList = stepsWithTerminalRelease[index].keyStateList,
                timestamp = 0L,
                duration = newDuration,
                displayKeyStateList = stepsWithTerminalRelease[index].displayKeyStateList,
            )
        }
        val stepList: List<MacroStep> = stepsWithTerminalRelease.map { step ->
            val keyStateArray = IntArray(supportKeyList.size) { 0 }
            step.keyStateList.forEach { (key, state) ->
                val index = supportKeyList.lastIndexOf(key)
                if (index != -1) {
                    keyStateArray[index] = state.rawValue
                }
            }
            return@map MacroStep(
                stepStateList = keyStateArray.toList(),
                stepTime = step.duration,
            )
        }
        return MacroData(
            macroData = stepList,
            macroId = macroIndex,
            subMacroId = 0,
            crc = 0,
            stepCount = stepList.size,
        )
    }

    private fun List<MacroStepInfo>.withTerminalReleaseStep(): List<MacroStepInfo> {
        // The list is returned unchanged when it is empty or its last step already shows no keys.
        if (this.lastOrNull()?.displayKeyStateList?.isEmpty() != false) return this

        return this + MacroStepInfo(
            keyStateList = emptyList(),
            timestamp = 0L,
            duration = 0L,
            displayKeyStateList = emptyList(),
        )
    }

    /**
     * Sets the last step's duration to the time since it began, rounded down to 5 ms (1234 ms
     * becomes 1230), and copies it to that step's linear entries. Does nothing when nothing has
     * been recorded.
     */
    private fun updateLastKeyDuration() {
        val currentState = _macroUIState.value
        val updatedKeyList = currentState.recordingKeyList.toMutableList()
        var updatedKeyLinearList = currentState.recordingKeyLinearList
            .toMutableList()
        val currentTimestamp = System.currentTimeMillis()

        val lastKeyInfo = updatedKeyList.lastOrNull()
        val duration = lastKeyInfo?.timestamp?.let { lastTimestamp ->
            val duration = currentTimestamp - lastTimestamp
            (duration / 5L) * 5L // 向下取整到 5 毫秒的间隔
        } ?: return

        // 更新 recordingKeyList
        val updatedLastKeyInfo = updatedKeyList.lastOrNull()?.copy(
            duration = duration
        )
        updatedKeyList[updatedKeyList.size - 1] = updatedLastKeyInfo ?: return

        // 更新 recordingKeyLinearList
        updatedKeyLinearList = updatedKeyLinearList.map { linearData ->
            if (linearData.stepIndex == updatedKeyList.size - 1) {
                linearData.copy(
                    stepTime = duration
                )
            } else {
                linearData
            }
        }.toMutableList()

        // 只更新 UI 状态
        _macroUIState.update { it.copy(
            recordingKeyList = updatedKeyList,
            recordingKeyLinearList = updatedKeyLinearList
        ) }
    }

    
    /**
     * Turns one raw key event into a new recording step and closes the previous step by setting
     * its duration.
     */
    private fun parseKeyListIntoRecordList(keyList: List<GamepadKeyInfo>) {
        val currentState = _macroUIState.value
        val updatedRecordingKeyList = currentState.recordingKeyList.toMutableList()
        var updatedRecordingKeyLinearList =
            currentState.recordingKeyLinearList.toMutableList()
        // Trigger and joystick states are compared with the previous step, so repeated reports of
        // the same value, or a release with no earlier press, add no step.
        val lastKeyList = updatedRecordingKeyList.lastOrNull()?.keyStateList ?: emptyList()
        val lastLeftTriggerState = lastKeyList.lastOrNull { it.first == GamepadKey.L2 }?.second
        val lastRightTriggerState = lastKeyList.lastOrNull { it.first == GamepadKey.R2 }?.second
        val lastLeftJoystickState = lastKeyList.lastOrNull { it.first == GamepadKey.L3D }?.second
        val lastRightJoystickState = lastKeyList.lastOrNull { it.first == GamepadKey.R3D }?.second
        val newKeyList =
            GamepadKeyParser.parseMacroKeyState(keyList)
                .filter { (key, state) ->
                    // 排除支持的按键列表中不存在的按键
                    if (currentState.supportKeyList.contains(key) == false) {
                        return@filter false
                    }

                    // 处理左扳机（L2）重复松开的情况
                    if (key == GamepadKey.L2) {
                        if (state.isReleased() && lastLeftTriggerState == null) return@filter false
                        if (lastLeftTriggerState == state) {
                            return@filter false
                        }
                    }

                    // 处理右扳机（R2）重复松开的情况
                    if (key == GamepadKey.R2) {
                        if (state.isReleased() && lastRightTriggerState == null) return@filter false
                        if (lastRightTriggerState == state) {
                            return@filter false
                        }
                    }

                    // 处理左摇杆（L3D）重复松开的情况
                    if (key == GamepadKey.L3D) {
                        if (state.isReleased() && lastLeftJoystickState == null) return@filter false
                        if (lastLeftJoystickState == state) return@filter false
                    }

                    // 处理右摇杆（R3D）重复松开的情况
                    if (key == GamepadKey.R3D) {
                        if (state.isReleased() && lastRightJoystickState == null) return@filter false
                        if (lastRightJoystickState == state) return@filter false
                    }

                    true
                }
        val freshNewKeyList = newKeyList
            .filter { it -> it.second.isReleased() }
            .map { it.first }
        // If every key was filtered out the event is ignored and the previous step keeps running.
        if (newKeyList.isEmpty()) return
        val new1 = newKeyList.map {
            it.first
        }.toMutableList()
        // Keys held in the previous step that this event neither mentions nor releases are carried
        // forward, so each step lists everything held.
        val getBack = updatedRecordingKeyList.lastOrNull()?.keyStateList?.filter { pair ->
            !new1.contains(pair.first) && !pair.second.isReleased()
                    && !freshNewKeyList.contains(pair.first)
        }
        Log.i("GamepadSettingsViewModel", "notReleasedKeyList: $getBack")

        val pressedKeyList = newKeyList.filter { (_, state) ->
            !state.isReleased()
        }
        val allKeyList = pressedKeyList
            .toMutableList()

        getBack?.let {
            allKeyList.addAll(it)
        }
        // This is empty when no key is held after the event, which makes a release-only step.
        val displayKeyList = allKeyList
            .takeIf { it.isNotEmpty() && (pressedKeyList.isNotEmpty() || freshNewKeyList.isNotEmpty()) }
            ?: emptyList()

        if (newKeyList.isNotEmpty()) {
            // 更新上一个 KeyInfo 的 duration
            val currentTimestamp = System.currentTimeMillis()

            val lastKeyInfo = updatedRecordingKeyList.lastOrNull()
            val duration = lastKeyInfo?.timestamp?.let { lastTimestamp ->
                val duration = currentTimestamp - lastTimestamp
                (duration / 5L) * 5L // 向下取整到 5 毫秒的间隔
            }

            // 更新 recordingKeyList
            if (duration != null) {
                val updatedLastKeyInfo = updatedRecordingKeyList.lastOrNull()?.copy(
                    duration = duration
                )
                if (updatedLastKeyInfo != null) {
                    updatedRecordingKeyList[updatedRecordingKeyList.size - 1] = updatedLastKeyInfo
                }

                // 更新 recordingKeyLinearList
                updatedRecordingKeyLinearList = updatedRecordingKeyLinearList.map { linearData ->
                    if (linearData.stepIndex == updatedRecordingKeyList.size - 1) {
                        linearData.copy(
                            stepTime = duration
                        )
                    } else {
                        linearData
                    }
                }.toMutableList()
            }

            // stepIndex is the size before the add below, i.e. the index of the step being
            // appended.
            val recordLinearList = displayKeyList.map { (key, state) ->
                MacroRecordLinearData(
                    key = key,
                    stepIndex = updatedRecordingKeyList.size,
                    state = state,
                    timestamp = currentTimestamp,
                    stepTime = 0L
                )
            }
            updatedRecordingKeyLinearList.addAll(recordLinearList)

            // 更新录制列表
            val info = MacroStepInfo(allKeyList, currentTimestamp, 0, displayKeyList)
            updatedRecordingKeyList.add(info)

            // The second value of the selected segment's pair indexes maximumSteps; when either
            // lookup misses, the limit is 42.
            val currentStep: Pair<Int, Int>? =
                _macroUIState.value.macroKeyIndexes.getOrNull(_macroUIState.value.selectedSegmentIndex)
            val selectedKeyCode: Int = currentStep?.second ?: 0
            val maxAllowedStepsForSelectedKey =
                currentState.maximumSteps.getOrNull(selectedKeyCode) ?: 42
            // The count already includes the step just added.
            val stepLimitReached = updatedRecordingKeyList.size >= maxAllowedStepsForSelectedKey

            // 更新 UI 状态
            _macroUIState.update { currentState ->
                currentState.copy(
                    recordingKeyList = updatedRecordingKeyList,
                    recordingKeyLinearList = updatedRecordingKeyLinearList,
                    stepLimitReached = stepLimitReached
                )
            }
        }
    }
    /**
     * Resumed by whichever key-list callback arrives first, then cleared, so a second callback
     * cannot resume it again; resuming a continuation twice throws.
     */
    private var readKeyListContinuation: CancellableContinuation<List<GamepadKey>>? = null

    override fun receiveDeviceCanChangedList(keyList: ArrayList<Int>?) {
        TODO("Not yet implemented")
    }

    override fun receiveDeviceBeforeKeyChangeList(keyList: ArrayList<Int>?) {
        // A null list gives an empty result, and codes GamepadKey.fromInt maps to null are
        // dropped.
        val result = keyList?.mapNotNull { GamepadKey.fromInt(it) } ?: emptyList()
        readKeyListContinuation?.resume(result)
        readKeyListContinuation = null
        Log.i("GamepadSettingsViewModel", "receiveDeviceBeforeKeyChangeList: $keyList")
    }

    override fun receiveDeviceAfterKeyChangeList(keyList: ArrayList<Int>?) {

        val result = keyList?.mapNotNull { GamepadKey.fromInt(it) } ?: emptyList()
        readKeyListContinuation?.resume(result)
        readKeyListContinuation = null

        Log.i("GamepadSettingsViewModel", "receiveDeviceAfterKeyChangeList: $keyList")

    }
}
