/*
 * Recomputes the mouse UI state's isKeyChanged on each emission, reading the current value inside
 * an atomic update rather than the emitted state.
 */
package top.cydatec.android.client.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class MouseSettingChangeCollector(
    private val viewModel: JoyMiGamepadSettingsViewModel
) : FlowCollector<MouseSettingState> {
    override suspend fun emit(state: MouseSettingState) {
        viewModel._mouseUIState.update {
            it.copy(isKeyChanged = it.originalKeyList != it.keyChangeList)
        }
    }

}
