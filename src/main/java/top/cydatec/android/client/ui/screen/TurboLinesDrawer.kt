/*
 * For each key in the first part of the UI state's turbo data, draws a white two-segment line. The
 * line runs from the key's recorded center to a turning point, then to that key's spot on the
 * front gamepad image. The start points come from the keyPositions map. The image spot combines
 * tracked image position and size, so lines appear only after layout has filled both states. Keys
 * with no recorded position, and a missing front side, are skipped.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.IntSize
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.repositories.GamepadKeySide
import top.cydatec.android.client.ui.viewmodel.GMKeyTurboSettingState

/**
 * 绘制连接测量点与图片按键中心点的连续线段。
 */
class TurboLinesDrawer(
    private val uiState: GMKeyTurboSettingState,
    private val keyPositions: MutableState<Map<GamepadKey, Offset>>,
    private val imagePosition: MutableState<Offset>,
    private val imageSize: MutableState<IntSize>,
    private val density: Float
) : (DrawScope) -> Unit {

    override fun invoke(drawScope: DrawScope) {
        // 获取所有需要绘制的按键
        val keysToDraw = uiState.keyTurboData.first

        // 排除不需要绘制线段的按键
        val excludedKeys = listOf(
            GamepadKey.L3, GamepadKey.R3, GamepadKey.Left, GamepadKey.Right,
            GamepadKey.Down, GamepadKey.Y, GamepadKey.A, GamepadKey.B
        )

        // 遍历所有需要绘制的按键数据
        keysToDraw.forEach { keyTurboData ->
            // 排除不需要绘制线段的按键
            if (keyTurboData.key in excludedKeys) return@forEach

            // 获取该按键在测量容器中的位置
            val centerA = keyPositions.value[keyTurboData.key] ?: return@forEach

            // 获取该按键在GamepadImage中的中心点坐标
            val gamepadImagePosition = uiState.keyPositions[GamepadKeySide.FRONT] ?: return@forEach
            // first throws NoSuchElementException when the front-side list has no entry for this
            // key, unlike the earlier checks, which skip the key.
            val keyPosition =
                gamepadImagePosition.first { it.key == keyTurboData.key }
            // centerPoint is scaled as a fraction of the image. Example: an image at (20, 100)
            // sized 400×200 with centerPoint (0.25, 0.5) gives centerB (120, 200).
            val centerB = Offset(
                x = imagePosition.value.x + keyPosition.centerPoint.x * imageSize.value.width,
                y = imagePosition.value.y + keyPosition.centerPoint.y * imageSize.value.height
            )

            // 动态计算线段折点
            val lineLengthDp = when (keyTurboData.key) {
                GamepadKey.L1, GamepadKey.R1 -> 20f
                GamepadKey.Minus, GamepadKey.Plus -> 6f
                else -> 30f
            }
            // Converts dp to px with the density factor. Example: 30 dp at density 2.75 gives 82.5
            // px.
            val lineLengthPx = lineLengthDp * density
            // Both drawn segments share turningPoint, so the path stays connected whatever point
            // getLineTurningPoint returns.
            val turningPoint = getLineTurningPoint(centerA, centerB, lineLengthPx)

            // 绘制线段
            // 从centerA到turningPoint的线（测量点到折点）
            drawScope.drawLine(
                Color.White,
                centerA,
                turningPoint
            )

            // 从turningPoint到centerB的线（折点到图片按键中心点）
            drawScope.drawLine(
                Color.White,
                turningPoint,
                centerB
            )
        }
    }

}
