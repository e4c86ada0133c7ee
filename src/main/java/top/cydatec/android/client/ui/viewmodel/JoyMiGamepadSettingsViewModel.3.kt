package top.cydatec.android.client.ui.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import top.cydatec.android.client.data.JoyMiGamepadConfig
import top.cydatec.android.client.data.adapters.JoyMiSDKAdapter
import top.cydatec.android.client.data.repositories.GamepadProfileRepository

class JoyMiGamepadSettingsViewModel(
    application: Application
) : AndroidViewModel(application) {

    // 从 Application 获取单例
    private val profileRepository = GamepadProfileRepository.getInstance(application)

    // 当前 profileId
    private var _profileId: String? = null

    // ==================== Key Settings ====================

    private val _keyUIState = MutableStateFlow(KeySettingState())

    fun applyAllToDevice(onComplete: () -> Unit) {
        // With no profile ID this returns at once and onComplete is never called.
        val profileId = _profileId ?: return
        viewModelScope.launch {
            try {
                // Saving first means the device receives the current UI state, not the last stored
                // profile.
                saveAllConfigsToProfile(profileId)
                val success = profileRepository.applyProfileToDevice(profileId)
                if (success) {
                    Log.i("JoyMiGamepadVM", "All configs applied to device")
                }
                // Runs even when applying returns false; only success is logged.
                onComplete()
            } catch (e: Exception) {
                Log.e("JoyMiGamepadVM", "Error applying all to device: ${e.message}", e)
                // Callers are notified on failure too.
                onComplete()
            }
        }
    }

    /**
     * 保存 ViewModel 中所有配置状态到持久化 Profile。
     */
    private suspend fun saveAllConfigsToProfile(profileId: String) {
        // Key 配置: 从 UI 状态转换为 JoyMiGamepadConfig
        val gamepadConfigs = _keyUIState.value.keyChangeList.mapNotNull { (sourceKey, targetKey) ->
            val sdkKey1 = JoyMiSDKAdapter.convertToSdkKeyValue(sourceKey)
            val sdkKey2 = JoyMiSDKAdapter.convertToSdkKeyValue(targetKey)
            // A pair is dropped when the source key has no SDK value; an unconvertible target
            // falls back to the source, mapping the key to itself.
            if (sdkKey1 != null) {
                JoyMiGamepadConfig(sdkKey1, sdkKey2 ?: sdkKey1)
            } else null
        }
        profileRepository.saveGamepadConfig(profileId, gamepadConfigs)

        profileRepository.saveKeyboardConfig(profileId, _keyboardUIState.value.keyChangeList)
        profileRepository.saveMouseConfig(profileId, _mouseUIState.value.keyChangeList)
        profileRepository.saveMediaKeyConfig(profileId, _mediaKeyUIState.value.keyChangeList)
        profileRepository.saveTouchConfig(profileId, _touchUIState.value.keyChangeList)
        // 其他配置复用 saveSleepConfig
        profileRepository.saveSleepConfig(profileId, _otherUIState.value.otherSettings)
    }
}
