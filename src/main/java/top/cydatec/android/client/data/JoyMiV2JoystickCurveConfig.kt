package top.cydatec.android.client.data

import kotlinx.serialization.Serializable

/**
 * Response curve of one stick (side 0 left, 1 right): points holds x1, y1, x2, y2 on the 0–255
 * scale, as g_joycur/s_joycur carry them in p_xy.
 */
@Serializable
data class JoyMiV2JoystickCurveConfig(
    val side: Int,
    val points: List<Int>,
)
