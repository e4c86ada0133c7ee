/*
 * Mutable other-settings state that keeps the original motor level beside the edited one.
 */
package top.cydatec.android.client.ui.viewmodel

data class GMOtherSettingState(
    var isOtherSettingChanged: Boolean = false,
    var originalMotorLevel: Int = 0,
    var motorLevel: Int = 0
)
