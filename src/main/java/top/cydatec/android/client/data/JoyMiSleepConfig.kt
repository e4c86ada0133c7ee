/*
 * Holds two shutdown times, discon and con, and converts them between device values and slider
 * positions. Device times run 1 to 255, with 0 meaning never. On the slider, never sits at 256,
 * the stop after 255. normalized passes each field through the slider mapping and back, and
 * deviceWritableValue turns a leftover 256 into 0.
 */
package top.cydatec.android.client.data

import kotlinx.serialization.Serializable

@Serializable
data class JoyMiSleepConfig(
    val discon: Int,
    val con: Int,
) {
    /**
     * With never supported, 0 and 256 both become 0 and 300 becomes 255. Without it, 0 becomes
     * 255.
     */
    fun normalized(supportsNeverShutdown: Boolean): JoyMiSleepConfig {
        return copy(
            discon = shutdownTimeForSliderValue(
                sliderValue = sliderValueForShutdownTime(discon, supportsNeverShutdown),
                supportsNeverShutdown = supportsNeverShutdown,
            ),
            con = shutdownTimeForSliderValue(
                sliderValue = sliderValueForShutdownTime(con, supportsNeverShutdown),
                supportsNeverShutdown = supportsNeverShutdown,
            ),
        )
    }

    /**
     * No clamping happens here: only the 256 position is rewritten, so other out-of-range values
     * pass through unchanged.
     */
    fun deviceWritableValue(): JoyMiSleepConfig {
        return copy(
            discon = discon.writableShutdownTime(),
            con = con.writableShutdownTime(),
        )
    }

    // The slider's "never" position is stored on the device as 0.
    private fun Int.writableShutdownTime(): Int {
        return if (this == NEVER_SHUTDOWN_SLIDER_VALUE) NEVER_SHUTDOWN_TIME else this
    }

    companion object {
        const val MIN_SHUTDOWN_TIME = 1
        const val MAX_SHUTDOWN_TIME = 255
        const val NEVER_SHUTDOWN_TIME = 0
        /**
         * One past MAX_SHUTDOWN_TIME, so never is the slider's top stop.
         */
        const val NEVER_SHUTDOWN_SLIDER_VALUE = 256

        fun maximumSliderValue(supportsNeverShutdown: Boolean): Int {
            return if (supportsNeverShutdown) {
                NEVER_SHUTDOWN_SLIDER_VALUE
            } else {
                MAX_SHUTDOWN_TIME
            }
        }

        fun sliderValueForShutdownTime(shutdownTime: Int, supportsNeverShutdown: Boolean): Int {
            return when {
                supportsNeverShutdown && shutdownTime == NEVER_SHUTDOWN_TIME -> NEVER_SHUTDOWN_SLIDER_VALUE
                // Accepting 256 here as well means a value already in slider form converts to the
                // same position again.
                supportsNeverShutdown && shutdownTime == NEVER_SHUTDOWN_SLIDER_VALUE -> NEVER_SHUTDOWN_SLIDER_VALUE
                // Without never support, 0 shows as the longest time, 255.
                shutdownTime == NEVER_SHUTDOWN_TIME -> MAX_SHUTDOWN_TIME
                else -> shutdownTime.coerceIn(MIN_SHUTDOWN_TIME, MAX_SHUTDOWN_TIME)
            }
        }

        /**
         * Inverse mapping: without never support, 256 clamps to 255, and anything below 1 clamps
         * to 1.
         */
        fun shutdownTimeForSliderValue(sliderValue: Int, supportsNeverShutdown: Boolean): Int {
            return when {
                supportsNeverShutdown && sliderValue == NEVER_SHUTDOWN_SLIDER_VALUE -> NEVER_SHUTDOWN_TIME
                else -> sliderValue.coerceIn(MIN_SHUTDOWN_TIME, MAX_SHUTDOWN_TIME)
            }
        }
    }
}
