package top.cydatec.android.client.ui.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quavetro.platform.kr.response.MacroHandleConfigRsp
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import top.cydatec.android.client.data.adapters.GMacroSDKAdapter
import top.cydatec.android.client.data.model.GamepadTurboKey
import top.cydatec.android.client.data.model.GamepadTurboKeyState
import top.cydatec.android.client.data.repositories.GMacroProfileRepository

/**
 * Holds edited turbo settings next to the last applied copy in originalKeyTurboData.
 */
class GMGamepadSettingsViewModel : ViewModel() {
    private val gMacroProfileRepository = GMacroProfileRepository.getInstance()

    private val _turboUIState = MutableStateFlow(GMKeyTurboSettingState())
    val turboUIState: StateFlow<GMKeyTurboSettingState> = _turboUIState.asStateFlow()

    private val _otherUIState = MutableStateFlow(GMOtherSettingState())
    val otherUIState: StateFlow<GMOtherSettingState> = _otherUIState.asStateFlow()

    private var macroHandleConfig: MacroHandleConfigRsp? = null

    fun updateTurboKey(turboKey: GamepadTurboKey) {
        viewModelScope.launch {
            // The key must already be in the list; a missing key gives index -1 and the assignment
            // throws.
            val index = turboUIState.value.keyTurboData.first.indexOfFirst { it.key == turboKey.key }
            val turboKeys = turboUIState.value.keyTurboData.first.toMutableList()
            turboKeys[index] = turboKey.copy()
            _turboUIState.update {
                it.copy(
                    keyTurboData = turboKeys to turboUIState.value.keyTurboData.second
                )
            }
        }
    }

    fun updateTurboSpeedValue(turboSpeed: Int) {
        viewModelScope.launch {
            _turboUIState.update {
                it.copy(
                    keyTurboData = turboUIState.value.keyTurboData.first to turboSpeed
                )
            }
        }
    }

    fun resetTurboSettings() {
        viewModelScope.launch {
            _turboUIState.update {
                val originalTurboKeys = it.originalKeyTurboData.first.map { key ->
                    key.copy(
                        state = GamepadTurboKeyState.OFF
                    )
                }
                // Current and original data both become all-OFF at speed 20, so nothing shows as
                // pending before the reset is pushed.
                it.copy(
                    isEnabled = false,
                    keyTurboData = originalTurboKeys to 20,
                    originalKeyTurboData = originalTurboKeys to 20
                )
            }

            // Runs in its own coroutine and reads the state just written above.
            applyTurboSettings()

        }
    }

    fun applyTurboSettings() {
        viewModelScope.launch {
            applyTurboSettingsInternal()
        }
    }

    private suspend fun applyTurboSettingsInternal(): Boolean {
        return try {
            // Keys and speed are read once, so edits made while the loop is suspended in delay are
            // not mixed in.
            val (keys, speed) = turboUIState.value.keyTurboData

            var allSuccess = true
            for (turboKey in keys) {
                val keyValue = GMacroSDKAdapter.convertToSDKKey(turboKey.key)
                // SDK mode values per state are AUTO 1, ON 0 and OFF 2; the pair order is not the
                // enum order.
                val mode = when (turboKey.state) {
                    GamepadTurboKeyState.AUTO -> 1
                    GamepadTurboKeyState.ON -> 0
                    GamepadTurboKeyState.OFF -> 2
                }
                val success = gMacroProfileRepository.setMacroBurst(keyValue, mode, speed)
                if (!success) {
                    allSuccess = false
                    Log.e("GMGamepadSettingsViewModel", "Failed to set turbo for key: ${turboKey.key} with state: ${turboKey.state}")
                    // Stops at the first failed key, so later keys are never sent and
                    // originalKeyTurboData keeps the previous snapshot.
                    break
                }
                // Pause between consecutive burst commands
                delay(30)
            }
            // originalKeyTurboData becomes the last fully applied configuration only when every
            // key succeeded.
            if (allSuccess) {
                _turboUIState.update {
                    it.copy(
                        isEnabled = false,
                        originalKeyTurboData = it.keyTurboData,
                    )
                }
            }
            allSuccess
        } catch (e: Exception) {
            Log.e("GMGamepadSettingsViewModel", "Error applying turbo settings: ${e.message}")
            false
        }
    }

    private fun loadOthersData() {
        viewModelScope.launch {
            val left = macroHandleConfig?.macroVibrate?.vibrationLeft ?: 0

            _otherUIState.update {
                it.copy(
                    leftVibration = left,
                    rightVibration = left
                )
            }
        }
    }

    fun applyMotorSettings() {
        viewModelScope.launch {
            applyMotorSettingsInternal()
        }
    }

    /**
     * Left motor is sent before right; a left failure returns false without sending the right
     * motor.
     */
    private suspend fun applyMotorSettingsInternal(): Boolean {
        try {
            val leftSetResult =
                gMacroProfileRepository.setMotorState(0x00, otherUIState.value.leftVibration)
            if (!leftSetResult) {
                Log.e("GMGamepadSettingsViewModel", "Failed to set left motor")
                return false
            }

            // Same 30 ms spacing as between burst commands.
            delay(30)

            val rightSetResult =
                gMacroProfileRepository.setMotorState(0x01, otherUIState.value.rightVibration)
            if (!rightSetResult) {
                Log.e("GMGamepadSettingsViewModel", "Failed to set right motor")
                return false
            }

            Log.d("GMGamepadSettingsViewModel", "Both motors set successfully")
            return true

        } catch (e: Exception) {
            Log.e("GMGamepadSettingsViewModel", "Error setting motor state: ${e.message}")
            return false
        }
    }
}
