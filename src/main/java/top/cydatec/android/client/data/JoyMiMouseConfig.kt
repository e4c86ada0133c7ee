/*
 * Maps one key code to a mouse action (a button, a wheel step or an x/y move) and gives it a
 * readable label.
 */
package top.cydatec.android.client.data

import kotlinx.serialization.Serializable

/**
 * Represents a single keyboard key to mouse event mapping configuration.
 */
@Serializable
data class JoyMiMouseConfig(val key: Int,
                            var but: Int? = null,
                            var w: Int? = null,
                            var x: Int? = null,
                            var y: Int? = null
) {
    companion object {
        /**
         * Minimum movement distance
         */
        const val MIN_MOVEMENT_DISTANCE = 1

        /**
         * Maximum movement distance
         */
        const val MAX_MOVEMENT_DISTANCE = 50

        /**
         * Default movement distance
         */
        const val DEFAULT_MOVEMENT_DISTANCE = 10
    }

    override fun toString(): String {
        // The first matching branch wins, so buttons outrank the wheel, then x, then y; e.g. but=1
        // with x=5 reads "Left Button". Button values other than 1 or 2, zero or null offsets, or
        // no fields set give an empty label.
        return when {
            but == 1 -> "Left Button"
            but == 2 -> "Right Button"
            w != null && w!! > 0 -> "Scroll Up"
            w != null && w!! < 0 -> "Scroll Down"
            x != null && x!! > 0 -> "Move Right"
            x != null && x!! < 0 -> "Move Left"
            y != null && y!! > 0 -> "Move Down"
            y != null && y!! < 0 -> "Move Up"
            else -> ""
        }
    }
}
