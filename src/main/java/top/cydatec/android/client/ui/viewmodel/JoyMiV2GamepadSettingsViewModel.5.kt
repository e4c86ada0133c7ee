package top.cydatec.android.client.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.ranges.ClosedFloatingPointRange
import top.cydatec.android.client.data.HidConsumerKey
import top.cydatec.android.client.data.JoyMiMediaKeyConfig
import top.cydatec.android.client.data.JoyMiTouchConfig
import top.cydatec.android.client.data.JoyMiV2RemapConfig
import top.cydatec.android.client.data.JoyMiV2Repository
import top.cydatec.android.client.data.model.CurveProfile
import top.cydatec.android.client.data.model.GamepadTurboKey
import top.cydatec.android.client.data.model.GamepadTurboKeyState
import top.cydatec.android.client.data.model.TurboSpeed

/**
 * Holds four independent settings screens. Each keeps an edited copy beside a last-applied copy,
 * and hasChanges tracks whether they differ.
 */
class JoyMiV2GamepadSettingsViewModel(application: Application) : AndroidViewModel(application) {

    private val _mediaKeyUIState = MutableStateFlow(MediaKeySettingState())
    private val _touchUIState = MutableStateFlow(TouchSettingState())
    private val _joystickUIState = MutableStateFlow(JoystickSettingState())
    private val _turboUIState = MutableStateFlow(KeyTurboSettingState())

    // ==================== 媒体按键设置方法 ====================

    fun updateMediaKeyConfig(keyValue: Int, hidConsumerKeys: List<HidConsumerKey>) {
        _mediaKeyUIState.update { state ->
            // 如果没有传入任何消费者键值，则清除该按键的配置（消费者键值为0）
            // 否则取第一个消费者键值作为该按键的配置
            val consumerKeys = hidConsumerKeys
                .map { it.usageId }
                .distinct()
                .take(1)

            val configToAdd = state.keyChangeList.upsertMediaByKey(keyValue) {
                JoyMiMediaKeyConfig(
                    keyValue,
                    if (consumerKeys.isNotEmpty()) consumerKeys[0] else 0,
                    0
                )
            }
            // Comparing with the last-applied list means editing back to the original values
            // clears hasChanges again.
            state.copy(
                keyChangeList = configToAdd,
                hasChanges = configToAdd != state.originalKeyList
            )
        }
    }

    fun applyMediaKeySettings() {
        // 媒体按键转换为重映射配置，模式为 2
        val configs = buildConsumerModeRemapConfigs()
        // Media keys are sent as remap mode 2. Turbo uses mode 4 through the same helper.
        applyRemapSettings(2, configs) {
            _mediaKeyUIState.update { state ->
                state.copy(
                    originalKeyList = state.keyChangeList,
                    hasChanges = false
                )
            }
        }
    }

    fun resetMediaKeySettings() {
        val keys = getConfigurableKeyValues()
        val configs = keys.map { key ->
            // 使用 0 作为默认值，表示清除该按键的消费者键值配置
            JoyMiMediaKeyConfig(key, 0)
        }
        // Every configurable key is reset to consumer value 0. hasChanges is forced true so the
        // reset is sent even when nothing differs.
        _mediaKeyUIState.update { state ->
            state.copy(
                keyChangeList = configs,
                hasChanges = true
            )
        }
        applyMediaKeySettings()
    }

    // ==================== 触屏按键设置方法 ====================

    fun updateTouchConfigList(touchConfigs: List<JoyMiTouchConfig>) {
        val allowedKeys = getConfigurableTouchKeyValues().toSet()
        _touchUIState.update { state ->
            val filtered = touchConfigs.filter { it.key in allowedKeys }
            state.copy(
                keyChangeList = filtered,
                hasChanges = filtered != state.originalKeyList
            )
        }
    }

    fun applyTouchSettings() {
        viewModelScope.launch {
            val allowedKeys = getConfigurableTouchKeyValues().toSet()
            val state = _touchUIState.value
            // The list is filtered again at apply time, so only configurable keys are saved or
            // sent.
            val filtered = state.keyChangeList.filter { it.key in allowedKeys }

            // In local mode only originalKeyList takes the filtered list. The remote branch also
            // replaces keyChangeList.
            if (isLocalMode()) {
                saveCurrentStateToProfile()
                _touchUIState.update { s ->
                    s.copy(originalKeyList = filtered, hasChanges = false)
                }
            } else {
                val success = JoyMiV2Repository.setTouchConfigs(filtered)
                // On failure both lists stay as they were, so hasChanges remains true and the user
                // can retry.
                if (success) {
                    _touchUIState.update { s ->
                        s.copy(
                            keyChangeList = filtered,
                            originalKeyList = filtered,
                            hasChanges = false
                        )
                    }
                }
            }
        }
    }

    /**
     * 标记触屏按键配置已应用
     */
    fun markTouchSettingsApplied() {
        // This marks the current edits as applied without saving or sending anything.
        _touchUIState.update { state ->
            state.copy(originalKeyList = state.keyChangeList, hasChanges = false)
        }
    }

