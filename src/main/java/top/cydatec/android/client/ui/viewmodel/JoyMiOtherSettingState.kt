/*
 * UI state for the sleep settings: the edited config, the config it started from, a change flag,
 * and whether a never-shutdown option exists.
 */
package top.cydatec.android.client.ui.viewmodel

import android.content.Context
import top.cydatec.android.client.R
import top.cydatec.android.client.data.JoyMiSleepConfig

data class JoyMiOtherSettingState(
    var isOtherSettingChanged: Boolean = false,
    var supportsNeverShutdown: Boolean = false,
    var originalOtherSettings: JoyMiSleepConfig = JoyMiSleepConfig(10, 30),
    var otherSettings: JoyMiSleepConfig = JoyMiSleepConfig(10, 30),
) {
    fun autoShutDownTimeText(context: Context): String {
        // Uses the edited otherSettings, not the original, so the text follows unsaved changes.
        val autoShutDownTime = JoyMiSleepConfig.sliderValueForShutdownTime(
            otherSettings.con,
            supportsNeverShutdown
        )
        // 256 is the slider value that stands for "never shut down"
        if (supportsNeverShutdown && autoShutDownTime == 256) {
            return context.resources.getString(R.string.text_idle_shutdown_time_never)
        }
        // No space is added here: a value of 30 gives "30" directly followed by the text_minutes
        // string.
        return autoShutDownTime.toString() + context.resources.getString(R.string.text_minutes)
    }
}
