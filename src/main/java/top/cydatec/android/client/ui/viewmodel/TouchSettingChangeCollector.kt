/*
 * Keeps the touch UI state's isKeyChanged true exactly while keyChangeList differs from
 * originalKeyList, recomputed on every emission through update.
 */
package top.cydatec.android.client.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class TouchSettingChangeCollector(
    private val viewModel: JoyMiGamepadSettingsViewModel
) : FlowCollector<TouchSettingState> {
    override suspend fun emit(state: TouchSettingState) {
        viewModel._touchUIState.update {
            it.copy(isKeyChanged = it.originalKeyList != it.keyChangeList)
        }
    }

}
