/*
 * Recomputes isLightChanged on each light state emission, comparing only the first lamp entry of
 * the original and edited data; later entries are not compared.
 */
package top.cydatec.android.client.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.updateAndGet

internal class LightSettingCollector(private val viewModel: GamepadSettingsViewModel) :
    FlowCollector<LightSettingState> {
    override suspend fun emit(value: LightSettingState) {
        viewModel._lightUIState.updateAndGet {
            it.copy(
                isLightChanged = it.originalLightData?.lamplight?.first() !=
                        it.lightData?.lamplight?.first()
            )
        }
    }

}
