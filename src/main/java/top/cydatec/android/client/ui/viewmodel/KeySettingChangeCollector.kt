/*
 * On each emission, sets isKeyChanged on the view model's current key UI state when keyChangeList
 * differs from originalKeyList; the emitted value is unused.
 */
package top.cydatec.android.client.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class KeySettingChangeCollector(
    private val viewModel: JoyMiGamepadSettingsViewModel
) : FlowCollector<KeySettingState> {
    override suspend fun emit(state: KeySettingState) {
        viewModel._keyUIState.update {
            it.copy(isKeyChanged = it.originalKeyList != it.keyChangeList)
        }
    }

}
