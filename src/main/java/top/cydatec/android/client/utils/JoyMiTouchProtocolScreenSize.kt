package top.cydatec.android.client.utils

/**
 * Screen size in pixels along the protocol axes.
 */
internal data class JoyMiTouchProtocolScreenSize(
  val width: Int,
  val height: Int,
)
