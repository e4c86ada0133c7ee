package top.cydatec.android.client.ui.viewmodel

import androidx.compose.ui.unit.IntOffset
import androidx.lifecycle.ViewModel
import com.quavetro.platform.kr.response.TestModeEventRsp
import com.quavetro.platform.util.NormalManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import top.cydatec.android.client.data.adapters.GMacroSDKAdapter
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.model.GamepadKeyInfo
import top.cydatec.android.client.data.model.GamepadKeyState
import top.cydatec.android.client.data.model.JoystickState
import top.cydatec.android.client.data.model.MacroData
import top.cydatec.android.client.data.model.MacroStep
import top.cydatec.android.client.utils.GamepadKeyParser
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class GMGamepadSettingsViewModel : ViewModel() {

    private var maxKeepTimeLimit: Int = 15000
    private var maxIntervalTimeLimit: Int = 15000

    /**
     * These remember the last seen inputs so repeated polls are turned into press and release
     * edges.
     */
    private var lastMacroPressedKeys: Set<GamepadKey> = emptySet()
    private var lastLeftTriggerPressed = false
    private var lastRightTriggerPressed = false
    private var lastLeftJoystickState: JoystickState? = null
    private var lastRightJoystickState: JoystickState? = null

    private val _macroUIState = MutableStateFlow(GMMacroSettingState())

    private fun convertRecordListToMacroData(
        recordList: List<MacroStepInfo>,
        supportKeyList: List<GamepadKey>,
        macroIndex: Int,
        baseMacroData: MacroData?
    ): MacroData {
        val converted = recordList.map { stepInfo ->
            val duration = max(20L, min(60000L, stepInfo.duration))
            stepInfo.copy(duration = duration)
        }

        val macroSteps = converted.map { step ->
            val keyStates = IntArray(supportKeyList.size) { 0 }
            step.keyStateList.forEach { (key, state) ->
                val index = supportKeyList.lastIndexOf(key)
                if (index != -1) keyStates[index] = state.rawValue
            }
            MacroStep(keyStates = keyStates.toList(), duration = step.duration)
        }

        return MacroData(
            macroSteps = macroSteps,
            macroIndex = macroIndex,
            cycleTime = baseMacroData?.cycleTime,
            burstMode = baseMacroData?.burstMode,
            stepNum = macroSteps.size
        )
    }

    private fun updateLastKeyDuration() {
        val currentState = _macroUIState.value
        val recordingList = currentState.recordingKeyList.toMutableList()
        val recordingLinearList = currentState.recordingKeyLinearList.toMutableList()
        val currentTime = System.currentTimeMillis()
        val lastTime = recordingList.lastOrNull()?.timestamp ?: return

        // Durations are rounded down to a multiple of 5 ms
        val durationRaw = (currentTime - lastTime) / 5 * 5
        // A maxKeepTime of zero or less falls back to the 15000 ms default.
        val limit = currentState.maxKeepTime.takeIf { it > 0 }
            ?.toLong()
            ?: maxKeepTimeLimit.toLong()
        // For example, 16003 ms elapsed rounds to 16000, is capped to 15000, and recording stops
        // below.
        val duration = min(durationRaw, limit)

        val lastIndex = recordingList.lastIndex
        recordingList[lastIndex] = recordingList.last().copy(duration = duration)

        val updatedLinearList = recordingLinearList.map {
            // Linear entries point at their step through stepIndex, so every entry of the last
            // step gets the new duration.
            if (it.stepIndex == recordingList.lastIndex) it.copy(duration = duration) else it
        }.toMutableList()

        _macroUIState.update {
            it.copy(
                recordingKeyLinearList = updatedLinearList,
                recordingKeyList = recordingList
            )
        }

        if (durationRaw >= limit) stopRecordingDueToLimit()
    }

    private fun parseKeyListIntoRecordList(keyList: List<GamepadKeyInfo>) {
        val currentState = _macroUIState.value
        // Nothing is recorded unless recording is on and the supported key list is non-empty.
        if (!currentState.isRecording || currentState.supportKeyList.isEmpty()) return

        val recordingList = currentState.recordingKeyList.toMutableList()
        var recordingLinearList = currentState.recordingKeyLinearList.toMutableList()

        val mapped = GamepadKeyParser.parseMacroKeyState(keyList)
        val currentTime = System.currentTimeMillis()
        val lastTime = recordingList.lastOrNull()?.timestamp
        val limit = currentState.maxIntervalTime.takeIf { it > 0} ?: maxIntervalTimeLimit

        if (mapped.isEmpty()) {
            // A poll with no changes still ends recording once the idle time since the last step
            // reaches the interval limit.
            if (lastTime != null && (currentTime - lastTime) / 5 * 5 >= limit) {
                stopRecordingDueToLimit()
            }
            return
        }

        // These are the analog states in the latest step. Null means that key is not present in
        // it.
        val lastL3D = recordingList.lastOrNull()?.keyStateList?.lastOrNull { it.first == GamepadKey.L3D }?.second
        val lastR3D = recordingList.lastOrNull()?.keyStateList?.lastOrNull { it.first == GamepadKey.R3D }?.second
        val lastL2 = recordingList.lastOrNull()?.keyStateList?.lastOrNull { it.first == GamepadKey.L2 }?.second
        val lastR2 = recordingList.lastOrNull()?.keyStateList?.lastOrNull { it.first == GamepadKey.R2 }?.second

        val releaseKeys = mutableListOf<GamepadKey>()

        // Analog keys are only recorded when their state actually changes
        val validList = mapped.filter { (key, value) ->
            key in currentState.supportKeyList &&
                    !(key == GamepadKey.L2 && value.isReleased && lastL2 == null) &&
                    !(key == GamepadKey.R2 && value.isReleased && lastR2 == null) &&
                    !(key == GamepadKey.L3D && value.isReleased && lastL3D == null) &&
                    !(key == GamepadKey.R3D && value.isReleased && lastR3D == null) &&
                    !(key == GamepadKey.L2 && lastL2 == value) &&
                    !(key == GamepadKey.R2 && lastR2 == value) &&
                    !(key == GamepadKey.L3D && lastL3D == value) &&
                    !(key == GamepadKey.R3D && lastR3D == value)
        }.also {
            it.filter { item -> item.second.isReleased }.forEach { item ->
                releaseKeys.add(item.first)
            }
        }

        if (validList.isEmpty()) return

        // Keys still held from the previous step carry over into the new step
        val lastPressed = recordingList.lastOrNull()?.keyStateList?.filter { state ->
            !validList.map { it.first }.contains(state.first)
                    && !state.second.isReleased
                    && !releaseKeys.contains(state.first)
        }

        val newKeyList = validList.toMutableList()
        // Carried-over keys go after the new events in the step's list.
        lastPressed?.let { newKeyList.addAll(it) }

        if (lastTime != null) {
            // The previous step's duration is fixed here, rounded down to 5 ms but not capped by
            // the keep-time limit.
            val dur = (currentTime - lastTime) / 5 * 5
            recordingList[recordingList.lastIndex] = recordingList.last().copy(duration = dur)
            recordingLinearList = recordingLinearList.map {
                if (it.stepIndex == recordingList.lastIndex) it.copy(duration = dur) else it
            }.toMutableList()
        }

        // stepIndex is recordingList.size before the add below, which is the index the new step is
        // about to get, so this must run first.
        recordingLinearList.addAll(validList.map {
            MacroRecordLinearData(
                gamepadKey = it.first,
                keyState = it.second,
                timestamp = currentTime,
                duration = 0L,
                stepIndex = recordingList.size
            )
        })

        recordingList.add(MacroStepInfo(keyStateList = newKeyList, timestamp = currentTime, duration = 0L))

        // The list is flagged full once it holds 60 or more steps.
        _macroUIState.update {
            it.copy(
                recordingKeyLinearList = recordingLinearList,
                recordingKeyList = recordingList,
                isListFull = recordingList.size >= 60
            )
        }
    }

    private fun handleTestModeEvent(response: TestModeEventRsp?) {
        if (!_macroUIState.value.isRecording) return
        val event = response?.testModeEvent ?: return

        val keyList = mutableListOf<GamepadKeyInfo>()
        // If the latest-code lookup throws, the raw code is used. Codes that don't convert are
        // dropped.
        val currentKeys = response.keys.orEmpty()
            .map { runCatching { NormalManager.getLatestCode(it) }.getOrDefault(it) }
            .mapNotNull { GMacroSDKAdapter.convertToGamepadKey(it) }
            .toSet()

        // Presses and releases are the differences from the previous snapshot. The snapshot is
        // updated even when nothing is recorded afterwards.
        val pressKeys = currentKeys - lastMacroPressedKeys
        val releaseKeys = lastMacroPressedKeys - currentKeys
        pressKeys.forEach { keyList.add(GamepadKeyInfo.Normal(GamepadKeyState.PRESSED, it)) }
        releaseKeys.forEach { keyList.add(GamepadKeyInfo.Normal(GamepadKeyState.RELEASED, it)) }
        lastMacroPressedKeys = currentKeys

        buildTriggerEvent(GamepadKey.L2, event.leftKeyLTwoValue)?.let { keyList.add(it) }
        buildTriggerEvent(GamepadKey.R2, event.rightKeyRTwoValue)?.let { keyList.add(it) }
        buildJoystickEvent(GamepadKey.L3D, event.leftRockerXValue, event.leftRockerYValue)?.let { keyList.add(it) }
        buildJoystickEvent(GamepadKey.R3D, event.rightRockerXValue, event.rightRockerYValue)?.let { keyList.add(it) }

        if (keyList.isEmpty()) return
        parseKeyListIntoRecordList(keyList)
    }

    private fun buildTriggerEvent(key: GamepadKey, value: Int): GamepadKeyInfo.Trigger? {
        // A trigger counts as pressed above 10. Only a change of pressed state produces an event.
        val pressed = value > 10
        val last = if (key == GamepadKey.L2) lastLeftTriggerPressed else lastRightTriggerPressed
        if (pressed == last) return null

        if (key == GamepadKey.L2) lastLeftTriggerPressed = pressed
        else lastRightTriggerPressed = pressed

        val keyState = if (pressed) GamepadKeyState.PRESSED else GamepadKeyState.RELEASED
        return GamepadKeyInfo.Trigger(keyState = keyState, gamepadKey = key, value = value, valueOrigin = value)
    }

    private fun buildJoystickEvent(key: GamepadKey, x: Int, y: Int): GamepadKeyInfo.Joystick? {
        val point = IntOffset(x, y)
        val newState = convertPointToJoystickState(point)
        val last = if (key == GamepadKey.L3D) lastLeftJoystickState else lastRightJoystickState
        // Unchanged directions produce nothing, so a stick moving within one octant adds no steps.
        if (newState == last) return null

        if (key == GamepadKey.L3D) lastLeftJoystickState = newState
        else lastRightJoystickState = newState

        val keyState = if (newState == JoystickState.RELEASED) GamepadKeyState.RELEASED else GamepadKeyState.PRESSED
        return GamepadKeyInfo.Joystick(
            keyState = keyState,
            gamepadKey = key,
            valueOrigin = point,
            value = point,
        )
    }

    // Maps a stick position (centre 128) to one of eight directions, with a dead zone of 50
    private fun convertPointToJoystickState(point: IntOffset): JoystickState {
        val centerX = 128; val centerY = 128
        val dx = point.x - centerX; val dy = point.y - centerY
        // The dead zone is a square, not a circle. (170,170) is outside it, while (170,128) with
        // |dx|=42 is inside.
        if (abs(dx) < 50 && abs(dy) < 50) return JoystickState.RELEASED
        // atan2 gives -π..π, so adding π maps the angle onto 0..2π, starting from the left. Screen
        // y grows downward. For example, (0,128) gives dx=-128, dy=0, angle 2π, octant 8, LEFT;
        // (128,255) gives angle 3π/2, octant 6, DOWN.
        val angle = atan2(dy.toDouble(), dx.toDouble()) + Math.PI
        val octant = (angle / (Math.PI / 4)).roundToInt()
        return when (octant) {
            // Both 0 and 8 are the left direction, because rounding can land on either end of the
            // circle.
            0, 8 -> JoystickState.LEFT
            1 -> JoystickState.LEFT_UP
            2 -> JoystickState.UP
            3 -> JoystickState.RIGHT_UP
            4 -> JoystickState.RIGHT
            5 -> JoystickState.RIGHT_DOWN
            6 -> JoystickState.DOWN
            7 -> JoystickState.LEFT_DOWN
            else -> JoystickState.RELEASED
        }
    }

    companion object
}
