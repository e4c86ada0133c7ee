/*
 * Two calibration kinds, each paired with integer code 0 or 1.
 */
package top.cydatec.android.client.data

enum class MTDCalibrationType(
    val rawValue: Int,
) {
    JOYSTICK(0),
    GYROSCOPE(1),
}
