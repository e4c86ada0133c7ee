package top.cydatec.android.client.data

/**
 * One unsolicited g_kt report: SDK key values held down, signed 16-bit stick axes and 0–255
 * trigger values.
 */
data class JoyMiV2KeyTestReport(
    val pressedKeys: List<Int>,
    val leftX: Int,
    val leftY: Int,
    val rightX: Int,
    val rightY: Int,
    val leftTrigger: Int,
    val rightTrigger: Int,
)
