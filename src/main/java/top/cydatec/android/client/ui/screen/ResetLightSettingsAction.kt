/*
 * A no-argument callback that asks the view model to reset the light settings, returning nothing.
 */
package top.cydatec.android.client.ui.screen

import top.cydatec.android.client.ui.viewmodel.MTDGamepadSettingsViewModel

private class ResetLightSettingsAction(
    private val viewModel: MTDGamepadSettingsViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.resetLightSettings()
    }
}
