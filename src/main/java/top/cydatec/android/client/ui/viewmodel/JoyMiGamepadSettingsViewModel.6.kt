package top.cydatec.android.client.ui.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import top.cydatec.android.client.data.JoyMiKeyboardConfig
import top.cydatec.android.client.data.JoyMiManager
import top.cydatec.android.client.data.JoyMiMouseConfig

/**
 * This file is an excerpt of a larger view model. It holds the keyboard and mouse
 * settings handling: resetting each set to defaults, editing single entries,
 * loading mouse configs and applying or saving them.
 *
 * Members used here but declared elsewhere in the class:
 *   private suspend fun saveAllConfigsToProfile(profileId: String)
 *   fun applyKeyboardSettings()
 */
class JoyMiGamepadSettingsViewModel(application: Application) : AndroidViewModel(application) {

    private companion object {
        private const val TAG = "JoyMiGamepadVM"
    }

    private val _keyboardUIState = MutableStateFlow(KeyboardSettingState())
    private val _mouseUIState = MutableStateFlow(MouseSettingState())
    private var _profileId: String? = null

    /**
     * 重置键盘设置到默认值
     */
    fun resetKeyboardSettings() {
        viewModelScope.launch {
            try {
                val validKeys = JoyMiManager.getValidGamepadKeys()
                // There is one entry per valid key, with fn 0 and kb [0, 0]. An empty key set
                // yields an empty list.
                val defaultConfigs = validKeys.map { key ->
                    JoyMiKeyboardConfig(
                        key = key,
                        fn = 0,
                        kb = listOf(0, 0)
                    )
                }

                Log.d(TAG, "Resetting keyboard settings to default")

                // The defaults are placed in state before the save call that follows.
                _keyboardUIState.update { state ->
                    state.copy(
                        isDefault = true,
                        keyChangeList = defaultConfigs
                    )
                }

                // 自动保存默认设置
                applyKeyboardSettings()
            } catch (e: Exception) {
                // If the key lookup throws, the state is left unchanged and nothing is saved.
                Log.e(TAG, "Error resetting keyboard settings: ${e.message}", e)
            }
        }
    }

    /**
     * 更新键盘配置（UI层）
     */
    fun updateKeyboardConfig(keyValue: Int, fn: Int, kb: List<Int>) {
        viewModelScope.launch {
            // update may run this lambda more than once under contention, so the new list is
            // always built from the state passed in.
            _keyboardUIState.update { state ->
                val newList = state.keyChangeList.toMutableList()
                // indexOfFirst returns -1 for an unknown key, so that key is appended. A known key
                // is replaced in place, so list order is kept.
                val keyIndex = newList.indexOfFirst { it.key == keyValue }
                val newConfig = JoyMiKeyboardConfig(key = keyValue, fn = fn, kb = kb)

                if (keyIndex >= 0) {
                    newList[keyIndex] = newConfig
                } else {
                    newList.add(newConfig)
                }

                state.copy(
                    keyChangeList = newList
                )
            }
        }
    }

    /**
     * 加载鼠标设置
     */
    private suspend fun loadMouseSettings() {
        try {
            val storedConfigs = JoyMiManager.getMouseConfig()
            Log.d(TAG, "Loaded mouse configs: ${storedConfigs.size} items")
            for (config in storedConfigs) {
                Log.d(
                    TAG,
                    "Mouse config: key=${config.key}, but=${config.but}, w=${config.w}, x=${config.x}, y=${config.y}"
                )
            }
            // associateBy keeps the last stored config for a duplicate key. Stored keys outside
            // the valid set are dropped, and the result follows the order of validKeys.
            val storedConfigMap = storedConfigs.associateBy { it.key }
            val validKeys = JoyMiManager.getValidGamepadKeys()

            // A valid key with no stored entry gets zeros for every field, while a reset uses
            // nulls.
            val mouseConfigs = validKeys.map { key ->
                storedConfigMap[key] ?: JoyMiMouseConfig(
                    key = key,
                    but = 0,
                    w = 0,
                    x = 0,
                    y = 0
                )
            }

            // Both lists start out holding the same loaded list.
            _mouseUIState.update { state ->
                state.copy(
                    keyChangeList = mouseConfigs,
                    mouseConfigList = mouseConfigs
                )
            }
            Log.i(TAG, "Mouse settings loaded successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Error loading mouse settings: ${e.message}", e)
            // On any failure both lists are cleared, so earlier entries are not shown as if they
            // were loaded.
            _mouseUIState.update { state ->
                state.copy(keyChangeList = emptyList(), mouseConfigList = emptyList())
            }
        }
    }

    /**
     * 应用鼠标设置
     * 有本地配置档时保存到配置档，否则把 keyChangeList 写入设备
     */
    fun applyMouseSettings() {
        viewModelScope.launch {
            try {
                // Read once into a local so the null check and the save both see the same profile
                // id.
                val profileId = _profileId
                if (profileId != null) {
                    saveAllConfigsToProfile(profileId)
                    _mouseUIState.update { state ->
                        state.copy(isDefault = false, keyChangeList = state.keyChangeList)
                    }
                    Log.i(TAG, "Mouse settings saved to local profile")
                } else {
                    val mouseConfigs = _mouseUIState.value.keyChangeList
                    Log.d(TAG, "Applying mouse settings: ${mouseConfigs.size} configs")
                    for (config in mouseConfigs) {
                        Log.d(
                            TAG,
                            "Mouse config: key=${config.key}, but=${config.but}, w=${config.w}, x=${config.x}, y=${config.y}"
                        )
                    }
                    // On a false result, neither the state nor isDefault is touched. Only the
                    // error is logged.
                    if (JoyMiManager.setMouseConfig(mouseConfigs)) {
                        Log.i(TAG, "Mouse settings applied successfully")
                        _mouseUIState.update { state ->
                            state.copy(isDefault = false, keyChangeList = state.keyChangeList)
                        }
                    } else {
                        Log.e(TAG, "Failed to apply mouse settings")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error applying mouse settings: ${e.message}", e)
            }
        }
    }

    /**
     * 重置鼠标设置到默认值
     */
    fun resetMouseSettings() {
        viewModelScope.launch {
            try {
                val validKeys = JoyMiManager.getValidGamepadKeys()
                val defaultConfigs = validKeys.map { key ->
                    JoyMiMouseConfig(
                        key = key,
                        but = null,
                        w = null,
                        x = null,
                        y = null
                    )
                }

                Log.d(TAG, "Resetting mouse settings to default")

                // Only mouseConfigList and isDefault are replaced. keyChangeList stays as it was.
                _mouseUIState.update { state ->
                    state.copy(
                        isDefault = true,
                        mouseConfigList = defaultConfigs
                    )
                }

                // 自动保存默认设置
                applyMouseSettings()
            } catch (e: Exception) {
                Log.e(TAG, "Error resetting mouse settings: ${e.message}", e)
            }
        }
    }

    /**
     * 更新鼠标配置（UI层）
     */
    fun updateMouseConfig(keyValue: Int, mouseConfig: JoyMiMouseConfig) {
        viewModelScope.launch {
            // This builds on keyChangeList but stores the result in mouseConfigList. keyChangeList
            // itself is not changed here.
            _mouseUIState.update { state ->
                val newList = state.keyChangeList.toMutableList()
                val keyIndex = newList.indexOfFirst { it.key == keyValue }
                val newConfig = mouseConfig.copy(key = keyValue)

                if (keyIndex >= 0) {
                    newList[keyIndex] = newConfig
                } else {
                    newList.add(newConfig)
                }

                state.copy(
                    mouseConfigList = newList
                )
            }
        }
    }
}
