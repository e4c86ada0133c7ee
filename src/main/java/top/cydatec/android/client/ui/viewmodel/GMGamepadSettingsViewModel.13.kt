package top.cydatec.android.client.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.model.MacroData
import top.cydatec.android.client.data.repositories.GMacroProfileRepository

class GMGamepadSettingsViewModel(
    private val gMacroProfileRepository: GMacroProfileRepository,
) : ViewModel() {

    private val _otherUIState = MutableStateFlow(GMOtherSettingState())

    /** Restore the controller to its factory defaults. */
    fun resetGamepadSettingsToDefault() {
        viewModelScope.launch {
            // Runs in a coroutine; the local UI state is not changed here.
            gMacroProfileRepository.resetFirmware()
        }
    }

    /** Preview a motor intensity locally without writing it to firmware. */
    fun updateMotorIntensityValue(motorIntensity: Int) {
        viewModelScope.launch {
            // update applies the change atomically, so overlapping intensity changes cannot
            // overwrite each other's result.
            _otherUIState.update {
                // Compared with the original level rather than the previous one, so moving back to
                // the starting value clears the modified flag.
                val diff = motorIntensity != it.originalMotorLevel
                it.copy(hasModifiedData = diff, motorLevel = motorIntensity)
            }
        }
    }

    /** Ask the firmware to run a vibration test at the current motor level. */
    fun triggerVibrationTest() {
        viewModelScope.launch {
            val leftLevel = otherUIState.value.motorLevel
            // Both motors are tested with the same single motorLevel value.
            val rightLevel = otherUIState.value.motorLevel
            gMacroProfileRepository.vibrationTest(leftLevel, rightLevel)
        }
    }

    companion object

    // One macro step: hold time, interval and the keys pressed together.
    private data class MacroTransmissionStep(
        val keepTime: Int,
        val intervalTime: Int,
        val childKeys: IntArray
    )

    // Macro data to be written for one key.
    private data class MacroWritePayload(
        val type: MacroKeyType,
        val keyCode: Int,
        val macroData: MacroData,
        val supportKeys: List<GamepadKey>
    )
}
