/*
 * Recomputes the joystick changed flag whenever a setting state is emitted, comparing converted
 * current settings with the original data.
 */
package top.cydatec.android.client.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * 摇杆设置状态收集器
 */
internal class JoystickSettingStateCollector(
    private val viewModel: GMGamepadSettingsViewModel
) : FlowCollector<JoystickSettingState> {
    /**
     * The emitted value itself is never read.
     */
    override suspend fun emit(state: JoystickSettingState) {
        viewModel._joystickUIState.update {
            it.copy(
                isJoystickChanged = (it.originalJoystickData != it.convertToJoystickData())
            )
        }
    }
}
