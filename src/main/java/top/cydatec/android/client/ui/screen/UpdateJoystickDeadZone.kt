/*
 * Callback for a float range such as 0.1f..0.3f that hands the range unchanged to
 * updateJoystickDeadZoneValue; this class neither checks nor clamps the bounds.
 */
package top.cydatec.android.client.ui.screen

import kotlin.ranges.ClosedFloatingPointRange
import top.cydatec.android.client.ui.viewmodel.MTDGamepadSettingsViewModel

internal class UpdateJoystickDeadZone(private val viewModel: MTDGamepadSettingsViewModel) :
    (ClosedFloatingPointRange<Float>) -> Unit {
    override fun invoke(value: ClosedFloatingPointRange<Float>) {
        viewModel.updateJoystickDeadZoneValue(value)
    }
}
