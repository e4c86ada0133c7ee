/*
 * Draws, for each changed key, two white line segments from the key's current on-screen offset,
 * through a turning point, to a point on the displayed image. It reads key offsets, image origin
 * and image size from MutableState values, which must already hold laid-out values for the lines
 * to land correctly. The key's fractional center comes from the FRONT side of the setting state.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.IntSize
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.repositories.GamepadKeySide
import top.cydatec.android.client.ui.viewmodel.KeySettingState

/**
 * Draws lines for keys that were changed to new positions
 */
internal class DrawKeyChangeLines(
    private val uiState: KeySettingState,
    private val keyPositions: MutableState<Map<GamepadKey, Offset>>,
    private val imagePosition: MutableState<Offset>,
    private val imageSize: MutableState<IntSize>,
    private val density: Float,
) : ((DrawScope) -> Unit) {
    override fun invoke(drawScope: DrawScope) {
        val keyChangeList = uiState.keyChangeList
        for (it in keyChangeList) {
            // Keys in this list never get lines, even when they appear in the change list.
            if (it.first in listOf(
                    GamepadKey.L3,
                    GamepadKey.R3,
                    GamepadKey.Left,
                    GamepadKey.Right,
                    GamepadKey.Down,
                    GamepadKey.Y,
                    GamepadKey.A,
                    GamepadKey.B
                )
            ) continue
            // A key with no recorded on-screen offset is skipped.
            val keyOffset = keyPositions.value[it.first]
            if (keyOffset != null) {
                // 变更前的坐标
                val position = uiState.keyPositions[GamepadKeySide.FRONT]
                // Only the FRONT side is searched; a null side list or no match skips the key.
                val keyPoint = position?.find { keyPoint -> keyPoint.key == it.first }
                // centerPoint is a fraction of the image: x 0.5 on a 400 px wide image placed at x
                // 10 gives 10 + 200 = 210.
                if (keyPoint != null) {
                    // 变更后的坐标
                    val changedPoint = Offset(
                        imagePosition.value.x + keyPoint.centerPoint.x * imageSize.value.width,
                        imagePosition.value.y + keyPoint.centerPoint.y * imageSize.value.height,
                    )
                    // 转折点的Y轴位置
                    val turningPointY = (when (it.first) {
                        // Values are scaled by density below, so 20 at density 2.5 becomes 50 px.
                        GamepadKey.L1 -> 20f
                        GamepadKey.R1 -> 20f
                        GamepadKey.Minus -> 6f
                        GamepadKey.Plus -> 6f
                        else -> 30f
                    } * density)
                    // 获取转折点位置
                    val turningPoint = getLineTurningPoint(keyOffset, changedPoint, turningPointY)
                    // 绘制线条
                    drawScope.drawLine(
                        color = Color.White,
                        start = keyOffset,
                        end = turningPoint
                    )
                    drawScope.drawLine(
                        color = Color.White,
                        start = turningPoint,
                        end = changedPoint
                    )
                }
            }
        }
    }
}
