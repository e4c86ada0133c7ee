package top.cydatec.android.client.ui.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import top.cydatec.android.client.data.JoyMiGamepadConfig
import top.cydatec.android.client.data.JoyMiKeyboardConfig
import top.cydatec.android.client.data.JoyMiManager
import top.cydatec.android.client.data.adapters.JoyMiSDKAdapter

class JoyMiGamepadSettingsViewModel(application: Application) : AndroidViewModel(application) {
    private var _profileId: String? = null
    private val _keyUIState = MutableStateFlow(KeySettingState())
    private val _keyboardUIState = MutableStateFlow(KeyboardSettingState())

    fun applyKeySettings() {
        viewModelScope.launch {
            try {
                val profileId = _profileId

                // A set _profileId selects edit mode, where settings are saved to the local
                // profile and nothing is written to the device.
                if (profileId != null) {
                    // 编辑模式：保存所有配置到本地
                    saveAllConfigsToProfile(profileId)

                    _keyUIState.update { it.copy(originalKeyList = it.keyChangeList) }
                    Log.i("JoyMiGamepadVM", "Key settings saved to local profile")
                } else {
                    // 正常模式：直接应用到设备
                    val finalConfigs = mutableListOf<JoyMiGamepadConfig>()

                    for ((from, to) in _keyUIState.value.keyChangeList) {
                        val fromSDK = JoyMiSDKAdapter.convertToSdkKeyValue(from)
                        val toSDK = JoyMiSDKAdapter.convertToSdkKeyValue(to)

                        // A source key with no SDK value is dropped from the write; a target with
                        // no SDK value falls back to the source, so that key maps to itself.
                        if (fromSDK != null) {
                            finalConfigs.add(
                                JoyMiGamepadConfig(key = fromSDK, gp = toSDK ?: fromSDK, null)
                            )
                        }
                    }

                    Log.d("JoyMiGamepadVM", "Applying key settings: ${finalConfigs.size} configs")
                    for (config in finalConfigs) {
                        Log.d("JoyMiGamepadVM", "Config: key=${config.key}, gp=${config.gp}")
                    }

                    val currentDevice = JoyMiManager.deviceInfoState.value
                    // Only a device whose pid is "2001" takes the single "gp" write; any other
                    // device, or no device info at all, takes the two-write path below.
                    val isBluetooth = currentDevice?.pid == "2001"

                    val success = if (isBluetooth) {
                        JoyMiManager.setGamepadConfig(finalConfigs, "gp")
                    } else {
                        // Both writes are always attempted even if the first fails, and overall
                        // success requires both to succeed.
                        val ok1 = JoyMiManager.setGamepadConfig(finalConfigs, "xinput")
                        // sleep 300ms
                        delay(300)
                        val ok2 = JoyMiManager.setGamepadConfig(finalConfigs, "dinput")
                        ok1 && ok2
                    }

                    if (success) {
                        Log.i("JoyMiGamepadVM", "Key settings applied successfully")
                        // The baseline moves only on success, so after a failed write the edited
                        // list still differs from originalKeyList.
                        _keyUIState.update { it.copy(originalKeyList = it.keyChangeList) }
                    } else {
                        Log.e("JoyMiGamepadVM", "Failed to apply key settings")
                    }
                }
            } catch (e: Exception) {
                // Errors are only logged, so both key lists keep their current values.
                Log.e("JoyMiGamepadVM", "Error applying key settings: ${e.message}", e)
            }
        }
    }

    fun resetKeySettings() {
        viewModelScope.launch {
            val originalMap = keyUIState.value.originalKeyList

            // 创建重置列表
            val defaultList =
                originalMap.map { (key, _) ->
                    key to key  // value = key
                }

            // This update lands before applyKeySettings runs, so the identity list is what gets
            // applied or saved.
            _keyUIState.update {
                it.copy(keyChangeList = defaultList)
            }
            // 立即应用到设备
            applyKeySettings()

        }
    }

    private suspend fun loadKeyboardSettings() {
        try {
            val configs = JoyMiManager.getKeyboardConfig()
            Log.d("JoyMiGamepadVM", "Loaded keyboard configs: ${configs.size} items")
            for (config in configs) {
                Log.d(
                    "JoyMiGamepadVM",
                    "Keyboard config: key=${config.key}, fn=${config.fn}, kb=${config.kb}"
                )
            }

            // 创建已定义按键的映射
            val definedMap = configs.associateBy { it.key }

            // 生成该设备所有有效的手柄按键
            val allValidKeys = JoyMiManager.getValidGamepadKeys()

            // Every valid key gets exactly one entry; loaded keys outside the valid set are
            // dropped, and for duplicate keys the last loaded entry wins.
            val completeConfigs = allValidKeys.map { keyCode ->
                definedMap[keyCode] ?: JoyMiKeyboardConfig(
                    key = keyCode,
                    fn = 0,
                    kb = listOf(0, 0)
                )
            }

            Log.d(
                "JoyMiGamepadVM",
                "Complete keyboard configs: ${completeConfigs.size} items (from ${configs.size} loaded)"
            )

            // Both lists are set to the same value, so no change is pending right after loading.
            _keyboardUIState.update {
                it.copy(
                    keyChangeList = completeConfigs,
                    originalKeyList = completeConfigs
                )
            }
            Log.i("JoyMiGamepadVM", "Keyboard settings loaded successfully")
        } catch (e: Exception) {
            Log.e("JoyMiGamepadVM", "Error loading keyboard settings: ${e.message}", e)

            // 即使加载异常，也生成该设备支持的所有按键的默认配置
            val allValidKeys = JoyMiManager.getValidGamepadKeys()
            // Falls back to a default entry for every valid key, the same default used above for
            // keys the device did not return.
            val defaultConfigs = allValidKeys.map { keyCode ->
                JoyMiKeyboardConfig(key = keyCode, fn = 0, kb = listOf(0, 0))
            }

            _keyboardUIState.update {
                it.copy(
                    keyChangeList = defaultConfigs,
                    originalKeyList = defaultConfigs
                )
            }
        }
    }

    fun applyKeyboardSettings() {
        viewModelScope.launch {
            try {
                val profileId = _profileId

                if (profileId != null) {
                    // 编辑模式：保存所有配置到本地
                    saveAllConfigsToProfile(profileId)
                    // isLoading is cleared only here and on a successful device write; a failure
                    // or exception leaves it unchanged.
                    _keyboardUIState.update { it.copy(isLoading = false, originalKeyList = it.keyChangeList) }
                    Log.i("JoyMiGamepadVM", "Keyboard settings saved to local profile")
                } else {
                    // 正常模式：直接应用到设备
                    val configs = _keyboardUIState.value.keyChangeList
                    Log.d("JoyMiGamepadVM", "Applying keyboard settings: ${configs.size} configs")
                    for (config in configs) {
                        Log.d(
                            "JoyMiGamepadVM",
                            "Keyboard config: key=${config.key}, fn=${config.fn}, kb=${config.kb}"
                        )
                    }
                    val success = JoyMiManager.setKeyboardConfig(configs)

                    if (success) {
                        Log.i("JoyMiGamepadVM", "Keyboard settings applied successfully")
                        _keyboardUIState.update { it.copy(isLoading = false, originalKeyList = it.keyChangeList) }
                    } else {
                        Log.e("JoyMiGamepadVM", "Failed to apply keyboard settings")
                    }
                }
            } catch (e: Exception) {
                Log.e("JoyMiGamepadVM", "Error applying keyboard settings: ${e.message}", e)
            }
        }
    }

}
