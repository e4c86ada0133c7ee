package top.cydatec.android.client.ui.viewmodel

import android.util.Log
import androidx.compose.ui.unit.IntOffset
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quavetro.platform.kr.response.MacroHandleConfigRsp
import top.cydatec.android.client.R
import top.cydatec.android.client.data.adapters.GMacroSDKAdapter
import top.cydatec.android.client.data.model.CurveProfile
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.model.JoystickData
import top.cydatec.android.client.data.repositories.GMacroProfileRepository
import top.cydatec.android.client.utils.UIText
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class GMGamepadSettingsViewModel : ViewModel() {

    private val gMacroProfileRepository = GMacroProfileRepository.getInstance()

    // Manage data stored in screen
    private var macroHandleConfig: MacroHandleConfigRsp? = null

    // ========== UI State ==========

    // Key Binding
    private val _keyUIState = MutableStateFlow(KeySettingState())
    val keyUIState: StateFlow<KeySettingState> = _keyUIState

    // Joystick Settings
    private val _joystickUIState = MutableStateFlow(
        JoystickSettingState(
            originalRockerInfo = JoystickData()
        )
    )

    // ========== Key Binding ==========

    /**
     * Get key change list
     */
    private suspend fun getKeyChangeList(): List<Pair<GamepadKey, GamepadKey>> {
        try {
            // Read the supported gamepad keys from the device
            val gmKeyList =
                GMacroSDKAdapter.extractSupportedKeys(gMacroProfileRepository.queryMapperSettingHandleKey())
            // Read the profile's current mapping data
            val handleKeyList =
                GMacroSDKAdapter.extractKeyMappings(gMacroProfileRepository.queryMapperInfo())
            // Create before key after key mapping list
            return GMacroSDKAdapter.createKeyChangeList(gmKeyList, handleKeyList)
        } catch (e: Exception) {
            Log.e("GMGamepadSettingsViewModel", "Error in getKeyChangeList: ${e.message}")
            // Any failure in either query gives an empty list, which looks the same as a device
            // that reports no keys.
            return emptyList()
        }
    }

    /**
     * UI: Update key binding
     */
    fun updateKeyBindingValue(beforeKey: GamepadKey, afterKey: GamepadKey) {
        viewModelScope.launch {
            _keyUIState.update { currentUIState ->
                // Convert to mutable list and update the value
                val updatedKeyChangeList = currentUIState.keyChangeList.toMutableList()

                // Find and update the target key mapping
                val targetKeyMappingPair =
                    currentUIState.keyChangeList.find { it.first == beforeKey }
                // If beforeKey is not in the list, the list is left unchanged. Only the first pair
                // with that key is updated.
                if (targetKeyMappingPair != null) {
                    val index = currentUIState.keyChangeList.indexOf(targetKeyMappingPair)
                    updatedKeyChangeList[index] = Pair(beforeKey, afterKey)
                }

                currentUIState.copy(
                    keyChangeList = updatedKeyChangeList
                )
            }
        }
    }

    /**
     * UI: Apply key settings
     */
    fun applyKeySettings() {
        viewModelScope.launch {
            applyKeySettingsInternal()
        }
    }

    /**
     * Apply key settings
     */
    private suspend fun applyKeySettingsInternal(): Boolean {
        try {
            var result = true
            // Takes one snapshot of the list, so edits made during the loop are not applied in
            // this pass.
            val keyChangeList = keyUIState.value.keyChangeList

            for (mapping in keyChangeList) {
                val beforeAndroidKey = mapping.first
                val afterAndroidKey = mapping.second

                // Convert to the SDK key codes
                val keyBeforeJstick = GMacroSDKAdapter.convertToSDKKey(beforeAndroidKey)
                val keyAfterJstick = GMacroSDKAdapter.convertToSDKKey(afterAndroidKey)

                // Pairs are compared by SDK code, so a pair whose two keys convert to the same
                // code sends no write.
                if (keyBeforeJstick != keyAfterJstick) {
                    result = gMacroProfileRepository.setMacroKeyMapping(
                        fromKeyCode = keyBeforeJstick,
                        toKeyCode = keyAfterJstick
                    )

                    if (!result) {
                        Log.e(
                            "GMGamepadSettingsViewModel",
                            "Failed to set key mapping: $beforeAndroidKey -> $afterAndroidKey"
                        )
                        // Stops at the first failed write. Writes already sent stay on the device,
                        // and originalKeyList keeps its old value.
                        break
                    }

                    // Waits 30 ms after each write before the next. Skipped pairs add no wait.
                    delay(30L)
                }
            }
            // originalKeyList is replaced only when every needed write succeeded.
            if (result) {
                Log.d("GMGamepadSettingsViewModel", "Key settings applied successfully")
                // Persist value
                _keyUIState.update { it.copy(originalKeyList = keyChangeList) }
            }
            return result
        } catch (e: Exception) {
            Log.e("GMGamepadSettingsViewModel", "Error applying key settings: ${e.message}")
            // Any exception returns false, even if some writes were already sent.
            return false
        }
    }

    /**
     * UI: reset key settings
     */
    fun resetKeySettings() {
        viewModelScope.launch {
            val originalKeyMapping = keyUIState.value.originalKeyList
            // Pairs each original key with itself. The mapped targets in originalKeyList are
            // dropped.
            val resetKeyMapping = originalKeyMapping.map { (key, _) ->
                key to key
            }
            _keyUIState.update {
                it.copy(keyChangeList = resetKeyMapping)
            }

            // Starts a separate coroutine, so this reset does not wait for the result or see it.
            applyKeySettings()
        }
    }


    /**
     * Load joystick data
     */
    private fun loadJoystickData() {
        val rocker = this.macroHandleConfig?.macroRocker
        // Returning early here, or on failed extraction, leaves isLoading unchanged.
        if (rocker == null) {
            Log.e("GMGamepadSettingsViewModel", "rocker data is null")
            return
        }

        val joystickInfo = GMacroSDKAdapter.extractJoystickData(rocker)
        if (joystickInfo == null) {
            Log.e("GMGamepadSettingsViewModel", "Failed to extract joystick data")
            return
        }

        // Only a flag value of 1 counts as reversed. Each dead zone range runs from the midpoint
        // dead zone to 100 minus the edge dead zone, e.g. midpoint 10 and edge 5 give 10f..95f.
        _joystickUIState.update { currentState ->
            currentState.copy(
                isLoading = false,
                originalRockerInfo = joystickInfo,
                isReverse = Pair(
                    joystickInfo.leftRockerXReverse == 1,
                    joystickInfo.rightRockerXReverse == 1
                ),
                isReverseVertical = Pair(
                    joystickInfo.leftRockerYReverse == 1,
                    joystickInfo.rightRockerYReverse == 1
                ),
                deadZoneValues = Pair(
                    joystickInfo.leftRockerMidpointDeadZone..(100f - joystickInfo.leftRockerEdgeDeadZone),
                    joystickInfo.rightRockerMidpointDeadZone..(100f - joystickInfo.rightRockerEdgeDeadZone)
                ),
                currentCurves = Pair(
                    CurveProfile(
                        UIText.StringResource(R.string.text_profile_custom),
                        IntOffset(joystickInfo.leftRockerX1, joystickInfo.leftRockerY1) to
                            IntOffset(joystickInfo.leftRockerX2, joystickInfo.leftRockerY2)
                    ),
                    CurveProfile(
                        UIText.StringResource(R.string.text_profile_custom),
                        IntOffset(joystickInfo.rightRockerX1, joystickInfo.rightRockerY1) to
                            IntOffset(joystickInfo.rightRockerX2, joystickInfo.rightRockerY2)
                    )
                )
            )
        }
        Log.d("GMGamepadSettingsViewModel", "Joystick data loaded successfully")
    }

}
