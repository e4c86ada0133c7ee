package top.cydatec.android.client.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * 按键设置状态收集器
 */
internal class KeySettingStateCollector(
    private val viewModel: GMGamepadSettingsViewModel
) : FlowCollector<KeySettingState> {
    override suspend fun emit(state: KeySettingState) {
        // The emitted state is ignored; isKeyChanged is recomputed by comparing the original and
        // edited key lists.
        viewModel._keyUIState.update {
            it.copy(
                isKeyChanged = (it.originalKeyList != it.keyChangeList)
            )
        }
    }
}
