/*
 * Draws white two-segment connector lines from each key label to that key's spot on the front of
 * the gamepad image. Start points come from keyPositions. End points come from the front-side key
 * positions in uiState, scaled by the image bounds that ImageBoundsUpdater records, so those
 * bounds must be set before a draw places lines correctly. Each line bends at a point returned by
 * getLineTurningPoint, which is given a per-key distance converted to pixels with density.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.IntSize
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.repositories.GamepadKeyPosition
import top.cydatec.android.client.data.repositories.GamepadKeySide
import top.cydatec.android.client.ui.viewmodel.KeySettingState

// 绘制按键连接线
internal class KeyLinesDrawer(
    private val displayKeyPairs: List<Pair<GamepadKey, GamepadKey>>,
    private val keyPositions: MutableState<Map<GamepadKey, Offset>>,
    private val uiState: KeySettingState,
    private val imagePosition: MutableState<Offset>,
    private val imageSize: MutableState<IntSize>,
    private val density: Float,
    private val disabledKeys: Set<GamepadKey>
) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        displayKeyPairs.forEach { (first, second) ->
            val isSkipKey = first in listOf(
                GamepadKey.L3, GamepadKey.R3,
                GamepadKey.Left, GamepadKey.Right, GamepadKey.Down,
                GamepadKey.Y, GamepadKey.A, GamepadKey.B
            )
            // Keys in this list get no connector, so their labels are shown without a line.
            if (isSkipKey) return@forEach
            // A pair is also skipped when its first key has no recorded label position or no entry
            // on the FRONT side.
            keyPositions.value[first]?.let { startPos ->
                val endKeyPosition = uiState.keyPositions[GamepadKeySide.FRONT]?.firstOrNull { it.key == first }
                if (endKeyPosition != null) {
                    val imageLeft = imagePosition.value.x
                    val imageTop = imagePosition.value.y
                    val imageWidth = imageSize.value.width.toFloat()
                    val imageHeight = imageSize.value.height.toFloat()
                    // centerPoint is scaled by the image size and offset by its position: with the
                    // image at (100, 200), size 400x300 and centerPoint (0.25, 0.5), the end point
                    // is (200, 350).
                    val endPos = Offset(
                        x = imageLeft + endKeyPosition.centerPoint.x * imageWidth,
                        y = imageTop + endKeyPosition.centerPoint.y * imageHeight
                    )
                    // A dp distance times density gives pixels: at density 2.0, L1 and R1 get
                    // 40px, Minus and Plus get 12px, and every other key gets 60px.
                    val distancePx = when (first) {
                        GamepadKey.L1, GamepadKey.R1 -> {
                            val lineDistance = 20f
                            lineDistance * density
                        }

                        GamepadKey.Minus, GamepadKey.Plus -> {
                            val lineDistance = 6f
                            lineDistance * density
                        }

                        else -> {
                            val lineDistance = 30f
                            lineDistance * density
                        }
                    }
                    val floorPos = getLineTurningPoint(startPos, endPos, distancePx.toFloat())
                    // Disabled keys are drawn at 35% opacity, and all other keys are drawn fully
                    // opaque.
                    val lineColor = Color.White.copy(alpha = if (first in disabledKeys) 0.35f else 1f)
                    // Both segments share floorPos, so the line bends there.
                    drawScope.drawLine(
                        color = lineColor,
                        start = startPos,
                        end = floorPos,
                    )
                    drawScope.drawLine(
                        color = lineColor,
                        start = floorPos,
                        end = endPos
                    )
                }
            }
        }
    }
}
