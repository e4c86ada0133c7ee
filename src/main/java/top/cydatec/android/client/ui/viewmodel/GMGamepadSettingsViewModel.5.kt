package top.cydatec.android.client.ui.viewmodel

import android.util.Log
import androidx.compose.ui.unit.IntOffset
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quavetro.platform.kr.model.MacroPoint
import com.quavetro.platform.kr.model.MacroTrigger2
import com.quavetro.platform.kr.response.MacroHandleConfigRsp
import com.dorravo.sdk.util.common.BleUtils
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import top.cydatec.android.client.R
import top.cydatec.android.client.data.adapters.GMacroSDKAdapter
import top.cydatec.android.client.data.model.CurveProfile
import top.cydatec.android.client.data.model.JoystickData
import top.cydatec.android.client.data.model.TriggerData
import top.cydatec.android.client.data.repositories.GMacroProfileRepository
import top.cydatec.android.client.utils.UIText

class GMGamepadSettingsViewModel : ViewModel(){
    companion object {
        private const val TAG = "GMGamepadSettingsViewModel"
    }

    private var macroHandleConfig: MacroHandleConfigRsp? = null
    /**
     * These lateinit fields must be assigned before any public method runs; reading one earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var _joystickUIState: MutableStateFlow<JoystickSettingState>
    private lateinit var gMacroProfileRepository: GMacroProfileRepository
    private lateinit var _triggerUIState: MutableStateFlow<TriggerSettingState>
    val triggerUIState: StateFlow<TriggerSettingState> get() = _triggerUIState

    /**
     * 重置摇杆设置为默认值
     */
    fun resetJoystickSettings() {
        viewModelScope.launch {
            // 1. 创建默认的摇杆数据
            val defaultSettings =
                JoystickData(
                    leftJoystickMinDeadZone = 12,
                    leftJoystickMaxDeadZone = 12,
                    leftJoystickCurveX1 = 0x55,
                    leftJoystickCurveY1 = 0x55,
                    leftJoystickCurveX2 = 0xAA,
                    leftJoystickCurveY2 = 0xAA,
                    leftJoystickCurveType = 0x00,
                    leftJoystickCurveIndex = 0x00,
                    leftJoystickCenterIndex = 0x00,
                    rightJoystickMinDeadZone = 12,
                    rightJoystickMaxDeadZone = 12,
                    rightJoystickCurveX1 = 0x55,
                    rightJoystickCurveY1 = 0x55,
                    rightJoystickCurveX2 = 0xAA,
                    rightJoystickCurveY2 = 0xAA,
                    rightJoystickCurveType = 0x00,
                    rightJoystickCurveIndex = 0x00,
                )

            // 2. 保留当前的摇杆中心点
            _joystickUIState.value = defaultSettings.convertToJoystickSettingState().copy(
                joystickCenterPoint = joystickUIState.value.joystickCenterPoint,
            )
            // 3. 应用设置到设备
            applyJoystickSettings()
        }
    }

    /**
     * With no config or no trigger data, this returns after logging and leaves the trigger state
     * unchanged.
     */
    private fun loadTriggerData() {
        val trigger: MacroTrigger2? = macroHandleConfig?.macroTrigger
        if (trigger == null) {
            Log.e(TAG, "trigger data is null")
            return
        }

        val triggerData = GMacroSDKAdapter.extractTriggerData(trigger)
        if (triggerData == null) {
            Log.e(TAG, "Failed to extract trigger data")
            return
        }

        // 使用原子更新方式
        _triggerUIState.update {
            // Each stored dead zone is halved to give the slider range. For example, min 12 and
            // max 12 give 6.0..94.0.
            it.copy(
                false,
                triggerData = triggerData,
                triggerDeadZoneValue = Pair(
                    (triggerData.leftTriggerMinDeadZone / 2.0f)..(100.0f - triggerData.leftTriggerMaxDeadZone / 2.0f),
                    (triggerData.rightTriggerMinDeadZone / 2.0f)..(100.0f - triggerData.rightTriggerMaxDeadZone / 2.0f),
                ),
                triggerCurveValue = Pair(
                    CurveProfile(
                        UIText.StringResource(id = R.string.text_profile_custom),
                        Pair(
                            IntOffset(triggerData.leftTriggerX1, triggerData.leftTriggerY1),
                            IntOffset(triggerData.leftTriggerX2, triggerData.leftTriggerY2),
                        ),
                    ),
                    CurveProfile(
                        UIText.StringResource(id = R.string.text_profile_custom),
                        Pair(
                            IntOffset(triggerData.rightTriggerX1, triggerData.rightTriggerY1),
                            IntOffset(triggerData.rightTriggerX2, triggerData.rightTriggerY2),
                        ),
                    ),
                ),
            )
        }
        Log.d(TAG, "Trigger data loaded successfully")
    }

