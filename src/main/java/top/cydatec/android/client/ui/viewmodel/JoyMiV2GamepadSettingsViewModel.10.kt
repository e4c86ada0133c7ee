package top.cydatec.android.client.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import top.cydatec.android.client.data.JoyMiKeyboardConfig
import top.cydatec.android.client.data.JoyMiMediaKeyConfig
import top.cydatec.android.client.data.JoyMiMouseConfig
import top.cydatec.android.client.data.JoyMiV2Adapter
import top.cydatec.android.client.data.JoyMiV2MacroInfo
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.model.GamepadKeyInfo
import top.cydatec.android.client.data.model.GamepadKeyState
import top.cydatec.android.client.data.model.JoystickState
import top.cydatec.android.client.data.model.MacroData
import top.cydatec.android.client.data.model.MacroKeyState
import top.cydatec.android.client.data.model.MacroStep
import top.cydatec.android.client.utils.GamepadKeyParser

class JoyMiV2GamepadSettingsViewModel(application: Application) :
    AndroidViewModel(application) {

    private lateinit var macroInfo: JoyMiV2MacroInfo

    internal lateinit var _macroUIState: MutableStateFlow<MacroSettingState>

    companion object

    // ========== 录制相关方法 ==========

    /**
     * 将新按键状态转换为宏步骤数据并追加到录制列表。
     */
    internal fun parseKeyListIntoRecordList(keyList: List<GamepadKeyInfo>) {
        val state = _macroUIState.value
        val recordKeyList = state.recordingKeyList.toMutableList()
        var recordKeyLinearList = state.recordingKeyLinearList.toMutableList()
        val previousStepInfo = recordKeyList.lastOrNull()
        // toMap keeps the last state for a duplicated key.
        val previousKeyStateMap = previousStepInfo?.keyStateList?.toMap() ?: emptyMap()
        val currMapKeyStateList =
            GamepadKeyParser.parseMacroKeyState(keyList)

        // 筛选出需要处理的按键（新增 / 状态变化），同时记录松开的按键
        val releaseKeyList = mutableListOf<GamepadKey>()
        // releaseKeyList is filled as a side effect of this filter, so it must run before
        // filterList reads it.
        val changedKeyList = currMapKeyStateList
            .filter { (key, currState) ->
                // 跳过不支持的按键
                if (key !in state.supportKeyList) return@filter false
                val prevState = previousKeyStateMap[key]
                // 松开的按键但上一帧没存在 → 不是有效的松开
                if (currState.isReleased && prevState == null) return@filter false
                // 状态未变化 → 跳过
                if (prevState == currState) return@filter false
                if (currState.isReleased) {
                    releaseKeyList.add(key)
                }
                true
            }

        if (changedKeyList.isNotEmpty()) {
            // 上一步骤中仍按住、且当前帧未变化也未松开的按键
            val filterList = previousStepInfo?.keyStateList?.filter { (key, keyState) ->
                // 1. 当前帧未变化
                key !in changedKeyList.map { it.first }
                        // 2. 不是 松开状态
                        // 3. 不是 根据当前帧松开
                        && !keyState.isReleased && key !in releaseKeyList
            }
            val pressedKeyList = changedKeyList.filter { !it.second.isReleased }
            val keyStateList = mutableListOf<Pair<GamepadKey, MacroKeyState>>()
            keyStateList.addAll(pressedKeyList)
            // 这里只保留 上一帧中，没有被松开的旧按键的状态，这个过滤
            if (filterList != null) {
                keyStateList.addAll(filterList)
            }
            // When every changed key is a release and no older key stays held, keyStateList is
            // empty, so the step is stored as a pure release frame with no keys.
            val newKeyStateList = if (keyStateList.isNotEmpty() && (pressedKeyList.isNotEmpty() || releaseKeyList.isNotEmpty())) keyStateList else null
            val finalKeyStateList = newKeyStateList ?: emptyList()
            val now = System.currentTimeMillis()
            val prevTimestamp = recordKeyList.lastOrNull()?.timestamp

            // Truncates toward zero to a multiple of 5 ms, e.g. a 123 ms gap gives 120 and a 4 ms
            // gap gives 0.
            val roundDownTo5Ms = { value: Long -> (value / 5L) * 5L }

            // 上一步骤的 duration = 当前时间 - 上一步骤的 timestamp，向下舍入到最近的 5ms 整数
            if (prevTimestamp != null) {
                val prevDuration = roundDownTo5Ms(now - prevTimestamp)
                val lastIndex = recordKeyList.size - 1
                // The previous step only gets its length when the next step starts, so the newest
                // step always keeps duration 0 until another change arrives.
                recordKeyList[lastIndex] = recordKeyList[lastIndex].copy(duration = prevDuration)
                // 同步更新 linear 列表中属于上一步骤的条目 duration
                recordKeyLinearList = recordKeyLinearList.map { data ->
                    if (data.stepIndex == lastIndex) data.copy(duration = prevDuration) else data
                }.toMutableList()
            }

            // 生成新的 linear 条目（duration 留空，等下次新段落开始时去填上一段）
            val newLinearEntries = finalKeyStateList.map { (key, keyState) ->
                MacroRecordLinearData(
                    key = key,
                    state = keyState,
                    timestamp = now,
                    duration = 0L,
                    stepIndex = recordKeyList.size
                )
            }

            // These entries take stepIndex = recordKeyList.size before the add below, which is the
            // index of the step appended next; moving the add first would shift them by one.
            recordKeyLinearList.addAll(newLinearEntries)

            recordKeyList.add(MacroStepInfo(
                // 当前仍按下的按键状态（新增按下 + 之前仍按住的）
                keyStateList = keyStateList,
                timestamp = now,
                duration = 0L,
                newKeyStateList = finalKeyStateList,
            ))

            // ── 录制步骤数限制检查 ──
            val currentMacroIndex = _macroUIState.value.macroKeyIndexes
                .getOrNull(_macroUIState.value.selectedSegmentIndex)?.second ?: 0
            val macroIndex = currentMacroIndex.toInt()
            // Falls back to macroInfo.maxSteps when the macro index has no per-macro limit.
            val maxSteps = state.maximumSteps.getOrNull(macroIndex)
                ?: macroInfo.maxSteps

            // 统计含有按下按键的步骤数
            val activeStepCount = recordKeyList.count { info ->
                info.keyStateList.any { (_, keyState) -> !keyState.isReleased }
            }
            // Only steps with at least one held key count toward the limit; release frames are
            // free.
            val isStepLimitReached = activeStepCount >= maxSteps

            _macroUIState.update {
                it.copy(
                    recordingKeyList = recordKeyList,
                    recordingKeyLinearList = recordKeyLinearList,
                    isStepLimitReached = isStepLimitReached
                )
            }
        }
    }

    private fun convertMacroDataToRecordingList(
        macroData: MacroData?,
        supportKeyList: List<GamepadKey>
    ): List<MacroStepInfo> {
        val stepsData = macroData?.macroData ?: emptyList()

        val stepInfo = stepsData.map { macroStep ->
            val keyStateList = supportKeyList.zip(macroStep.stepStateList)
                .mapNotNull { (key, state) ->
                    val stateInt = state.toInt()
                    // A zero or negative value means the key is not held in this step. zip stops
                    // at the shorter of the key list and the state list.
                    if (stateInt <= 0) return@mapNotNull null
                    val macroState = when (key) {
                        GamepadKey.L3D, GamepadKey.R3D -> {
                            key to MacroKeyState.Joystick(JoystickState.fromInt(stateInt))
                        }

                        else -> {
                            // Any positive value on a non-joystick key is read back as a plain
                            // press.
                            key to MacroKeyState.Normal(GamepadKeyState.PRESSED)
                        }
                    }
                    macroState
                }
            // Loaded steps have no capture time, so timestamp is 0 and only duration is kept.
            MacroStepInfo(
                keyStateList = keyStateList,
                timestamp = 0L,
                duration = macroStep.stepTime,
            )
        }
        return stepInfo
    }

    private fun convertMacroDataToRecordList(
        macroData: MacroData?,
        supportKeyList: List<GamepadKey>
    ): List<MacroRecordLinearData> {
        return convertMacroDataToRecordingList(macroData, supportKeyList).toMacroRecordLinearList()
    }

    /** 将当前录制列表转回 MacroData */
    private fun convertRecordListToMacroData(
        recordList: List<MacroStepInfo>,
        supportKeyList: List<GamepadKey>,
        macroIndex: Int
    ): MacroData {
        // 限制最多录制 maxSteps 个有效步骤（跳过所有按键都已松开的空帧）
        val cappedRecordList = buildList {
            var activeCount = 0
            for (step in recordList) {
                val hasActivePressedKey = step.keyStateList.any { (_, keyState) -> !keyState.isReleased }
                if (hasActivePressedKey) {
                    // Stops at the first held-key step past the limit, so everything after it is
                    // dropped, including release frames.
                    if (activeCount >= macroInfo.maxSteps) break
                    activeCount++
                }
                add(step)
            }
        }

        // 去除尾部所有按键都已松开或列表为空的步骤
        var trimmedRecordList = cappedRecordList.dropLastWhile { step ->
            step.keyStateList.all { (_, keyState) -> keyState.isReleased }
        }

        val stepInfo = trimmedRecordList.map { stepInfo ->
            val statesList = IntArray(supportKeyList.size) { 0 }
            stepInfo.keyStateList.forEach { (k, keyState) ->
                val index = supportKeyList.indexOf(k)
                // Released keys and keys outside supportKeyList stay 0, and the slot order follows
                // supportKeyList.
                if (index < 0 || keyState.isReleased) return@forEach
                statesList[index] = keyState.rawValue
            }
            MacroStep(
                stepStateList = statesList.toList(),
                stepTime = maxOf(if (stepInfo.keyStateList.isEmpty()) 0L else 20L, minOf(60000L, stepInfo.duration)),
            )
        }
        // Loop count and burst mode come from the macro currently in the UI state and default to 0
        // when there is none.
        val cycleTime = _macroUIState.value.macroData?.cycleTime ?: 0
        val burstMode = _macroUIState.value.macroData?.burstMode ?: 0
        // 是否存在按下任意按键的步骤
        val hasPressedKey = stepInfo.any { step -> step.stepStateList.any { it > 0 } }
        // 计算触发方式
        val macroTrigger = JoyMiV2Adapter.resolveMacroTriggerType(burstMode, cycleTime, hasPressedKey)

        return MacroData(
            // 宏地址索引
            macroIndex = macroIndex,
            macroData = stepInfo,
            // 步骤数
            macroStepNum = stepInfo.size,
            // 循环次数
            cycleTime = cycleTime,
            // 触发方式：根据 burstMode + cycleTime + 是否有按下的按键计算
            macroTrigger = macroTrigger,
        )
    }

    private fun List<JoyMiKeyboardConfig>.upsertKeyboardByKey(
        key: Int,
        factory: () -> JoyMiKeyboardConfig
    ): List<JoyMiKeyboardConfig> {
        val mutableList = toMutableList()
        val index = mutableList.indexOfFirst { it.key == key }
        val newItem = factory()
        if (index >= 0) {
            mutableList[index] = newItem
        } else {
            mutableList.add(newItem)
        }
        // The factory runs once either way. The result is re-sorted by key, so callers never
        // depend on insertion order.
        return mutableList.sortedBy { it.key }
    }

    private fun List<JoyMiMouseConfig>.upsertMouseByKey(
        key: Int,
        factory: () -> JoyMiMouseConfig
    ): List<JoyMiMouseConfig> {
        val mutableList = toMutableList()
        val index = mutableList.indexOfFirst { it.key == key }
        val newItem = factory()
        if (index >= 0) {
            mutableList[index] = newItem
        } else {
            mutableList.add(newItem)
        }
        return mutableList.sortedBy { it.key }
    }

    private fun List<JoyMiMediaKeyConfig>.upsertMediaByKey(
        key: Int,
        factory: () -> JoyMiMediaKeyConfig
    ): List<JoyMiMediaKeyConfig> {
        val mutableList = toMutableList()
        val index = mutableList.indexOfFirst { it.key == key }
        val newItem = factory()
        if (index >= 0) {
            mutableList[index] = newItem
        } else {
            mutableList.add(newItem)
        }
        return mutableList.sortedBy { it.key }
    }

    override fun onCleared() {
        super.onCleared()
        CoroutineScope(Dispatchers.IO).launch {
        }
    }
}
