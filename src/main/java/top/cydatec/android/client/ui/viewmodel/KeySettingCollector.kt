package top.cydatec.android.client.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.updateAndGet

internal class KeySettingCollector(
    private val viewModel: GamepadSettingsViewModel
) :
    FlowCollector<KeySettingState> {
    override suspend fun emit(value: KeySettingState) {
        // Ignores the emitted value and reads the flow's current state; isKeyChanged is true
        // whenever keyChangeList differs from originalKeyList.
        viewModel._keyUIState.updateAndGet {
            it.copy(
                isKeyChanged = it.originalKeyList != it.keyChangeList
            )
        }
    }
}
