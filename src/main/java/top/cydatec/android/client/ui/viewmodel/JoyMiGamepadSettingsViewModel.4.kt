package top.cydatec.android.client.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import top.cydatec.android.client.data.BluetoothConnectionException
import top.cydatec.android.client.data.CommonBluetoothManager
import top.cydatec.android.client.data.JoyMiManager
import top.cydatec.android.client.data.adapters.JoyMiSDKAdapter
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.repositories.ProductRepository

/**
 * JoyMi 手柄设置界面ViewModel
 * 管理键位设置相关的状态和业务逻辑：键位配置、键盘映射、鼠标映射、媒体键映射、触屏映射、其他设置
 */
class JoyMiGamepadSettingsViewModel(
    application: Application,
) : AndroidViewModel(application) {

    private val productRepository: ProductRepository = ProductRepository(application)

    // ========== UI状态 ==========

    // 各设置模块的UI状态
    private val _keyUIState = MutableStateFlow(KeySettingState())
    private val _keyboardUIState = MutableStateFlow(KeyboardSettingState())
    private val _mouseUIState = MutableStateFlow(MouseSettingState())
    private val _mediaKeyUIState = MutableStateFlow(MediaKeySettingState())
    private val _touchUIState = MutableStateFlow(TouchSettingState())
    private val _otherUIState = MutableStateFlow(JoyMiOtherSettingState())

    // ========== Init ==========

    /**
     * 添加配置变更监听器
     */
    private fun addConfigChangedListener() {
        // collect on a StateFlow never returns, so each flow needs its own coroutine; all stop
        // when viewModelScope is cancelled.
        viewModelScope.launch {
            _keyUIState.collect(KeySettingCollector(this@JoyMiGamepadSettingsViewModel))
        }
        viewModelScope.launch {
            _keyboardUIState.collect(KeyboardSettingCollector(this@JoyMiGamepadSettingsViewModel))
        }
        viewModelScope.launch {
            _mouseUIState.collect(MouseSettingCollector(this@JoyMiGamepadSettingsViewModel))
        }
        viewModelScope.launch {
            _mediaKeyUIState.collect(MediaKeySettingCollector(this@JoyMiGamepadSettingsViewModel))
        }
        viewModelScope.launch {
            _touchUIState.collect(TouchSettingCollector(this@JoyMiGamepadSettingsViewModel))
        }
        viewModelScope.launch {
            _otherUIState.collect(OtherSettingCollector(this@JoyMiGamepadSettingsViewModel))
        }
    }

    // ========== 键位设置 ==========

    /**
     * 加载键位位置
     */
    private fun loadKeyPositions() {
        // Without device info no state changes; otherwise the same positions go to all five
        // layer-based states.
        CommonBluetoothManager.deviceInfoState.value?.let {
            val positions = productRepository.getGamepadKeyLayerPosition(it.pid, it.vid)
            _keyUIState.update { state -> state.copy(layerPositions = positions) }
            _keyboardUIState.update { state -> state.copy(layerPositions = positions) }
            _mouseUIState.update { state -> state.copy(layerPositions = positions) }
            _mediaKeyUIState.update { state -> state.copy(layerPositions = positions) }
            _touchUIState.update { state -> state.copy(layerPositions = positions) }
        }
    }

    /**
     * 加载键位变更配置
     */
    @Throws(BluetoothConnectionException::class)
    private suspend fun loadKeyChangeSettings() {
        val mode =
            if (JoyMiManager.deviceInfoState.value?.pid == "2001") "gp" else "xinput"
        val gamepadConfig = JoyMiManager.getGamepadConfig(mode)
        // If the config repeats a key, the last entry wins.
        val gamepadConfigMap = gamepadConfig.associateBy { it.key }

        // Key codes that don't convert to a GamepadKey are dropped, so the list can be shorter
        // than validGamepadKeys.
        val keyChangeList = JoyMiManager.validGamepadKeys.mapNotNull { keyCode ->
            val originalKey = JoyMiSDKAdapter.convertToGamepadKey(keyCode) ?: return@mapNotNull null
            // With no config entry, or a target that doesn't convert, the key maps to itself.
            val mappedKey = gamepadConfigMap[keyCode]?.let { config ->
                JoyMiSDKAdapter.convertToGamepadKey(config.gp)
            } ?: originalKey
            Pair(originalKey, mappedKey)
        }
        // Both lists start identical and differ only after later edits to keyChangeList.
        _keyUIState.value = _keyUIState.value.copy(
            originalKeyChangeList = keyChangeList,
            keyChangeList = keyChangeList
        )
    }

    /**
     * 更新按键绑定值
     */
    fun updateKeyBindingValue(beforeKey: GamepadKey, afterKey: GamepadKey) {
        viewModelScope.launch {
            // update may rerun this lambda on a concurrent change, so it must only build the new
            // state.
            _keyUIState.update {
                val newKeyChangeList = it.keyChangeList.toMutableList()
                // Only the first pair whose original key is beforeKey is replaced; if none
                // matches, the list keeps its contents.
                it.keyChangeList.find { pair ->
                    pair.first == beforeKey
                }?.let { pair ->
                    newKeyChangeList[it.keyChangeList.indexOf(pair)] =
                        Pair(beforeKey, afterKey)
                }
                it.copy(keyChangeList = newKeyChangeList)
            }
        }
    }

}
