package top.cydatec.android.client.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.updateAndGet

internal class OtherSettingCollector(private val viewModel: GamepadSettingsViewModel) :
    FlowCollector<OtherSettingState> {
    override suspend fun emit(value: OtherSettingState) {
        // isOtherSettingChanged is true whenever motorData differs from originalMotorData; other fields of
        // the state are not compared.
        viewModel._otherUIState.updateAndGet {
            it.copy(
                isOtherSettingChanged = it.originalMotorData != it.motorData
            )
        }
    }

}
