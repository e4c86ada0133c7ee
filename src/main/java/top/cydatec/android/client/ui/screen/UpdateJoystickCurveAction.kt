/*
 * Passes a chosen curve profile to the view model, so it can be handed wherever a (CurveProfile)
 * -> Unit callback is expected.
 */
package top.cydatec.android.client.ui.screen

import top.cydatec.android.client.data.model.CurveProfile
import top.cydatec.android.client.ui.viewmodel.MTDGamepadSettingsViewModel

private class UpdateJoystickCurveAction(
    private val viewModel: MTDGamepadSettingsViewModel,
) : (CurveProfile) -> Unit {
    override fun invoke(profile: CurveProfile) {
        viewModel.updateJoystickCurveValue(profile)
    }
}
