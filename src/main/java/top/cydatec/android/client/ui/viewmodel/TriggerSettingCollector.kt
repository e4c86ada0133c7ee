package top.cydatec.android.client.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.updateAndGet

internal class TriggerSettingCollector(private val viewModel: GamepadSettingsViewModel) :
    FlowCollector<TriggerSettingState> {

    override suspend fun emit(value: TriggerSettingState) {
        // The emitted value is unused; disableReset is true when the converted current trigger
        // data differs from originalTriggerData.
        viewModel._triggerUIState.updateAndGet {
            it.copy(
                disableReset = it.originalTriggerData != it.convertToTriggerData()
            )
        }
    }
}
