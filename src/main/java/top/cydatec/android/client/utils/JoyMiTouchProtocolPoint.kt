package top.cydatec.android.client.utils

/**
 * A point in protocol coordinates, 0..JOYMI_TOUCH_COORDINATE_MAX on each axis.
 */
internal data class JoyMiTouchProtocolPoint(
  val x: Int,
  val y: Int,
)
