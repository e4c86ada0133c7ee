/*
 * Three breathing-light speeds, converted to and from a 0..2048 lamp scale.
 */
package top.cydatec.android.client.data

import kotlin.math.abs

enum class MTDBreathingSpeed(
    val speed: Int,
) {
    SLOW(25),
    MEDIUM(50),
    FAST(100),
    ;

    /**
     * Integer scaling of the percent: SLOW gives 512, MEDIUM 1024, FAST 2048.
     */
    val lampSpeed: Int
        get() = speed * 2048 / 100

    companion object {
        /**
         * Clamps the input, and ties keep the earlier entry, so 768 gives SLOW.
         */
        fun nearest(lampSpeed: Int): MTDBreathingSpeed {
            val target = lampSpeed.coerceIn(0, 2048)
            return entries.reduce { best, entry ->
                if (abs(best.lampSpeed - target) <= abs(entry.lampSpeed - target)) best else entry
            }
        }
    }
}
