package top.cydatec.android.client.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.model.GamepadKeyState
import top.cydatec.android.client.data.model.JoystickState
import top.cydatec.android.client.data.model.MacroData
import top.cydatec.android.client.data.model.MacroKeyState
import top.cydatec.android.client.data.model.MacroProfile

class GMGamepadSettingsViewModel : ViewModel() {

    // ==================== 状态管理 ====================

    private val _macroUIState = MutableStateFlow(GMMacroSettingState())

    // 未获取到宏的最大循环时间时使用的上限
    private var maxCycleTimeLimit = 0
    // ==================== 管理页面数据 ====================

    fun updateMacroLoopState(burstMode : Int , loopInterval : Int) {
        viewModelScope.launch {
            val currentState = _macroUIState.value

            // 从 macroKeyIndexes 取出当前分段对应的宏按键
            val pairInfo = currentState.macroKeyIndexes.getOrNull(currentState.selectedSegmentIndex) ?: return@launch
            val realMacroIndex = pairInfo.first

            // 1. 获取宏的最大限制
            val integer = if (currentState.maxCycleTime <= 0) null else currentState.maxCycleTime
            // A maxCycleTime of zero or less counts as unknown, so the stored limit is used
            // instead.
            val maxLoopTime = integer ?: maxCycleTimeLimit

            // 2. 校验并修正 loopInterval (不小于 5，且不超过 maxLoopTime)
            val validLoopInterval = loopInterval.coerceIn(5, maxLoopTime)

            // 3. 获取对应 realMacroIndex 的当前数据，而不盲目依赖全局 macroData
            val currentMacroMap = currentState.macroDataMap.toMutableMap()
            // The entry stored for this segment wins over the global macroData. If neither exists,
            // the check below skips the update and the state stays unchanged.
            val baseData = currentMacroMap[realMacroIndex]
                ?: currentState.macroData // 降级处理

            // 4. 构建修改后的新数据
            val newMacroData = baseData?.copy(
                burstSpeed = burstMode,
                loopInterval = validLoopInterval
            )

            if (newMacroData != null) {
                // 5. 以 realMacroIndex 为 key 重新写入 Map
                currentMacroMap[realMacroIndex] = newMacroData

                // 6. 统一更新 UI State
                _macroUIState.update {
                    it.copy(
                        isTest = true,
                        loopInterval = validLoopInterval,
                        burstSpeed = burstMode,
                        macroDataMap = currentMacroMap,
                        originalMacroData = clone(newMacroData)
                    )
                }
            }
        }
    }

    fun updateCurrentMacroSelectProfile(macroProfile: MacroProfile) {
        viewModelScope.launch {
            updateCurrentMacroSelectProfileAsync(macroProfile)
        }
    }

    fun readCurrentMacroProfile() {
        viewModelScope.launch {
            readCurrentMacroProfileAsync()
        }
    }

    fun cancelMacroRecording() {
        viewModelScope.launch {
            exitMacroTestMode()
            resetMacroCaptureState()
            _macroUIState.update { it.copy(recordingKeyLinearList = emptyList(), recordingKeyList = emptyList(), isRecording = false, isCapturing = false) }
        }
    }

    fun updateMacroData() {
        viewModelScope.launch {
            val currentState = _macroUIState.value

            // 1. 获取当前选中分段对应的宏
            val pairInfo = currentState.macroKeyIndexes.getOrNull(currentState.selectedSegmentIndex) ?: return@launch
            val realMacroIndex = pairInfo.first

            // 2.获取当前状态中的数据
            val stepInfo = currentState.recordingKeyList
            // With no recorded steps or no key order there is nothing to convert, and the state is
            // left as it is.
            if (stepInfo.isEmpty()) return@launch

            // 3. 获取当前的按键顺序
            val keyList : List<GamepadKey> = currentState.supportKeyList
            if (keyList.isEmpty()) return@launch

            // 4. 获取当下用户正在编辑的数据作为基础
            // 优先拿全局正在编辑的，拿不到再拿 Map 里的，确保保留 burstSpeed 等全局配置
            val baseMacroData = currentState.macroData
                ?: currentState.macroDataMap[realMacroIndex]

            // 构建MacroData
            val newMacroData = convertRecordListToMacroData(stepInfo, keyList, pairInfo.second , baseMacroData)

            // 5. 生成两个列表：线性事件列表与按步骤分组的录制列表
            val newStepList = convertMacroDataToRecordList(newMacroData, keyList)
            // Both lists come from the same converted data, so their stepIndex values refer to the
            // same steps.
            val newRecordingList = convertMacroDataToRecordingList(newMacroData, keyList)

            // The map is rebuilt from oldState inside update, not from the snapshot read at the
            // start, so map entries for other segments written meanwhile are kept.
            _macroUIState.update { oldState ->
                val newMap = oldState.macroDataMap.toMutableMap().apply {
                    this[realMacroIndex] = clone(newMacroData)
                }

                oldState.copy(
                    isTest = true,
                    originalRecordingKeyLinearList = newStepList,
                    recordingKeyLinearList = newStepList,
                    recordingKeyList = newRecordingList,
                    originalMacroData = clone(newMacroData),
                    macroData = clone(newMacroData),
                    macroDataMap = newMap
                )
            }
        }
    }

