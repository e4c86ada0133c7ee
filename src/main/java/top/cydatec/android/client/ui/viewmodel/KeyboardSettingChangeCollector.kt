/*
 * Same change check for the keyboard UI state: each emission sets isKeyChanged from whether
 * keyChangeList no longer equals originalKeyList.
 */
package top.cydatec.android.client.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class KeyboardSettingChangeCollector(
    private val viewModel: JoyMiGamepadSettingsViewModel
) : FlowCollector<KeyboardSettingState> {
    override suspend fun emit(state: KeyboardSettingState) {
        viewModel._keyboardUIState.update {
            it.copy(isKeyChanged = it.originalKeyList != it.keyChangeList)
        }
    }

}
