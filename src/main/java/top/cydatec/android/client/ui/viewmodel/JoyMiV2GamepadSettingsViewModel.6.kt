package top.cydatec.android.client.ui.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import top.cydatec.android.client.data.CommonBluetoothManager
import top.cydatec.android.client.data.JoyMiSleepConfig
import top.cydatec.android.client.data.JoyMiV2Adapter
import top.cydatec.android.client.data.JoyMiV2Repository
import top.cydatec.android.client.data.model.JoystickData
import top.cydatec.android.client.data.model.MotorData

/**
 * View model for the JoyMi v2 gamepad settings: applies and resets joystick and
 * motor settings, and updates the macro settings and the macro recording state.
 */
class JoyMiV2GamepadSettingsViewModel(
    application: Application
) : AndroidViewModel(application) {

    companion object {
        private const val TAG = "JoyMiV2GamepadVM"
    }

    private val _joystickUIState = MutableStateFlow(JoystickSettingState())
    private val _otherUIState = MutableStateFlow(OtherSettingState())
    private val _macroUIState = MutableStateFlow(MacroSettingState())

    fun applyJoystickSettings() {
        viewModelScope.launch {
            val stickSettings = _joystickUIState.value.convertToJoystickData()
            val config = JoyMiV2Adapter.fromJoystickData(stickSettings)
            // In local mode the profile save counts as success. Otherwise both writes must
            // succeed, and the curve config is not sent if the first write fails.
            val applied = if (isLocalMode()) {
                saveCurrentStateToProfile()
                true
            } else {
                JoyMiV2Repository.setJoystickConfigs(config.first) &&
                    JoyMiV2Repository.setJoystickCurveConfigs(config.second)
            }
            // On failure isSettingsChanged stays true and joystickData keeps the last applied
            // values, so the change remains pending.
            if (!applied) return@launch

            _joystickUIState.update {
                it.copy(isSettingsChanged = false, joystickData = stickSettings)
            }
        }
    }

    fun resetJoystickSettings() {
        // The reset keeps the current center point and stick-presence flags. Only the tuning
        // values are replaced.
        val joyStickData = JoystickData(0, 0, 85, 85, 170, 170, 0, 0, 0, 0, 0, 85, 85, 170, 170, 0, 0)
        _joystickUIState.value = joyStickData.convertToJoystickSettingState().copy(
            isSettingsChanged = true,
            joystickCenterPoint = _joystickUIState.value.joystickCenterPoint,
            isHasLeftRock = _joystickUIState.value.isHasLeftRock,
            isHasRightRock = _joystickUIState.value.isHasRightRock
        )
        // The state must be assigned first, because apply reads _joystickUIState.value.
        applyJoystickSettings()
    }

    fun updateMotorIntensityValue(value: Int) {
        _otherUIState.update { state ->
            val motorData = state.motorData ?: MotorData(178, 178, 178, 178, 5)
            state.copy(
                motorData = motorData.copy(
                    leftMotor = value,
                    rightMotor = value,
                    leftTrigger = value,
                    rightTrigger = value,
                ),
                isSettingsChanged = true
            )
        }
    }

    fun updateAutoShutdownTimeValue(value: Int) {
        _otherUIState.update { state ->
            val motorData = state.motorData ?: MotorData(178, 178, 178, 178, 5)
            state.copy(
                motorData = motorData.copy(
                    autoSleepTime = JoyMiSleepConfig(value, value)
                        .normalized(state.supportsNeverShutdown)
                        .con
                ),
                isSettingsChanged = true
            )
        }
    }

    fun applyMotorSettings() {
        viewModelScope.launch {
            // With no motor data loaded there is nothing to apply.
            val motorData = _otherUIState.value.motorData ?: return@launch
            val config = JoyMiV2Adapter.fromMotorData(
                motorData,
                _otherUIState.value.supportsNeverShutdown
            )
            val applied = if (isLocalMode()) {
                saveCurrentStateToProfile()
                true
            } else {
                JoyMiV2Repository.setVibrationConfig(config.first) &&
                    JoyMiV2Repository.setSleepConfig(config.second)
            }
            if (!applied) return@launch
            // savedMotorData records what was last applied successfully.
            _otherUIState.update { it.copy(isSettingsChanged = false, savedMotorData = motorData) }
        }
    }

    fun resetMotorSettings() {
        _otherUIState.update {
            it.copy(
                motorData = MotorData(178, 178, 178, 178, 5),
                isSettingsChanged = true
            )
        }
        applyMotorSettings()
    }

    fun resetGamepadAxis() {
        Log.i(TAG, "JoyMi v2 axis calibration is not defined in protocol")
    }

    fun resetGamepadSettingsToDefault() {
        viewModelScope.launch {
            resetGamepadSettingsToDefaultAction()
        }
    }

    fun updateMacroSelectIndex(value: Int) {
        applyMacroState(value)
    }

    fun updateMacroLoopState(value: Boolean, loopInterval: Int) {
        _macroUIState.update {
            // With no macro loaded, only the saved flag is set.
            val macroData = it.macroData ?: return@update it.copy(isDataSaved = true)
            // A missing burst mode counts as 0x01, so it becomes 0x02 when looping and stays 0x01
            // otherwise.
            val currentBurst = macroData.burstMode ?: 1
            // Switch the burst mode to its looping or non-looping variant
            val newBurst = when (currentBurst) {
                // 0x05 is kept only while looping; turning the loop off drops it to 0x03, not back
                // to 0x05.
                0x03, 0x04 -> if (value) 0x04 else 0x03
                0x05 -> if (value) 0x05 else 0x03
                else -> if (value) 0x02 else 0x01
            }
            // The loop interval has a floor of 5, so 2 becomes 5. With looping off the loop count
            // is 0.
            val newLoopTimes = if (value) loopInterval.coerceAtLeast(5) else 0
            // A macro has a key if any step has a state above zero. The resolver gets this and the
            // loop count, so the stored trigger type can differ from newBurst.
            val isHasKey = macroData.macroData.any { step ->
                step.stepStateList.any { it > 0 }
            }
            it.copy(
                macroData = macroData.copy(
                    triggerMsg = newLoopTimes,
                    burstMode = JoyMiV2Adapter.resolveMacroTriggerType(
                        newBurst,
                        newLoopTimes,
                        isHasKey
                    )
                ),
                isDataSaved = true
            )
        }
    }

    fun prepareRecordData() {
        _macroUIState.update {
            val list = convertMacroDataToRecordingList(it.macroData, it.supportKeyList)
            it.copy(
                recordingKeyList = list,
                recordingKeyLinearList = it.recordKeyLinearList
            )
        }
    }

    fun updateMacroRecordState(isRecording: Boolean) {
        viewModelScope.launch {
            _macroUIState.update {
                // Starting a recording clears both recording lists. Stopping keeps them.
                it.copy(
                    isRecording = isRecording,
                    recordingKeyList = if (isRecording) emptyList() else it.recordingKeyList,
                    recordingKeyLinearList = if (isRecording) emptyList() else it.recordingKeyLinearList
                )
            }
            if (isRecording) {
                // The UI enters recording even when disconnected. The start command is sent only
                // if a device is connected.
                if (CommonBluetoothManager.isConnected()) {
                    launch(Dispatchers.IO) {
                        sendMacroRecordStart()
                    }
                }
            } else {
                // The last key's duration is finalized before the stop command is sent.
                updateLastKeyDuration()
                if (CommonBluetoothManager.isConnected()) {
                    launch(Dispatchers.IO) {
                        sendMacroRecordStop()
                    }
                }
            }
        }
    }

}