    /**
     * 应用扳机设置到设备
     */
    fun applyTriggerSettings() {
        // The Boolean result is dropped here, so a failure shows only in the log.
        viewModelScope.launch {
            applyTriggerSettingsInternal()
        }
    }

    /**
     * 应用扳机设置的内部实现
     * @return true表示设置成功，false表示设置失败
     */
    private suspend fun applyTriggerSettingsInternal(): Boolean {
        val gMacroTriggerData: TriggerData =
            triggerUIState.value.convertToTriggerData()
        // This uses integer division, so odd values truncate: a min of 13 gives 6, while
        // loadTriggerData shows 6.5.
        val leftStart = gMacroTriggerData.leftTriggerMinDeadZone / 2
        val leftEnd = 100 - gMacroTriggerData.leftTriggerMaxDeadZone / 2
        val rightStart = gMacroTriggerData.rightTriggerMinDeadZone / 2
        val rightEnd = 100 - gMacroTriggerData.rightTriggerMaxDeadZone / 2

        // The three device writes run in order and stop at the first failure. Writes that already
        // succeeded are not rolled back.
        var success =
            gMacroProfileRepository.setMacroTrigger(leftStart, leftEnd, rightStart, rightEnd)
        if (!success) {
            Log.e(TAG, "Failed to set base trigger settings")
            return false
        }

        var inputPoint = MacroPoint().apply {
            // Curve coordinates are scaled from 0..0xFF to 0..100 with truncation. For example,
            // 0x55 (85) becomes 33 and 0xAA (170) becomes 66.
            x_axis = gMacroTriggerData.leftTriggerX1 * 100 / 0xFF
            y_axis = gMacroTriggerData.leftTriggerY1 * 100 / 0xFF
        }
        var outputPoint = MacroPoint().apply {
            x_axis = gMacroTriggerData.leftTriggerX2 * 100 / 0xFF
            y_axis = gMacroTriggerData.leftTriggerY2 * 100 / 0xFF
        }

        success = gMacroProfileRepository.setMacroTriggerPoint(3, 2, listOf(inputPoint, outputPoint))
        if (!success) {
            Log.e(TAG, "Failed to set left trigger curve")
            return false
        }

        inputPoint = MacroPoint().apply {
            x_axis = gMacroTriggerData.rightTriggerX1 * 100 / 0xFF
            y_axis = gMacroTriggerData.rightTriggerY1 * 100 / 0xFF
        }
        outputPoint = MacroPoint().apply {
            x_axis = gMacroTriggerData.rightTriggerX2 * 100 / 0xFF
            y_axis = gMacroTriggerData.rightTriggerY2 * 100 / 0xFF
        }

        success = gMacroProfileRepository.setMacroTriggerPoint(4, 2, listOf(inputPoint, outputPoint))
        if (!success) {
            Log.e(TAG, "Failed to set right trigger curve")
            return false
        }

        // triggerData is replaced only after all three writes succeed, so after a failure it still
        // holds the last applied values.
        _triggerUIState.update {
            it.copy(
                false,
                triggerData = gMacroTriggerData,
            )
        }
        Log.d(TAG, "Trigger settings applied successfully")
        return true
    }
    /**
     * 将当前扳机设置写入设备并同步状态
     */
    fun resetTriggerSettings() {
        viewModelScope.launch {
            val currentState = triggerUIState.value
            val defaultSettings = currentState.convertToTriggerData()

            // The current state is written, not fixed defaults. The write's outcome is not
            // checked, and the state is updated either way.
            val jsonString = Json.encodeToString(defaultSettings)
            Log.i("GamepadSettingsViewModel", "applyTriggerSettings jsonString: $jsonString")
            BleUtils.getInstance().writeDeviceTriggerData(jsonString)
            _triggerUIState.update {
                it.copy(
                    triggerData = it.convertToTriggerData(),
                )
            }
        }
    }

    fun updateTriggerDeadZoneValue(value: Pair<ClosedFloatingPointRange<Float>, ClosedFloatingPointRange<Float>>) {
        viewModelScope.launch {
            _triggerUIState.value = _triggerUIState.value.copy(
                triggerDeadZoneValue = value,
            )
        }
    }

    fun updateTriggerCurveValue(value: Pair<CurveProfile, CurveProfile>) {
        viewModelScope.launch {
            // Pair.copy() makes a new Pair, but it still holds the same two CurveProfile objects.
            _triggerUIState.value = _triggerUIState.value.copy(
                triggerCurveValue = value.copy(),
            )
        }
    }
}
