package top.cydatec.android.client.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.updateAndGet

internal class JoystickSettingCollector(private val viewModel: GamepadSettingsViewModel) :
    FlowCollector<JoystickSettingState> {
    override suspend fun emit(value: JoystickSettingState) {
        // The emitted value is unused; isJoystickChanged is true when the converted current joystick
        // data differs from originalJoystickData.
        viewModel._joystickUIState.updateAndGet {
            it.copy(
                isJoystickChanged = it.originalJoystickData != it.convertToJoystickData()
            )
        }
    }
}
