/*
 * Recomputes the trigger changed flag whenever a setting state is emitted, comparing converted
 * current settings with the original data.
 */
package top.cydatec.android.client.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * 扳机设置状态收集器
 */
internal class TriggerSettingStateCollector(
    private val viewModel: GMGamepadSettingsViewModel
) : FlowCollector<TriggerSettingState> {
    /**
     * The emitted value is never read.
     */
    override suspend fun emit(state: TriggerSettingState) {
        viewModel._triggerUIState.update {
            it.copy(
                isTriggerChanged = (it.originalTriggerData != it.convertToTriggerData())
            )
        }
    }
}
