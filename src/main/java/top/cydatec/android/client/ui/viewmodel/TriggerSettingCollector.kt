package top.cydatec.android.client.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.updateAndGet

internal class TriggerSettingCollector(private val viewModel: GamepadSettingsViewModel) :
    FlowCollector<TriggerSettingState> {

    override suspend fun emit(value: TriggerSettingState) {
        // The emitted value is unused; isTriggerChanged is true when the converted current trigger
        // data differs from originalTriggerData.
        viewModel._triggerUIState.updateAndGet {
            it.copy(
                isTriggerChanged = it.originalTriggerData != it.convertToTriggerData()
            )
        }
    }
}
