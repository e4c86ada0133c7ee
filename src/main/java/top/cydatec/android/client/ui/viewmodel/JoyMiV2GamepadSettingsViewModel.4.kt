package top.cydatec.android.client.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.update
import top.cydatec.android.client.data.HidConsumerKey
import top.cydatec.android.client.data.JoyMiKeyboardConfig
import top.cydatec.android.client.data.JoyMiMouseConfig
import top.cydatec.android.client.data.JoyMiV2Adapter
import top.cydatec.android.client.data.JoyMiV2ProfileConfig
import top.cydatec.android.client.data.JoyMiV2RemapConfig
import top.cydatec.android.client.data.JoyMiV2RemapModeConfig
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.model.MotorData

// View model behind the JoyMi V2 gamepad settings screen: builds remap and profile configs
// from the UI state, saves them, and handles key, keyboard, mouse and media key settings.
class JoyMiV2GamepadSettingsViewModel(application: Application) : AndroidViewModel(application) {

    private suspend fun saveCurrentStateToProfile() {
        // With no profile selected nothing is saved and the name stays as it is.
        val currentProfileId = profileId ?: return
        profileRepository.saveJoyMiV2Config(currentProfileId, buildProfileConfig())
        // The name is read back after saving so the shown name matches the stored profile.
        _profileName.value = profileRepository.getProfileById(currentProfileId)?.name
    }

    /**
     * Modes are flattened into one list ordered by mode and then key, so gamepad mode 4 comes last
     * even though it is listed first below.
     */
    private fun buildCurrentRemapConfigs(): List<JoyMiV2RemapConfig> {
        return buildCurrentRemapModeConfigs()
            .flatMap { modeConfig -> modeConfig.configs }
            .sortedWith(compareBy<JoyMiV2RemapConfig> { config -> config.mode }.thenBy { config -> config.key })
    }

    // Remap modes: 4 = gamepad, 0 = keyboard, 1 = mouse, 2 = consumer (media keys).
    private fun buildCurrentRemapModeConfigs(): List<JoyMiV2RemapModeConfig> {
        return listOf(
            JoyMiV2RemapModeConfig(4, buildGamepadModeRemapConfigs()),
            JoyMiV2RemapModeConfig(0, buildKeyboardModeRemapConfigs()),
            JoyMiV2RemapModeConfig(1, buildMouseModeRemapConfigs()),
            JoyMiV2RemapModeConfig(2, buildConsumerModeRemapConfigs()),
        )
    }

    private fun buildGamepadModeRemapConfigs(): List<JoyMiV2RemapConfig> {
        val remapConfigsByKey = JoyMiV2Adapter.keyPairsToRemapConfigs(_keyUIState.value.keyChangeList)
            .associateBy { config -> config.key }
            .toMutableMap()

        // Only turbo entries with mode 1 are kept, and they replace the plain key-pair entry for
        // the same key.
        JoyMiV2Adapter.turboDataToRemapConfigs(_turboUIState.value.keyTurboData)
            .filter { config -> config.mode == 1 }
            .forEach { config ->
                remapConfigsByKey[config.key] = config
            }

        // Macros that have steps override the key with a macro-type remap entry.
        macroConfigs.values
            .filter { config -> config.steps.isNotEmpty() }
            .forEach { config ->
                remapConfigsByKey[config.key] = JoyMiV2RemapConfig(config.key, 0, 3, config.triggerType)
            }

        // Later writes win per key: macros beat turbo, and turbo beats plain key pairs.
        return remapConfigsByKey.values
            .sortedBy { config -> config.key }
    }

    private fun buildKeyboardModeRemapConfigs(): List<JoyMiV2RemapConfig> {
        // Entries with parameter 0 and no remap keys are left out.
        return JoyMiV2Adapter.keyboardConfigsToRemapConfigs(_keyboardUIState.value.keyChangeList)
            .filterNot { config -> config.parameter == 0 && config.remapKeys.isEmpty() }
            .sortedBy { config -> config.key }
    }

    private fun buildMouseModeRemapConfigs(): List<JoyMiV2RemapConfig> {
        // Entries with parameter 0 whose remap keys are all zero are left out. An empty remap key
        // list also counts as all zero.
        return JoyMiV2Adapter.mouseConfigsToRemapConfigs(_mouseUIState.value.keyChangeList)
            .filterNot { config -> config.parameter == 0 && config.remapKeys.all { value -> value == 0 } }
            .sortedBy { config -> config.key }
    }

    private fun buildConsumerModeRemapConfigs(): List<JoyMiV2RemapConfig> {
        // Only keys with at least one consumer code are sent. A cleared media key is therefore
        // absent rather than sent as empty.
        return JoyMiV2Adapter.mediaConfigsToRemapConfigs(_mediaKeyUIState.value.keyChangeList)
            .filter { config -> config.remapKeys.isNotEmpty() }
            .sortedBy { config -> config.key }
    }