    fun resetTouchSettings() {
        val keys = getConfigurableTouchKeyValues()
        val configs = keys.map { key ->
            JoyMiTouchConfig(key = key, gpKey = 14, type = 0, option = 0)
        }
        _touchUIState.update { state ->
            state.copy(
                keyChangeList = configs,
                hasChanges = true
            )
        }
        applyTouchSettings()
    }

    // ==================== 连发 & 宏设置方法 ====================

    fun updateTurboKey(turboKey: GamepadTurboKey) {
        _turboUIState.update { state ->
            val newList = state.keyTurboData.first.map { key ->
                if (key.key == turboKey.key) turboKey else key
            }
            // Only the entry with the matching key is replaced and the speed is kept. An unknown
            // key leaves the list unchanged.
            val newTurboData = Pair(newList, state.keyTurboData.second)
            state.copy(
                keyTurboData = newTurboData,
                hasChanges = newTurboData != state.originalKeyTurboData
            )
        }
    }

    fun updateTurboSpeedValue(value: Int) {
        _turboUIState.update { state ->
            val newTurboData = state.keyTurboData.first to TurboSpeed.fromInt(value)
            state.copy(
                keyTurboData = newTurboData,
                hasChanges = newTurboData != state.originalKeyTurboData
            )
        }
    }

    fun applyTurboSettings() {
        val configs = buildGamepadModeRemapConfigs()
        applyRemapSettings(4, configs) {
            _turboUIState.update { state ->
                state.copy(
                    originalKeyTurboData = state.keyTurboData,
                    hasChanges = false
                )
            }
        }
    }

    fun resetTurboSettings() {
        _turboUIState.update { state ->
            val newList = state.keyTurboData.first.map { key ->
                // 重置为OFF状态
                key.copy(state = GamepadTurboKeyState.OFF)
            }
            // Reset turns every key OFF and sets speed S1, then applies immediately.
            val newTurboData = newList to TurboSpeed.S1
            state.copy(
                keyTurboData = newTurboData,
                hasChanges = true
            )
        }
        applyTurboSettings()
    }

    // ==================== Helper ====================

    private fun applyRemapSettings(
        mode: Int,
        configs: List<JoyMiV2RemapConfig>,
        onSuccess: () -> Unit
    ) {
        viewModelScope.launch {
            // Local mode saves to the profile and always counts as success. Otherwise onSuccess
            // runs only when the repository reports success.
            if (isLocalMode()) {
                saveCurrentStateToProfile()
                onSuccess()
                return@launch
            }

            val success = JoyMiV2Repository.setRemapConfigs(configs, mode)
            if (success) {
                onSuccess()
            }
        }
    }

    // ==================== 摇杆方向设置方法 ====================

    fun updateJoystickSideSelectValue(value: Int) {
        _joystickUIState.update {
            // 只使用本地缓存，不触发 API 读取
            it.copy(
                joystickSelectIndex = it.validJoystickSelectIndex(value)
            )
        }
    }

    fun updateJoystickXAxisValue(value: Boolean) {
        // The index is read once before updating. Index 0 writes the first half of each pair and
        // any other index writes the second.
        val index = _joystickUIState.value.validJoystickSelectIndex()
        // 只使用本地缓存，不触发 API 读取
        _joystickUIState.update {
            val newValue = if (index == 0) {
                Pair(value, it.isXAxisChanged.second)
            } else {
                Pair(it.isXAxisChanged.first, value)
            }
            // hasChanges is set true unconditionally, even if the value is unchanged. Unlike the
            // other screens, it is never compared with an original.
            it.copy(
                isXAxisChanged = newValue,
                hasChanges = true,
            )
        }
    }

    fun updateJoystickYAxisValue(value: Boolean) {
        val index = _joystickUIState.value.validJoystickSelectIndex()
        // 只使用本地缓存，不触发 API 读取
        _joystickUIState.update {
            val newValue = if (index == 0) {
                Pair(value, it.isYAxisChanged.second)
            } else {
                Pair(it.isYAxisChanged.first, value)
            }
            it.copy(
                isYAxisChanged = newValue,
                hasChanges = true,
            )
        }
    }

    fun updateJoystickDeadZoneValue(value: ClosedFloatingPointRange<Float>) {
        val index = _joystickUIState.value.validJoystickSelectIndex()
        // 只使用本地缓存，不触发 API 读取
        _joystickUIState.update {
            val newValue = if (index == 0) {
                Pair(value, it.rockerDeadZone.second)
            } else {
                Pair(it.rockerDeadZone.first, value)
            }
            it.copy(
                rockerDeadZone = newValue,
                hasChanges = true,
            )
        }
    }

    fun updateJoystickCurveValue(value: CurveProfile) {
        val index = _joystickUIState.value.validJoystickSelectIndex()
        _joystickUIState.update {
            val newValue = if (index == 0) {
                Pair(value, it.rockerCurve.second)
            } else {
                Pair(it.rockerCurve.first, value)
            }
            it.copy(
                rockerCurve = newValue,
                hasChanges = true,
            )
        }
    }

}
