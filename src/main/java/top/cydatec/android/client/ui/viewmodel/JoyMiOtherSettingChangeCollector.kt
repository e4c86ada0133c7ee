/*
 * Flow collector that keeps the view model's isOtherSettingChanged flag in step with whether
 * otherSettings differ from originalOtherSettings.
 */
package top.cydatec.android.client.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class JoyMiOtherSettingChangeCollector(
    private val viewModel: JoyMiGamepadSettingsViewModel
) : FlowCollector<JoyMiOtherSettingState> {
    override suspend fun emit(state: JoyMiOtherSettingState) {
        // Compares fields of the flow's current value, not of the emitted state.
        viewModel._otherUIState.update { other ->
            other.copy(
                isOtherSettingChanged = other.otherSettings != other.originalOtherSettings
            )
        }
    }
}
