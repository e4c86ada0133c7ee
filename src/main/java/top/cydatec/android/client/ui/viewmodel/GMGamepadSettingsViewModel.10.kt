package top.cydatec.android.client.ui.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import top.cydatec.android.client.data.adapters.GMacroSDKAdapter
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.model.JoystickState
import top.cydatec.android.client.data.model.MacroData
import top.cydatec.android.client.data.model.MacroStep
import top.cydatec.android.client.data.repositories.GMacroProfileRepository

class GMGamepadSettingsViewModel(
    private val gMacroProfileRepository: GMacroProfileRepository,
) : ViewModel() {
    private var isMacroTestModeEnabled = false

    private var maxKeepTimeLimit: Int = 0
    private var maxIntervalTimeLimit: Int = 0

    private val _macroUIState = MutableStateFlow(GMMacroSettingState())

    private var lastMacroPressedKeys: Set<GamepadKey> = emptySet()
    private var lastLeftTriggerPressed: Boolean = false
    private var lastRightTriggerPressed: Boolean = false
    private var lastLeftJoystickState: JoystickState = JoystickState.RELEASED
    private var lastRightJoystickState: JoystickState = JoystickState.RELEASED
    companion object {
        private const val TAG = "GMGamepadSettingsViewModel"
        private const val MACRO_KEEP_TIME_STEP_MS = 20
    }

    internal suspend fun enterMacroTestMode(): Boolean {
        // Calling this again while already in test mode does not switch the mode again.
        if (isMacroTestModeEnabled) return true
        return runCatching {
            // Handle mode 130 enters macro test mode
            val handled = gMacroProfileRepository.switchHandleMode(130)
            // The flag is set only when the switch reports success, and any exception returns
            // false.
            if (handled) {
                isMacroTestModeEnabled = true
            }
            handled
        }.onFailure {
            Log.e(TAG, "enterMacroTestMode failed", it)
        }.getOrDefault(false)
    }

    internal suspend fun exitMacroTestMode() {
        if (!isMacroTestModeEnabled) return
        runCatching {
            // Handle mode 132 leaves macro test mode
            gMacroProfileRepository.switchHandleMode(132)
            // If the switch throws, the flag stays set, but the capture state below is still
            // reset.
            isMacroTestModeEnabled = false
        }.onFailure {
            Log.e(TAG, "exitMacroTestMode failed", it)
        }
        resetMacroCaptureState()
    }

    internal fun resetMacroCaptureState() {
        lastMacroPressedKeys = emptySet()
        lastLeftTriggerPressed = false
        lastRightTriggerPressed = false
        lastLeftJoystickState = JoystickState.RELEASED
        lastRightJoystickState = JoystickState.RELEASED
    }

    private fun stopRecordingDueToLimit() {
        // Test mode is left before the UI is told that recording stopped at the limit.
        viewModelScope.launch {
            exitMacroTestMode()
            _macroUIState.update { state ->
                state.copy(
                    currentMacroTestMode = false,
                    showMacroReachLimitError = true,
                )
            }
        }
    }

    private fun expandSupportKeyValue(value: Int): List<GamepadKey> {
        // 208 stands for the whole D-pad
        if (value == 208) {
            return listOf(
                GamepadKey.Up,
                GamepadKey.Down,
                GamepadKey.Left,
                GamepadKey.Right,
            )
        }
        // A value that does not convert gives an empty list.
        return GMacroSDKAdapter.convertToGamepadKey(value)?.let { listOf(it) } ?: emptyList()
    }

    private fun buildMacroTransmissionSteps(
        macroData: MacroData,
        supportKeyList: List<GamepadKey>,
    ): List<MacroTransmissionStep> {
        val result = mutableListOf<MacroTransmissionStep>()
        var carryIntervalTimeMs = 0
        val joystickStateMap = linkedMapOf<GamepadKey, JoystickState>()

        for (step in macroData.macroData) {
            val sdkKeys = extractChildKeys(step, supportKeyList, joystickStateMap)
            // Steps without pressed keys are folded into the previous step's interval
            if (sdkKeys.isEmpty()) {
                // Steps with no pressed key are dropped and their time becomes wait time. Example:
                // A 100 ms, empty 50 ms, empty 30 ms, B 10 ms gives A held 100 ms then an 80 ms
                // interval, and B held 20 ms.
                carryIntervalTimeMs = (carryIntervalTimeMs + step.stepTime.toInt())
                    .coerceAtMost(maxIntervalTimeLimit)
                continue
            }

            // Empty steps before the first kept step have no step to attach to, so their time is
            // discarded when the carry is reset below.
            if (result.isNotEmpty()) {
                val lastStep = result.last()
                result[result.lastIndex] = lastStep.copy(
                    intervalTime = (lastStep.intervalTime + carryIntervalTimeMs)
                        .coerceIn(0, maxIntervalTimeLimit)
                )
            }

            // The hold time is raised to at least MACRO_KEEP_TIME_STEP_MS, so maxKeepTimeLimit
            // must be at least 20 here or coerceIn throws.
            result.add(
                MacroTransmissionStep(
                    step.stepTime.toInt().coerceIn(MACRO_KEEP_TIME_STEP_MS, maxKeepTimeLimit),
                    0,
                    sdkKeys,
                )
            )
            carryIntervalTimeMs = 0
        }

        // Wait time from trailing empty steps goes onto the last kept step.
        if (result.isNotEmpty() && carryIntervalTimeMs > 0) {
            val lastStep = result.last()
            result[result.lastIndex] = lastStep.copy(
                intervalTime = (lastStep.intervalTime + carryIntervalTimeMs)
                    .coerceIn(0, maxIntervalTimeLimit)
            )
        }
        return result
    }

    private fun extractChildKeys(
        step: MacroStep,
        supportKeyList: List<GamepadKey>,
        lastJoystickStates: MutableMap<GamepadKey, JoystickState>,
    ): IntArray {
        val result = mutableListOf<Int>()
        supportKeyList.forEachIndexed { index, key ->
            val stateValue = step.stepStateList.getOrNull(index) ?: 0

            when (key) {
                GamepadKey.L3D,
                GamepadKey.R3D -> {
                    val nextState = JoystickState.fromInt(stateValue)
                    // A released stick adds no key, but its state is still recorded in
                    // lastJoystickStates.
                    if (nextState != JoystickState.RELEASED) {
                        mapJoystickStateToSdkKey(key, nextState)?.let(result::add)
                    }
                    lastJoystickStates[key] = nextState
                }

                else -> {
                    // Any positive value counts as pressed.
                    if (stateValue > 0) {
                        result.add(GMacroSDKAdapter.convertToSDKKey(key))
                    }
                }
            }
        }
        Log.d(TAG, "extractChildKeys: keys=$supportKeyList state=${step.stepStateList} -> sdk=${result.joinToString()}")
        return result.toIntArray()
    }

    private fun mapJoystickStateToSdkKey(key: GamepadKey, state: JoystickState): Int? {
        return when (key) {
            GamepadKey.L3D -> when (state) {
                JoystickState.RELEASED -> 224
                JoystickState.UP -> 227
                JoystickState.RIGHT_UP -> 230
                JoystickState.RIGHT -> 226
                JoystickState.RIGHT_DOWN -> 232
                JoystickState.DOWN -> 228
                JoystickState.LEFT_DOWN -> 231
                JoystickState.LEFT -> 225
                JoystickState.LEFT_UP -> 229
            }

            GamepadKey.R3D -> when (state) {
                JoystickState.RELEASED -> 240
                JoystickState.UP -> 243
                JoystickState.RIGHT_UP -> 246
                JoystickState.RIGHT -> 242
                JoystickState.RIGHT_DOWN -> 248
                JoystickState.DOWN -> 244
                JoystickState.LEFT_DOWN -> 247
                JoystickState.LEFT -> 241
                JoystickState.LEFT_UP -> 245
            }

            else -> null
        }
    }

    private fun buildMacroWritePayloads(state: GMMacroSettingState): List<MacroWritePayload> {
        val result = mutableListOf<MacroWritePayload>()
        val selectedSlot = state.macroKeyIndexes.getOrNull(state.selectedSegmentIndex)?.first

        state.macroKeyIndexes.forEach { (supportKeyValue, slotIndex) ->
            val candidate = if (supportKeyValue == selectedSlot) {
                state.macroData
            } else {
                state.macroDataMap[supportKeyValue]
            } ?: return@forEach

            // Slots with no macro or no supported keys produce no payload.
            val supportKeys = state.macroSupportKeyMap[supportKeyValue] ?: emptyList()
            if (supportKeys.isEmpty()) {
                return@forEach
            }

            result.add(
                MacroWritePayload(
                    supportKeyValue,
                    slotIndex,
                    candidate.clone(),
                    supportKeys,
                )
            )
        }

        return result
    }

    private fun MacroData.clone(): MacroData {
        return copy(
            macroData = macroData.map { step ->
                step.copy(stepStateList = step.stepStateList.toList())
            }
        )
    }

    fun applyTurboSettings() {
        viewModelScope.launch { applyTurboSettingsInternal() }
    }
}
