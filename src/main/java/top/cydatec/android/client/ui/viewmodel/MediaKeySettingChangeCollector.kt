/*
 * Each emission recomputes isKeyChanged for the media-key UI state by comparing its current
 * keyChangeList against originalKeyList, ignoring the emitted value.
 */
package top.cydatec.android.client.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class MediaKeySettingChangeCollector(
    private val viewModel: JoyMiGamepadSettingsViewModel
) : FlowCollector<MediaKeySettingState> {
    override suspend fun emit(state: MediaKeySettingState) {
        viewModel._mediaKeyUIState.update {
            it.copy(isKeyChanged = it.originalKeyList != it.keyChangeList)
        }
    }

}
