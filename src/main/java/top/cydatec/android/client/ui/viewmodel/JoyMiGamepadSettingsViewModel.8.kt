package top.cydatec.android.client.ui.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import top.cydatec.android.client.data.JoyMiManager
import top.cydatec.android.client.data.JoyMiSleepConfig
import top.cydatec.android.client.data.JoyMiTouchConfig

// This file shows one part of the view model class: the touch and other-settings
// actions that load, apply, update and reset the gamepad configuration state.
// Members used here but declared elsewhere in the class:
//   private suspend fun saveAllConfigsToProfile(profileId: String)
class JoyMiGamepadSettingsViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private const val TAG = "JoyMiGamepadVM"
    }

    private var _profileId: String? = null


    private val _touchUIState = MutableStateFlow(TouchSettingState())

    private val _otherUIState = MutableStateFlow(JoyMiOtherSettingState())


    fun updateTouchConfigList(touchConfigs: List<JoyMiTouchConfig>) {
        viewModelScope.launch {
            // Keys outside the valid set are dropped. Duplicates and order are kept.
            val validKeys = JoyMiManager.getValidTouchGamepadKeys().toSet()
            _touchUIState.update { currentState -> // 直接使用 _touchUIState
                val filteredList = touchConfigs.filter { it.key in validKeys }
                currentState.copy(keyChangeList = filteredList)
            }
        }
    }

    //应用触屏设置到设备
    fun applyTouchSettings() {
        viewModelScope.launch {
            try {
                // 从 _touchUIState 中获取当前要应用的配置
                val validKeys = JoyMiManager.getValidTouchGamepadKeys().toSet()
                // Filtered again at apply time, so keys no longer in the valid set are never sent.
                val configsToApply = _touchUIState.value.keyChangeList.filter { it.key in validKeys }

                Log.d(TAG, "Applying touch settings: ${configsToApply.size} configs")
                configsToApply.forEach { config ->
                    Log.d(TAG, "Touch config: key=${config.key}, x=${config.x}, y=${config.y}")
                }

                if (JoyMiManager.setTouchConfig(configsToApply)) {
                    Log.i(TAG, "Touch settings applied successfully")
                    // The copy uses positional arguments, so reordering TouchSettingState's
                    // constructor parameters would silently change what is stored here.
                    _touchUIState.update { // 直接使用 _touchUIState
                        // containerSet 设为 false，并把当前列表记为已应用的列表
                        it.copy(false, it.keyChangeList)
                    }
                } else {
                    // On failure the state is left as is, so containerSet and the pending list
                    // survive for a retry.
                    Log.e(TAG, "Failed to apply touch settings")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error applying touch settings: ${e.message}", e)
            }
        }
    }

    //重置触屏设置为默认值，并应用到设备
    fun resetTouchSettings() {
        viewModelScope.launch {
            try {
                val validKeys = JoyMiManager.getValidTouchGamepadKeys()
                val defaultConfigs = validKeys.map { JoyMiTouchConfig(it, 0, x = 0, y = 0) }

                Log.d(TAG, "Resetting touch settings to default")

                _touchUIState.update { // 直接使用 _touchUIState
                    it.copy(containerSet = true,keyChangeList = defaultConfigs ) // containerSet 标记为 true 表示重置
                }
                // applyTouchSettings starts its own coroutine, which reads _touchUIState.value
                // only when it runs, after the update above, so it sends these defaults filtered
                // by valid keys again.
                applyTouchSettings() // 调用 applyTouchSettings，它会读取上面更新到 _touchUIState 的 defaultConfigs

            } catch (e: Exception) {
                Log.e(TAG, "Error resetting touch settings: ${e.message}", e)
            }
        }
    }


    /**
     * Runs in the caller's scope. Failures are only logged, leaving the previous state.
     */
    suspend fun loadOtherSettings() {
        try {
            // Loaded first because supportsNeverShutdown is read right after.
            JoyMiManager.ensureDeviceInfoLoaded()
            val supportsNeverShutdown = JoyMiManager.supportsNeverShutdown()
            // A null sleep config leaves the state unchanged. Otherwise original and current are
            // set equal, so nothing shows as pending.
            JoyMiManager.getSleepConfig()?.let { config ->
                val normalizedConfig = config.normalized(supportsNeverShutdown)
                Log.d(TAG, "Loaded other settings: $normalizedConfig")
                _otherUIState.update {
                    it.copy(
                        supportsNeverShutdown = supportsNeverShutdown,
                        originalOtherSettings = normalizedConfig,
                        otherSettings = normalizedConfig
                    )
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error loading other settings: ${e.message}", e)
        }
    }

    //应用其他设置到设备
    fun applyOtherSettings() {
        viewModelScope.launch {
            try {
                // 检查 _profileId 的当前值
                val currentProfileId = _profileId
                // With a profile, the device is never written. The settings go only to the
                // profile, and the early return skips setSleepConfig.
                if (currentProfileId != null) {
                //有ID，保存整个配置到ID对于的文件中
                saveAllConfigsToProfile(_profileId!!)
                    // 在保存配置文件模式下，认为设置了即“已应用”（到文件）
                    _otherUIState.update {
                        it.copy(hasOtherChanged = false, originalOtherSettings = it.otherSettings)
                    }
                    Log.i(TAG, "Other settings saved to local profile")
                    return@launch

                }
                // 只有在没有 Profile ID 时才使用 Manager 应用
                val configToApply = _otherUIState.value.otherSettings.normalized(_otherUIState.value.supportsNeverShutdown)
                Log.d(TAG, "Applying other settings: $configToApply")

                if (JoyMiManager.setSleepConfig(configToApply)) {
                    Log.i(TAG, "Other settings applied successfully")
                    _otherUIState.update { // 直接使用 _otherUIState
                        it.copy(hasOtherChanged = false, originalOtherSettings = it.otherSettings)
                    }
                } else {
                    Log.e(TAG, "Failed to apply other settings")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error applying other settings: ${e.message}", e)
            }
        }
    }

    //当其他设置 UI 发生更改时，更新 _otherUIState
    fun updateOtherSettings(discon: Int, con: Int) {
        viewModelScope.launch {

           _otherUIState.update { // 直接使用 _otherUIState
               // Normalizing on every edit keeps otherSettings within what the device supports.
               // hasOtherChanged is not touched here.
               val updatedOtherSettings =JoyMiSleepConfig(discon, con).normalized(it.supportsNeverShutdown)
                it.copy(
                    otherSettings =updatedOtherSettings
                )
            }
        }
    }

    fun resetOtherSettings() {
        viewModelScope.launch {
        try {
            val defaultConfig=JoyMiSleepConfig(10, 15) //默认设置

            Log.d(TAG, "Resetting other settings to default: $defaultConfig")

                _otherUIState.update { // 直接使用 _otherUIState
                    it.copy(
                        hasOtherChanged = true,
                        otherSettings = defaultConfig
                    )
                }
            // applyOtherSettings starts its own coroutine. hasOtherChanged stays true unless the
            // save or device write succeeds. On the device path the defaults are normalized there
            // before sending.
            applyOtherSettings() // 立即应用

        } catch (e: Exception) {
            Log.e(TAG, "Error resetting other settings: ${e.message}", e)
        }
    }
    }




    /**系统恢复出厂设置*/
    fun resetGamepadSettingsToDefault() {
        // Called directly rather than launched, and it leaves both UI states unchanged.
        JoyMiManager.restoreFactorySettings()
    }
}
