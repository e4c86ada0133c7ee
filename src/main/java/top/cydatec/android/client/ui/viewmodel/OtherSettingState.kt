/*
 * Holds editable settings-screen state: motor data beside its original copy, a reset-axis key, a
 * change flag and whether never-shutdown is supported. Both methods read motorData's auto-shutdown
 * time. They map it through JoyMiSleepConfig when supportsNeverShutdown is true and use raw
 * minutes otherwise, so the flag must be set before either is called.
 */
package top.cydatec.android.client.ui.viewmodel

import android.content.Context
import top.cydatec.android.client.R
import top.cydatec.android.client.data.JoyMiSleepConfig
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.model.MotorData

data class OtherSettingState(
    var isOtherSettingChanged: Boolean = false,

    var originalMotorData:MotorData? = null,
    var motorData: MotorData? = null,

    var resetAxisKey: GamepadKey = GamepadKey.Plus,

    var supportsNeverShutdown: Boolean = false,
) {
    fun autoShutDownTimeValue(): Int {
        // Falls back to slider position 1 when motorData is null.
        return motorData?.let {
            if (supportsNeverShutdown) {
                JoyMiSleepConfig.sliderValueForShutdownTime(
                    it.autoShutdownTime,
                    true,
                )
            } else {
                // 357913 minutes is the legacy "never shut down" value, shown at slider position 31
                if (it.autoShutdownTime == 357913) {
                    31
                } else {
                    // Other values serve directly as the slider position, so 15 minutes gives
                    // position 15.
                    it.autoShutdownTime
                }
            }
        } ?: 1
    }

    fun autoShutDownTimeText(context: Context): String {
        // Yields an empty label while motorData is null.
        return motorData?.let {
            if (supportsNeverShutdown) {
                val slider = JoyMiSleepConfig.sliderValueForShutdownTime(
                    it.autoShutdownTime,
                    true,
                )
                // Slider value 256 stands for "never shut down"
                if (slider == 256) {
                    context.resources.getString(R.string.text_idle_shutdown_time_never)
                } else {
                    // For example, a slider value of 30 gives 30 followed by the localized minutes
                    // text.
                    slider.toString() + context.resources.getString(R.string.text_minutes)
                }
            } else {
                if (it.autoShutdownTime == 357913) {
                    context.resources.getString(R.string.text_idle_shutdown_time_never)
                } else {
                    it.autoShutdownTime.toString() + context.resources.getString(R.string.text_minutes)
                }
            }
        } ?: ""
    }
}
