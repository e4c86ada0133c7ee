package top.cydatec.android.client.ui.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import top.cydatec.android.client.data.repositories.GMacroProfileRepository

@HiltViewModel
class GMGamepadSettingsViewModel @Inject constructor(
    private val gMacroProfileRepository: GMacroProfileRepository
) : ViewModel() {

    companion object {
        private const val TAG = "GMGamepadSettingsViewModel"

        const val DEFAULT_MOTOR_LEVEL = 70
    }

    private val _otherUIState = MutableStateFlow(GMOtherSettingState())
    private val otherUIState: StateFlow<GMOtherSettingState> = _otherUIState

    private val _isApplyingProfile = MutableStateFlow(false)
    /**
     * One buffered slot lets tryEmit deliver the result to a slow collector without suspending.
     * With no collector the result is dropped, since nothing is replayed.
     */
    private val _profileApplyResult = MutableSharedFlow<Boolean>(extraBufferCapacity = 1)

    fun resetMotorSettings() {
        viewModelScope.launch {
            val success = gMacroProfileRepository.setMacroVibration(DEFAULT_MOTOR_LEVEL, DEFAULT_MOTOR_LEVEL)
            if (success) {
                // Third field of the state is kept as it is
                _otherUIState.update {
                    it.copy(false, DEFAULT_MOTOR_LEVEL)
                }
            }
        }
    }

    /**
     * 依次应用各项设置到设备，并发出应用结果
     */
    fun applyProfile() {
        viewModelScope.launch {
            // Ignores a call while another apply is running. The check and the set both run on the
            // main dispatcher of viewModelScope, so two calls cannot both get past this point.
            if (_isApplyingProfile.value) {
                return@launch
            }
            _isApplyingProfile.value = true
            try {
                // If the session cannot be started, no settings and no completeMacroInfo are sent.
                if (!gMacroProfileRepository.startMacroInfo()) {
                    Log.e(TAG, "applyProfile: startMacroInfo failed")
                    _profileApplyResult.tryEmit(false)
                    return@launch
                }

                // Stops at the first failing step; completeMacroInfo is still sent
                val applyOk = applyKeySettingsInternal() &&
                    applyJoystickSettingsInternal() &&
                    applyTriggerSettingsInternal() &&
                    applyMacroSettingsInternal() &&
                    applyTurboSettingsInternal() &&
                    applyMotorSettingsInternal()
                val completeOk = gMacroProfileRepository.completeMacroInfo()
                if (!completeOk) {
                    Log.e(TAG, "applyProfile: completeMacroInfo failed")
                }
                // The result is true only if every step and the completion succeeded.
                val result = applyOk && completeOk
                _profileApplyResult.tryEmit(result)
            } catch (e: Exception) {
                Log.e(TAG, "applyProfile: error while applying profile", e)
                _profileApplyResult.tryEmit(false)
            } finally {
                // Clears the flag on every exit path, including the early return and any
                // exception, so later applies are not blocked.
                _isApplyingProfile.value = false
            }
        }
    }

    private suspend fun applyMotorSettingsInternal(): Boolean {
        val success = gMacroProfileRepository.setMacroVibration(
            otherUIState.value.motorLevel,
            otherUIState.value.motorLevel
        )
        if (success) {
            // Third field of the state is kept as it is
            _otherUIState.update {
                it.copy(false, otherUIState.value.motorLevel)
            }
        }
        return success
    }

}
