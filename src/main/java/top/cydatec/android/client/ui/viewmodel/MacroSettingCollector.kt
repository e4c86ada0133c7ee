package top.cydatec.android.client.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class MacroSettingCollector(
    private val viewModel: GamepadSettingsViewModel
) : FlowCollector<MacroSettingState> {
    /**
     * Any change made to _macroUIState after this value was produced is overwritten by this
     * emission.
     */
    override suspend fun emit(value: MacroSettingState) {
        // Derived from the emitted state itself, written directly rather than via compare-and-set
        viewModel._macroUIState.value = value.copy(
            isMacroChanged = value.originalMacroData != value.macroData
        )
    }
}