    private fun buildProfileConfig(): JoyMiV2ProfileConfig {
        val (joystickConfigs, joystickCurveConfigs) = JoyMiV2Adapter.fromJoystickData(_joystickUIState.value.convertToJoystickData())
        // Default motor data is used when none has been loaded.
        val (vibrationConfig, sleepConfig) = JoyMiV2Adapter.fromMotorData(
            _otherUIState.value.motorData ?: MotorData(178, 178, 178, 178, 5),
            _otherUIState.value.supportsNeverShutdown,
        )

        return JoyMiV2ProfileConfig(
            buildCurrentRemapConfigs(),
            buildCurrentRemapModeConfigs(),
            joystickConfigs,
            joystickCurveConfigs,
            vibrationConfig,
            sleepConfig,
            _touchUIState.value.keyChangeList,
            macroInfo,
            macroConfigs.values.sortedBy { config -> config.key },
        )
    }

    private fun markKeyStateChanged() {
        // The flag comes from comparing the lists, so editing a key back to its original value
        // clears it again.
        _keyUIState.update { current ->
            current.copy(hasChanges = current.originalKeyList != current.keyChangeList)
        }
    }

    fun updateKeyBindingValue(originalKey: GamepadKey, mappedKey: GamepadKey) {
        // Only the pair whose first key matches is replaced. An unknown originalKey leaves the
        // list unchanged.
        _keyUIState.update { current ->
            current.copy(
                keyChangeList = current.keyChangeList.map { pair ->
                    if (pair.first == originalKey) originalKey to mappedKey else pair
                },
            )
        }
        markKeyStateChanged()
    }

    fun applyKeySettings() {
        applyRemapSettings(
            mode = 4,
            configs = buildGamepadModeRemapConfigs(),
        ) {
            // The current list becomes the new baseline, so hasChanges reads false afterwards.
            _keyUIState.update { current ->
                current.copy(hasChanges = false, originalKeyList = current.keyChangeList)
            }
        }
    }

    fun resetKeySettings() {
        _keyUIState.update { current ->
            current.copy(
                hasChanges = true,
                keyChangeList = current.originalKeyList.map { pair -> pair.first to pair.first },
            )
        }
        // Reset is applied at once, not left pending.
        applyKeySettings()
    }

    fun updateKeyboardConfig(keyValue: Int, fn: Int, kb: List<Int>) {
        _keyboardUIState.update { current ->
            val updatedKeyChangeList = current.keyChangeList.upsertKeyboardByKey(keyValue) {
                JoyMiKeyboardConfig(keyValue, fn, kb)
            }
            current.copy(
                hasChanges = current.originalKeyList != updatedKeyChangeList,
                keyChangeList = updatedKeyChangeList,
            )
        }
    }

    fun applyKeyboardSettings() {
        applyRemapSettings(
            mode = 0,
            configs = buildKeyboardModeRemapConfigs(),
        ) {
            _keyboardUIState.update { current ->
                current.copy(hasChanges = false, originalKeyList = current.keyChangeList)
            }
        }
    }

    fun resetKeyboardSettings() {
        // Every configurable key is reset to fn 0 and three zero key codes.
        val resetList = getConfigurableKeyValues().map { key ->
            JoyMiKeyboardConfig(key, 0, listOf(0, 0, 0))
        }
        _keyboardUIState.update { current ->
            current.copy(hasChanges = true, keyChangeList = resetList)
        }
        applyKeyboardSettings()
    }

    fun updateMouseConfig(keyValue: Int, mouseConfig: JoyMiMouseConfig) {
        _mouseUIState.update { current ->
            val updatedKeyChangeList = current.keyChangeList.upsertMouseByKey(keyValue) { mouseConfig.copy(key = keyValue) }
            current.copy(
                hasChanges = current.originalKeyList != updatedKeyChangeList,
                keyChangeList = updatedKeyChangeList,
            )
        }
    }

    fun applyMouseSettings() {
        applyRemapSettings(
            mode = 1,
            configs = buildMouseModeRemapConfigs(),
        ) {
            _mouseUIState.update { current ->
                current.copy(hasChanges = false, originalKeyList = current.keyChangeList)
            }
        }
    }

    fun resetMouseSettings() {
        // Every configurable key gets a default mouse config.
        val resetList = getConfigurableKeyValues().map { key ->
            JoyMiMouseConfig(key)
        }
        _mouseUIState.update { current ->
            current.copy(hasChanges = true, keyChangeList = resetList)
        }
        applyMouseSettings()
    }

    fun updateMediaKeyConfig(keyValue: Int, hidConsumerKey: HidConsumerKey?) {
        // A null key becomes an empty list, which the consumer mode filter then drops.
        updateMediaKeyConfig(keyValue, listOfNotNull(hidConsumerKey))
    }

}