    /**
     * 调整宏步骤持续时间
     * @param stepDuration 时间调整毫秒数
     * @param stepIndex 步骤序号
     */
    fun adjustMacroStepDuration(stepDuration: Long,stepIndex : Int) {
        viewModelScope.launch {
            if(_macroUIState.value.recordingKeyList.isEmpty()) return@launch
            val newRecordingList = _macroUIState.value.recordingKeyList.toMutableList()
            val newRecordingLinearList = _macroUIState.value.recordingKeyLinearList
            // 确保持续时间在合理范围内（20ms到60000ms）
            newRecordingList[stepIndex] = newRecordingList[stepIndex].copy(duration = (newRecordingList[stepIndex].duration + stepDuration).coerceIn(20, 60000))

            val newLinearList = newRecordingLinearList.map {
                // Match by stepIndex because the linear list may hold several entries for one step
                // or none at all. Each matching entry is clamped on its own. For example, a
                // duration of 30 with an adjustment of -50 becomes 20.
                if (it.stepIndex == stepIndex) {
                    val newDuration = it.duration + stepDuration
                    // 确保持续时间在合理范围内（20ms到60000ms）
                    it.copy(duration = newDuration.coerceIn(20,60000))
                } else {
                    it
                }
            }.toMutableList()
            _macroUIState.update {
                it.copy(recordingKeyLinearList = newLinearList, recordingKeyList = newRecordingList)
            }
        }
    }

    /**
     * 将macroData转换成MacroRecordLinearData格式的列表，用于回显实际记录的宏数据
     */
    private fun convertMacroDataToRecordList(macroData: MacroData, supportKeyList : List<GamepadKey>): List<MacroRecordLinearData> {
        if(supportKeyList.isEmpty()) return emptyList()
        val recordList = mutableListOf<MacroRecordLinearData>()
        // The first step is compared against an empty list, so every non-released key in step 0 is
        // emitted.
        var lastStepStateList: List<Pair<GamepadKey, MacroKeyState>> = emptyList() // 记录上一个步骤的状态

        // zip pairs keys with states by position and stops at the shorter list. L3D and R3D decode
        // as joystick states; every other key decodes as a button state.
        macroData.macroData.forEachIndexed { stepIndex, step ->
            val stepStateList = supportKeyList.zip(step.stepStateList).map { (key, state) ->
                if (key == GamepadKey.L3D || key == GamepadKey.R3D) Pair(key, MacroKeyState.Joystick(JoystickState.fromInt(state)))
                else Pair(key, MacroKeyState.Normal(GamepadKeyState.fromInt(state)))
            }

            // 过滤逻辑：过滤重复的 RELEASED 状态，只保留 PRESSED 或状态变化
            val lastPressKeys = lastStepStateList.filter {
                !it.second.isReleased()
            }

            // 保留新按下的按键，以及上一步处于按下状态且状态发生变化的按键
            val filtPressKeys = stepStateList.filter { (key, state) ->
                val isPressed = !state.isReleased() && !lastPressKeys.any { it.first == key }
                // This keeps keys that were held in the previous step and differ now, which covers
                // releases and joystick direction changes. For example, if A is pressed in step 0
                // and held in step 1, it is emitted only at step 0. If A is then released in step
                // 2, it is emitted again at step 2.
                val isReleased = lastPressKeys.any { it.first == key && it.second != state }
                isPressed || isReleased
            }

            // 将过滤后的状态转换回 MacroRecordLinearData
            val intermediateData = filtPressKeys.map { (key, state) ->
                MacroRecordLinearData(
                    timestamp = 0L,
                    duration = step.stepTime,
                    key = key,
                    state = state,
                    stepIndex = stepIndex,
                )
            }
            // 记录当前步骤的状态作为下一个步骤的参考
            lastStepStateList = stepStateList.map { Pair(it.first, it.second) }
            // Steps in which nothing changed add no entries. Every entry carries its step's
            // stepTime as its duration.
            recordList.addAll(intermediateData)
        }

        return recordList
    }

    private fun convertMacroDataToRecordingList(macroData: MacroData?, supportKeyList : List<GamepadKey>): List<MacroStepInfo> {
        val recordList = mutableListOf<MacroStepInfo>()
        var lastStepStateList: List<Pair<GamepadKey, MacroKeyState>> = emptyList() // 记录上一个步骤的状态
        // Unlike the linear list, every step adds one MacroStepInfo, even if it has no changed
        // keys. List index therefore equals the step index in macroData, and
        // adjustMacroStepDuration relies on that to address steps.
        macroData?.macroData?.forEach { step ->
            val stepStateList = supportKeyList.zip(step.stepStateList).map { (key, state) ->
                if (key == GamepadKey.L3D || key == GamepadKey.R3D) {
                    Pair(key, MacroKeyState.Joystick(JoystickState.fromInt(state))) }
                else Pair(key, MacroKeyState.Normal(GamepadKeyState.fromInt(state)))
            }

            // 过滤逻辑：过滤重复的 RELEASED 状态，只保留 PRESSED 或状态变化
            val lastPressKeys = lastStepStateList.filter {
                !it.second.isReleased()
            }

            // 保留新按下的按键，以及上一步处于按下状态且状态发生变化的按键
            val filtPressKeys = stepStateList.filter { (key, state) ->
                val isPressed = !state.isReleased() && !lastPressKeys.any { it.first == key }
                val isReleased = lastPressKeys.any { it.first == key && it.second != state }
                isPressed || isReleased
            }

            // 录制列表的实际顺序
            recordList.add(MacroStepInfo(filtPressKeys, 0, step.stepTime))
            // 记录当前步骤的状态作为下一个步骤的参考
            lastStepStateList = stepStateList
        }
        return recordList
    }
}
