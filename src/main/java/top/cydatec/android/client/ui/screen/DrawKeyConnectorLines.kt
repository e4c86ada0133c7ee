/*
 * Draws a white two-segment line for each entry in the key change list, from the key's measured
 * position to its spot on the image. The end point is the front-side layout's 0–1 center scaled
 * onto the image's current bounds, so those states must be filled first; with a zero size every
 * end lands on the image position.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.IntSize
import top.cydatec.android.client.data.adapters.JoyMiSDKAdapter
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.repositories.GamepadKeySide
import top.cydatec.android.client.ui.viewmodel.KeyboardSettingState

internal class DrawKeyConnectorLines(
    private val uiState: KeyboardSettingState,
    private val keyPositions: MutableState<Map<GamepadKey, Offset>>,
    private val imagePosition: MutableState<Offset>,
    private val imageSize: MutableState<IntSize>,
    private val density: Float
) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        for (keyChange in uiState.keyChangeList) {
            val gamepadKey = JoyMiSDKAdapter.convertToGamepadKey(keyChange.key)
            // Keys in this list get no line; a key that converts to null passes this check and is
            // dropped on the next line.
            if (gamepadKey !in listOf(
                    GamepadKey.L3,
                    GamepadKey.R3,
                    GamepadKey.Left,
                    GamepadKey.Right,
                    GamepadKey.Down,
                    GamepadKey.Y,
                    GamepadKey.A,
                    GamepadKey.B
                )
            ) {
                // Keys with no measured start point or no front-side layout entry are skipped.
                val startPos = keyPositions.value[gamepadKey ?: continue] ?: continue
                val keyPosition = uiState.keyPositions[GamepadKeySide.FRONT]
                val keyLayout = keyPosition?.find { it.key == gamepadKey } ?: continue

                // 将原始坐标（0-1）转换为实际像素位置
                val actualX = imagePosition.value.x + keyLayout.centerPoint.x * imageSize.value.width
                // For example, an image at (100, 50) sized 400x200 with center (0.25, 0.5) gives
                // the end point (200, 150).
                val actualY =
                    imagePosition.value.y + keyLayout.centerPoint.y * imageSize.value.height
                val endPos = Offset(actualX, actualY)

                // 经过转折点绘制从起点到终点的两段连线
                val lineTurningPoint = getLineTurningPoint(
                    startPos, endPos, when (gamepadKey) {
                        // The offset is in dp and becomes pixels through density; at density 2, L1
                        // and R1 use 40px, Plus and Minus 12px, others 60px.
                        GamepadKey.L1, GamepadKey.R1 -> {
                            20f * density
                        }

                        GamepadKey.Plus, GamepadKey.Minus -> {
                            6f * density
                        }

                        else -> {
                            30f * density
                        }
                    }
                )
                drawScope.drawLine(Color.White, startPos, lineTurningPoint)
                drawScope.drawLine(Color.White, lineTurningPoint, endPos)
            }
        }
    }
}
