package top.cydatec.android.client.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import top.cydatec.android.client.data.JoyMiKeyboardConfig
import top.cydatec.android.client.data.JoyMiManager
import top.cydatec.android.client.data.JoyMiMediaKeyConfig
import top.cydatec.android.client.data.JoyMiMouseConfig
import top.cydatec.android.client.data.JoyMiTouchConfig
import top.cydatec.android.client.data.adapters.JoyMiSDKAdapter
import top.cydatec.android.client.data.repositories.GamepadProfileRepository

class JoyMiGamepadSettingsViewModel(application: Application) : AndroidViewModel(application) {

    private val profileRepository = GamepadProfileRepository(application)

    internal val _keyUIState = MutableStateFlow(KeySettingState(isLoading = true))

    internal val _keyboardUIState =
        MutableStateFlow(KeyboardSettingState(isLoading = true))

    internal val _mouseUIState = MutableStateFlow(MouseSettingState(isLoading = true))

    internal val _mediaKeyUIState =
        MutableStateFlow(MediaKeySettingState(isLoading = true))

    internal val _touchUIState = MutableStateFlow(TouchSettingState(isLoading = true))

    internal val _otherUIState = MutableStateFlow(JoyMiOtherSettingState(isLoading = true))

    private val _profileName = MutableStateFlow("")

    private suspend fun loadSettingsFromProfile(profileId: String) {
        // A missing profile returns before any state is written, so every state flow keeps its
        // previous value, including isLoading.
        val profile = profileRepository.getProfileById(profileId) ?: return

        // Update profile name
        _profileName.value = profile.name

        // Load KeySetting
        val allGamepadConfigs = profileRepository.parseGamepadConfigs(profile.gamepadConfigJson)
        // With duplicate keys, associateBy keeps the last config for each key.
        val configMap = allGamepadConfigs.associateBy { it.key }

        // Keys that JoyMiSDKAdapter cannot convert are dropped, so this list can be shorter than
        // validGamepadKeys.
        val keySettingList = JoyMiManager.validGamepadKeys.mapNotNull { gamepadKeyValue ->
            JoyMiSDKAdapter.convertToGamepadKey(gamepadKeyValue)?.let { key ->
                val config = configMap[gamepadKeyValue]
                // If the stored mapping's gp does not convert to a key, the button falls back to
                // mapping to itself. Each pair is (physical key, assigned key).
                val currentKey = config?.let {
                    JoyMiSDKAdapter.convertToGamepadKey(it.gp)
                } ?: key
                Pair(key, currentKey)
            }
        }

        // Original and current lists start equal so later edits can be compared against what was
        // loaded.
        _keyUIState.value = _keyUIState.value.copy(
            keyList = keySettingList,
            originalKeyList = keySettingList
        )

        // Load KeyboardSetting
        val keyboardConfigs = profileRepository.parseKeyboardConfigs(profile.keyboardConfigJson)
        // Either branch yields exactly one entry per key of validGamepadKeys, in that order. Keys
        // without a stored config get an all-zero default.
        val keyboardList = if (keyboardConfigs.isEmpty()) {
            JoyMiManager.validGamepadKeys.map { key ->
                JoyMiKeyboardConfig(key, 0, listOf(0, 0))
            }
        } else {
            val keyboardConfigMap = keyboardConfigs.associateBy { it.key }
            JoyMiManager.validGamepadKeys.map { key ->
                keyboardConfigMap[key] ?: JoyMiKeyboardConfig(key, 0, listOf(0, 0))
            }
        }
        _keyboardUIState.update { it.copy(originalKeyboardList = keyboardList, keyboardList = keyboardList) }

        // Load MouseSetting
        val mouseConfigs = profileRepository.parseMouseConfigs(profile.mouseConfigJson)
        val mouseList = if (mouseConfigs.isEmpty()) {
            JoyMiManager.validGamepadKeys.map { key ->
                JoyMiMouseConfig(key, 0, 0, 0, 0)
            }
        } else {
            val mouseConfigMap = mouseConfigs.associateBy { it.key }
            JoyMiManager.validGamepadKeys.map { key ->
                mouseConfigMap[key] ?: JoyMiMouseConfig(key, 0, 0, 0, 0)
            }
        }
        _mouseUIState.update { it.copy(originalMouseList = mouseList, mouseList = mouseList) }

        // Load MediaKeySetting
        val mediaKeyConfigs = profileRepository.parseMediaKeyConfigs(profile.mediaKeyConfigJson)
        val mediaKeyList = if (mediaKeyConfigs.isEmpty()) {
            JoyMiManager.validGamepadKeys.map { key ->
                JoyMiMediaKeyConfig(key, 0)
            }
        } else {
            val mediaKeyConfigMap = mediaKeyConfigs.associateBy { it.key }
            JoyMiManager.validGamepadKeys.map { key ->
                mediaKeyConfigMap[key]
                    ?: JoyMiMediaKeyConfig(key, 0)
            }
        }
        _mediaKeyUIState.update { it.copy(originalMediaKeyList = mediaKeyList, mediaKeyList = mediaKeyList) }

        // Load TouchSetting
        val touchConfigs = profileRepository.parseTouchConfigs(profile.touchConfigJson)
        // Touch uses its own key set, not validGamepadKeys, and defaults to a first value of 14
        // with null fields.
        val validTouchKeys = JoyMiManager.validTouchGamepadKeys
        val touchList = if (touchConfigs.isEmpty()) {
            validTouchKeys.map { key ->
                JoyMiTouchConfig(key, 14, null, null, null, null, 0, 0)
            }
        } else {
            val touchConfigMap = touchConfigs.associateBy { it.key }
            validTouchKeys.map { key ->
                touchConfigMap[key]
                    ?: JoyMiTouchConfig(key, 14, null, null, null, null, 0, 0)
            }
        }
        _touchUIState.update { it.copy(originalTouchList = touchList, touchList = touchList) }

        // Load SleepSetting; device info is needed to know whether never-shutdown is supported.
        val sleepConfig = profileRepository.parseSleepConfig(profile.sleepConfigJson) ?: return
        // This point is reached only when a sleep config was parsed; otherwise the other-settings
        // state is left unchanged. The config is normalized against the device capability, so
        // device info has to be loaded first.
        JoyMiManager.ensureDeviceInfoLoaded()
        val supportsNever = JoyMiManager.supportsNeverShutdown()
        val normalizedConfig = sleepConfig.normalized(supportsNever)
        _otherUIState.update {
            it.copy(
                supportsNeverShutdown = supportsNever,
                autoOffTimeConfig = normalizedConfig,
                originalAutoOffTimeConfig = normalizedConfig
            )
        }
    }
}
