package top.cydatec.android.client.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import top.cydatec.android.client.data.JoyMiV2Adapter
import top.cydatec.android.client.data.JoyMiV2MacroConfig
import top.cydatec.android.client.data.JoyMiV2MacroInfo
import top.cydatec.android.client.data.JoyMiV2Repository
import top.cydatec.android.client.data.dao.MacroProfileDao
import top.cydatec.android.client.data.model.MacroData

class JoyMiV2GamepadSettingsViewModel(
    application: Application
) : AndroidViewModel(application) {
    internal val _macroUIState = MutableStateFlow(MacroSettingState())
    private lateinit var macroProfileDao: MacroProfileDao

    private lateinit var macroInfo: JoyMiV2MacroInfo
    private lateinit var macroConfigs: MutableMap<Int, JoyMiV2MacroConfig>

    fun applyMacroSettings(onSuccess: () -> Unit = {}) {
        viewModelScope.launch {
            _macroUIState.update { it.copy(isLoading = false) }
            val currentState = _macroUIState.value
            // With no valid selected segment, nothing is applied.
            val currentKeyIndex = currentState.macroKeyIndexes.getOrNull(currentState.selectedSegmentIndex)?.second ?: return@launch
            val macroData = currentState.macroData ?: return@launch
            // A per-key limit takes priority; keys without one use the device-wide maxSteps.
            val maximumSteps = currentState.maximumSteps.getOrNull(currentKeyIndex) ?: macroInfo.maxSteps
            val macroConfig = JoyMiV2Adapter.fromMacroData(macroData, currentState.supportKeyList)
            // Too many steps means nothing is saved or sent; only the callback runs.
            if (macroConfig.steps.size > maximumSteps) {
                currentState.onMacroStepTooLong?.invoke()
                return@launch
            }

            val selectedProfile = currentState.selectedProfile
            // A selected profile whose saved steps differ from the edited steps is overwritten
            // with them, so the profile follows the applied macro.
            if (selectedProfile != null &&
                !JoyMiV2Adapter.macroProfileMatchesSteps(selectedProfile.macroSteps, macroData.macroData, currentState.supportKeyList)
            ) {
                val savedProfile = selectedProfile.copy(
                    macroSteps = JoyMiV2Adapter.toMacroProfileSteps(macroData.macroData, currentState.supportKeyList)
                )
                macroProfileDao.update(savedProfile)
                _macroUIState.update { state ->
                    state.copy(selectedProfile = savedProfile)
                }
            }
            // The map is updated before the device write, so it holds the new config even when the
            // write below returns false.
            macroConfigs[currentKeyIndex] = macroConfig
            // Local mode saves to a profile instead of the device. Otherwise remap configs are
            // sent only after the macro config write succeeds, and on any false the dialog stays
            // open and onSuccess is not called.
            if (isLocalMode()) {
                saveCurrentStateToProfile()
                _macroUIState.update { it.copy(isDialogVisible = false, originalMacroData = macroData.copy()) }
                readCurrentMacroProfile(preserveSelection = true)
                onSuccess()
            } else if (JoyMiV2Repository.setMacroConfig(macroConfig) &&
                JoyMiV2Repository.setRemapConfigs(buildGamepadModeRemapConfigs(), 4)
            ) {
                _macroUIState.update { it.copy(isDialogVisible = false, originalMacroData = macroData.copy()) }
                readCurrentMacroProfile(preserveSelection = true)
                onSuccess()
            }
        }
    }

    fun resetMacroSettings() {
        val currentState = _macroUIState.value
        currentState.macroKeyIndexes.getOrNull(currentState.selectedSegmentIndex)?.let { (_, configIndex) ->
            val cleared = MacroData(
                configIndex = configIndex,
                isMacroKey = 0,
                index = 0,
                mode = 0
            )
            macroConfigs[configIndex] = JoyMiV2Adapter.fromMacroData(cleared, currentState.supportKeyList)
            _macroUIState.update {
                // Clearing selectedProfile keeps the apply below from writing the empty macro into
                // a profile.
                it.copy(
                    isDialogVisible = true,
                    macroData = cleared,
                    advancedData = emptyList(),
                    basicSteps = emptyList(),
                    recordedSteps = emptyList(),
                    selectedProfile = null
                )
            }
            // The state was updated synchronously above, so the launched apply reads the cleared
            // macro.
            applyMacroSettings()
        }
    }

    fun readCurrentMacroProfile(preserveSelection: Boolean = true) {
        viewModelScope.launch {
            val savedProfiles = macroProfileDao.getAll()
            val currentState = _macroUIState.value
            val macroSteps = currentState.macroData?.macroData.orEmpty()
            val selectedProfile = currentState.selectedProfile
            // A still-saved selection is kept; otherwise the first profile with matching steps is
            // chosen, or null if none match.
            val matchedProfile = if (preserveSelection && selectedProfile != null) {
                savedProfiles.find { it.identifier == selectedProfile.identifier }
            } else {
                null
            } ?: savedProfiles.find { profile ->
                JoyMiV2Adapter.macroProfileMatchesSteps(profile.macroSteps, macroSteps, currentState.supportKeyList)
            }
            _macroUIState.update { state ->
                state.copy(selectedProfile = matchedProfile)
            }
        }
    }

}
