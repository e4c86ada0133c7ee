/*
 * A () -> Unit callback that forwards each call to the view model's startGyroscopeCalibration and
 * does nothing else.
 */
package top.cydatec.android.client.ui.screen

import top.cydatec.android.client.ui.viewmodel.MTDGamepadSettingsViewModel

internal class StartGyroscopeCalibration(private val viewModel: MTDGamepadSettingsViewModel) :
    () -> Unit {
    override fun invoke() {
        viewModel.startGyroscopeCalibration()
    }
}
