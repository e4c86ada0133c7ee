/*
 * An (Int) -> Unit callback that passes each value unchanged to updateAutoShutdownTimeValue; this
 * class does no range check or conversion.
 */
package top.cydatec.android.client.ui.screen

import top.cydatec.android.client.ui.viewmodel.MTDGamepadSettingsViewModel

internal class UpdateAutoShutdownTime(private val viewModel: MTDGamepadSettingsViewModel) :
    (Int) -> Unit {
    override fun invoke(value: Int) {
        viewModel.updateAutoShutdownTimeValue(value)
    }
}
