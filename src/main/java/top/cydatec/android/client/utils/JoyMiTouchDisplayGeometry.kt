/*
 * Holds the display's pixel width, height and Surface rotation value.
 */
package top.cydatec.android.client.utils

internal data class JoyMiTouchDisplayGeometry(
  val widthPx: Int,
  val heightPx: Int,
  val rotation: Int,
)
