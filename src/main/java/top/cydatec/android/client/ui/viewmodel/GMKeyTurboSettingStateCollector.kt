package top.cydatec.android.client.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * 连发设置状态收集器
 */
internal class GMKeyTurboSettingStateCollector(
    private val viewModel: GMGamepadSettingsViewModel
) : FlowCollector<GMKeyTurboSettingState> {
    override suspend fun emit(state: GMKeyTurboSettingState) {
        // The emitted state is ignored; isKeyTurboChanged holds only while keyTurboData differs from
        // originalKeyTurboData.
        viewModel._turboUIState.update {
            it.copy(
                isKeyTurboChanged = (it.originalKeyTurboData != it.keyTurboData)
            )
        }
    }
}
