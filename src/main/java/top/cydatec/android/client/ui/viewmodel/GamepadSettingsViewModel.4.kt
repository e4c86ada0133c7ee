package top.cydatec.android.client.ui.viewmodel

import android.util.Log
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
import kotlinx.serialization.json.Json
import top.cydatec.android.client.data.model.CurveProfile
import top.cydatec.android.client.data.model.JoystickData
import top.cydatec.android.client.data.model.TriggerData

class GamepadSettingsViewModel : ViewModel(), OnReadDataListener, OnWriteDataListener, OnButtonStatusListener {

    /**
     * Holds the caller suspended in readJoystickData until a joystick reply resumes it. Only one
     * read can wait at a time, because a second read replaces the first.
     */
    private var readJoystickDataContinuation: CancellableContinuation<in JoystickData>? = null

    private var readTriggerDataContinuation: CancellableContinuation<in TriggerData>? = null

    private val _joystickUIState = MutableStateFlow(JoystickSettingState())

    private val _triggerUIState = MutableStateFlow(TriggerSettingState())

    fun updateJoystickDeadZoneValue(value: ClosedFloatingPointRange<Float>) {
        viewModelScope.launch {
            // Index 0 edits the first value of the pair, and any other index edits the second. The
            // other stick's value stays as it was.
            val newDeadZone = if (_joystickUIState.value.joystickSelectIndex == 0) {
                _joystickUIState.value.rockerDeadZone.copy(first = value)
            } else {
                _joystickUIState.value.rockerDeadZone.copy(second = value)
            }
            _joystickUIState.value = _joystickUIState.value.copy(
                rockerDeadZone = newDeadZone
            )
        }
    }

    fun updateJoystickCurveValue(value: CurveProfile) {
        viewModelScope.launch {
            // Uses the same index rule as the dead zone: 0 edits the first curve, and anything
            // else edits the second.
            val newCurve = if (_joystickUIState.value.joystickSelectIndex == 0) {
                _joystickUIState.value.rockerCurve.copy(first = value)
            } else {
                _joystickUIState.value.rockerCurve.copy(second = value)
            }
            _joystickUIState.value = _joystickUIState.value.copy(
                rockerCurve = newCurve
            )
            Log.i("GamepadSettingsViewModel", "updateJoystickCurveValue: $newCurve")
        }
    }

    private suspend fun readJoystickData(): JoystickData {
        return suspendCancellableCoroutine { continuation ->
            readJoystickDataContinuation = continuation
            BleUtils.getInstance().readDeviceRockerData()
        }
    }

    // Sends the current joystick settings to the device and records them as the applied data
    fun applyJoystickSettings() {
        viewModelScope.launch {
            val data = joystickUIState.value.convertToJoystickData()
            val jsonString = Json.encodeToString(JoystickData.serializer(), data)
            Log.i("GamepadSettingsViewModel", "applyJoystickSettings jsonString: $jsonString")
            BleUtils.getInstance().writeDeviceRockerData(jsonString)
            // This does not wait for a write callback. It is recorded as soon as the write call
            // returns.
            _joystickUIState.update { it.copy(joystickData = it.convertToJoystickData()) }
        }
    }

    fun resetJoystickSettings() {
        viewModelScope.launch {
            // Rebuilds the joystick state from default values. It keeps which sticks are present
            // and the center point, and keeps the selected index only when it is valid for the new
            // state.
            _joystickUIState.value =
                JoystickData(12, 12, 85, 85, 170, 170, 0, 0, 0, 12, 12, 85, 85, 170, 170, 0, 0)
                    .convertToJoystickSettingState()
                    .copy(
                        isHasLeftRock = joystickUIState.value.isHasLeftRock,
                        isHasRightRock = joystickUIState.value.isHasRightRock,
                        joystickCenterPoint = joystickUIState.value.joystickCenterPoint
                    )
                    .let {
                        it.copy(
                            joystickSelectIndex = it.validJoystickSelectIndex(
                                joystickUIState.value.joystickSelectIndex
                            )
                        )
                    }
            // Sends the defaults at once, so the device matches what is shown.
            applyJoystickSettings()
        }
    }

    fun updateTriggerDeadZoneValue(value: Pair<ClosedFloatingPointRange<Float>, ClosedFloatingPointRange<Float>>) {
        viewModelScope.launch {
            _triggerUIState.value = _triggerUIState.value.copy(
                deadZone = value
            )
        }
    }

    fun updateTriggerCurveValue(value: Pair<CurveProfile, CurveProfile>) {
        viewModelScope.launch {
            _triggerUIState.value = _triggerUIState.value.copy(
                curveProfile = value.copy()
            )
        }
    }

    private suspend fun readTriggerData(): TriggerData {
        return suspendCancellableCoroutine { continuation ->
            readTriggerDataContinuation = continuation
            BleUtils.getInstance().readDeviceTriggerData()
        }
    }

    // Sends the current trigger settings to the device and records them as the applied data
    fun applyTriggerSettings() {
        viewModelScope.launch {
            val data = triggerUIState.value.convertToTriggerData()
            val jsonString = Json.encodeToString(TriggerData.serializer(), data)
            Log.i("GamepadSettingsViewModel", "applyTriggerSettings jsonString: $jsonString")
            BleUtils.getInstance().writeDeviceTriggerData(jsonString)
            _triggerUIState.update { it.copy(triggerData = it.convertToTriggerData()) }
        }
    }

    fun resetTriggerSettings() {
        viewModelScope.launch {
            // Default trigger values, keeping the current center point.
            _triggerUIState.value =
                TriggerData(10, 10, 85, 85, 170, 170, 0, 10, 10, 85, 85, 170, 170)
                    .convertToTriggerSettingState().copy(
                        triggerCenterPoint = triggerUIState.value.triggerCenterPoint
                    )
            // Sends the defaults straight away.
            applyTriggerSettings()
        }
    }

}
