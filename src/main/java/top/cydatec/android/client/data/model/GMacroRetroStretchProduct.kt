/*
 * Removes bindings whose source key is M1 or M2, but only for the device whose VID and PID match
 * these constants; other devices get their list back unchanged.
 */
package top.cydatec.android.client.data.model

import kotlin.Pair

object GMacroRetroStretchProduct {
    const val VID = "1000"
    const val PID = "8888"

    private val hiddenRemapKeys = setOf(GamepadKey.M1, GamepadKey.M2)

    fun filterRemapBindings(
        vid: String?,
        pid: String?,
        bindings: List<Pair<GamepadKey, GamepadKey>>
    ): List<Pair<GamepadKey, GamepadKey>> {
        // A null vid or pid never matches, and letter case is ignored.
        return if (vid.equals(VID, ignoreCase = true) && pid.equals(PID, ignoreCase = true)) {
            bindings.filterNot { hiddenRemapKeys.contains(it.first) }
        } else {
            bindings
        }
    }
}
