/*
 * Passes an integer turbo speed straight to the view model as an (Int) -> Unit callback,
 * unchanged.
 */
package top.cydatec.android.client.ui.screen

import top.cydatec.android.client.ui.viewmodel.MTDGamepadSettingsViewModel

private class UpdateTurboSpeedAction(
    private val viewModel: MTDGamepadSettingsViewModel,
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        viewModel.updateTurboSpeedValue(value)
    }
}
