/*
 * Forwards an integer breath speed to the view model unchanged, with no range check at this layer.
 */
package top.cydatec.android.client.ui.screen

import top.cydatec.android.client.ui.viewmodel.MTDGamepadSettingsViewModel

private class UpdateLightBreathSpeedAction(
    private val viewModel: MTDGamepadSettingsViewModel,
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        viewModel.updateLightBreathSpeedValue(value)
    }
}
