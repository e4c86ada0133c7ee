/*
 * Converts touch positions and deltas between screen pixels and a fixed 0-4095 protocol grid
 * according to the display's Surface rotation. Each screen-to-protocol function has a
 * protocol-to-screen partner that applies the inverse rotation, so a round trip returns the input
 * up to rounding and clamping. resolveJoyMiTouchDisplayGeometry supplies the size and rotation
 * that callers pass in.
 */
package top.cydatec.android.client.utils

import android.content.Context
import android.graphics.Point
import android.view.Surface
import android.view.WindowManager
import kotlin.math.roundToInt

internal const val JOYMI_TOUCH_COORDINATE_MAX = 4095

internal fun resolveJoyMiTouchDisplayGeometry(context: Context): JoyMiTouchDisplayGeometry {
  val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
  val display = windowManager.defaultDisplay
  val realSize = Point()

  display.getRealSize(realSize)

  @Suppress("DEPRECATION")
  val rotation = display.rotation
  val metrics = context.resources.displayMetrics
  // getRealSize includes system bars; any dimension it reports as zero or less falls back to the
  // resource display metrics.
  val width = if (realSize.x > 0) realSize.x else metrics.widthPixels
  val height = if (realSize.y > 0) realSize.y else metrics.heightPixels

  return JoyMiTouchDisplayGeometry(widthPx = width, heightPx = height, rotation = rotation)
}

internal fun joyMiScreenPointToProtocol(
  screenX: Float,
  screenY: Float,
  screenWidth: Float,
  screenHeight: Float,
  rotation: Int,
): JoyMiTouchProtocolPoint {
  // Off-screen points are clamped to the nearest edge first.
  val screenNormalizedX = (screenX / screenWidth).coerceIn(0f, 1f)
  val screenNormalizedY = (screenY / screenHeight).coerceIn(0f, 1f)
  val (protocolNormalizedX, protocolNormalizedY) = when (rotation) {
    // At ROTATION_90, a touch at (0.25W, 0.75H) becomes protocol (0.25, 0.25), which scales to
    // (1024, 1024) because 0.25*4095=1023.75 rounds up.
    Surface.ROTATION_90 -> 1f - screenNormalizedY to screenNormalizedX
    Surface.ROTATION_180 -> 1f - screenNormalizedX to 1f - screenNormalizedY
    Surface.ROTATION_270 -> screenNormalizedY to 1f - screenNormalizedX
    else -> screenNormalizedX to screenNormalizedY
  }

  return JoyMiTouchProtocolPoint(
    x = (protocolNormalizedX * JOYMI_TOUCH_COORDINATE_MAX).roundToInt(),
    y = (protocolNormalizedY * JOYMI_TOUCH_COORDINATE_MAX).roundToInt(),
  )
}

internal fun joyMiProtocolPointToScreen(
  protocolX: Int,
  protocolY: Int,
  screenWidth: Float,
  screenHeight: Float,
  rotation: Int,
): JoyMiTouchScreenPoint {
  val protocolNormalizedX = (protocolX.toFloat() / JOYMI_TOUCH_COORDINATE_MAX).coerceIn(0f, 1f)
  val protocolNormalizedY = (protocolY.toFloat() / JOYMI_TOUCH_COORDINATE_MAX).coerceIn(0f, 1f)
  // Each branch inverts its partner in joyMiScreenPointToProtocol: protocol (1024, 1024) at
  // ROTATION_90 returns about (0.25W, 0.75H).
  val (screenNormalizedX, screenNormalizedY) = when (rotation) {
    Surface.ROTATION_90 -> protocolNormalizedY to 1f - protocolNormalizedX
    Surface.ROTATION_180 -> 1f - protocolNormalizedX to 1f - protocolNormalizedY
    Surface.ROTATION_270 -> 1f - protocolNormalizedY to protocolNormalizedX
    else -> protocolNormalizedX to protocolNormalizedY
  }

  return JoyMiTouchScreenPoint(
    x = screenNormalizedX * screenWidth,
    y = screenNormalizedY * screenHeight,
  )
}

internal fun joyMiScreenVectorToProtocol(
  x: Int,
  y: Int,
  rotation: Int,
): JoyMiTouchVector {
  // Uses the same rotation as the point mapping but without the 1f offset, which cancels in a
  // difference of two points.
  return when (rotation) {
    Surface.ROTATION_90 -> JoyMiTouchVector(x = -y, y = x)
    Surface.ROTATION_180 -> JoyMiTouchVector(x = -x, y = -y)
    Surface.ROTATION_270 -> JoyMiTouchVector(x = y, y = -x)
    else -> JoyMiTouchVector(x = x, y = y)
  }
}

internal fun joyMiProtocolVectorToScreen(
  x: Int,
  y: Int,
  rotation: Int,
): JoyMiTouchVector {
  // At ROTATION_90, screen (3, 5) becomes protocol (-5, 3), and this branch returns it to (3, 5).
  return when (rotation) {
    Surface.ROTATION_90 -> JoyMiTouchVector(x = y, y = -x)
    Surface.ROTATION_180 -> JoyMiTouchVector(x = -x, y = -y)
    Surface.ROTATION_270 -> JoyMiTouchVector(x = -y, y = x)
    else -> JoyMiTouchVector(x = x, y = y)
  }
}

internal fun joyMiProtocolScreenSize(
  screenWidth: Int,
  screenHeight: Int,
  rotation: Int,
): JoyMiTouchProtocolScreenSize {
  // Quarter turns swap width and height, matching the axis swap in the point functions.
  return if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
    JoyMiTouchProtocolScreenSize(width = screenHeight, height = screenWidth)
  } else {
    JoyMiTouchProtocolScreenSize(width = screenWidth, height = screenHeight)
  }
}
