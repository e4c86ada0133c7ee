/*
 * Passes an integer light mode straight to the view model, with no mapping or validation at this
 * layer.
 */
package top.cydatec.android.client.ui.screen

import top.cydatec.android.client.ui.viewmodel.MTDGamepadSettingsViewModel

private class UpdateLightModeAction(
    private val viewModel: MTDGamepadSettingsViewModel,
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        viewModel.updateLightMode(value)
    }
}
