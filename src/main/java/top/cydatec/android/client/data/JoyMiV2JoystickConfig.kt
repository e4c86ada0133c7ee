/*
 * Serializable per-side joystick tuning; circleLimit falls back to 100 when it is missing from
 * decoded data.
 */
package top.cydatec.android.client.data

import kotlinx.serialization.Serializable

@Serializable
data class JoyMiV2JoystickConfig(
    val side: Int,
    val midDeadZone: Int,
    val edgeDeadZone: Int,
    val circleLimit: Int = 100,
    val xReverse: Int,
    val yReverse: Int,
)
