/*
 * Collector attached to the turbo state flow after its initial device read; each emission is
 * logged, and the change flag is rewritten on the flow's latest value rather than on the emitted
 * one.
 */
package top.cydatec.android.client.ui.viewmodel

import android.util.Log

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.updateAndGet

internal class KeyTurboSettingCollector(
    private val viewModel: GamepadSettingsViewModel
) : FlowCollector<KeyTurboSettingState> {

    override suspend fun emit(value: KeyTurboSettingState) {
        Log.i("GamepadSettingsViewModel", "_turboUIState.collect: $value")
        // isKeyTurboChanged is true whenever keyTurboData differs from originalKeyTurboData.
        viewModel._turboUIState.updateAndGet {
            it.copy(
                isKeyTurboChanged = it.originalKeyTurboData != it.keyTurboData
            )
        }
    }
}
