/*
 * Forwards the breath switch state to the view model; true and false pass through unchanged as a
 * Boolean callback.
 */
package top.cydatec.android.client.ui.screen

import top.cydatec.android.client.ui.viewmodel.MTDGamepadSettingsViewModel

private class UpdateLightBreathSwitchAction(
    private val viewModel: MTDGamepadSettingsViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.updateLightBreathSwitchValue(enabled)
    }
}
