package top.cydatec.android.client.utils

/**
 * A delta in pixels (a swipe direction or distance), unscaled.
 */
internal data class JoyMiTouchVector(
  val x: Int,
  val y: Int,
)
