/*
 * A (Boolean) -> Unit callback that forwards each true or false value unchanged to
 * updateJoystickYAxisValue and stores nothing itself.
 */
package top.cydatec.android.client.ui.screen

import top.cydatec.android.client.ui.viewmodel.MTDGamepadSettingsViewModel

internal class UpdateJoystickYAxis(private val viewModel: MTDGamepadSettingsViewModel) :
    (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        viewModel.updateJoystickYAxisValue(value)
    }
}
