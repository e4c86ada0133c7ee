package top.cydatec.android.client.utils

/**
 * A point in screen pixels, in the current rotation.
 */
internal data class JoyMiTouchScreenPoint(
  val x: Float,
  val y: Float,
)
