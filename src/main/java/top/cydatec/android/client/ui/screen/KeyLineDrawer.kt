/*
 * Draws a white two-segment line from each changed key's screen position to its touch point on the
 * image. The start point comes from keyPositions. The end point comes from the state's FRONT-side
 * touch point, scaled by the image origin and size. The bend comes from getLineTurningPoint.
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
import top.cydatec.android.client.ui.viewmodel.TouchSettingState

/**
 * 按键连接线绘制器
 * 作用：在按键和其触控点之间绘制连接线
 */
class KeyLineDrawer(
    private val uiState: TouchSettingState,
    private val keyPositions: MutableState<Map<GamepadKey, Offset>>,
    private val imagePosition: MutableState<Offset>,
    private val imageSize: MutableState<IntSize>,
    private val density: Float
) : (DrawScope) -> Unit {

    /**
     * 绘制按键连接线
     * @param drawScope 绘制作用域
     */
    override fun invoke(drawScope: DrawScope) {
        for (keyChange in uiState.keyChangeList) {
            // Each entry is converted to a GamepadKey so it can index both keyPositions and the
            // FRONT touch point list.
            val key = JoyMiSDKAdapter.convertToGamepadKey(keyChange.key)
            // 跳过特定按键
            if (key in listOf(
                    GamepadKey.L3, GamepadKey.R3,
                    GamepadKey.Left, GamepadKey.Right, GamepadKey.Down,
                    GamepadKey.Y, GamepadKey.A, GamepadKey.B
                )
            ) continue

            // A key with no recorded screen position is skipped entirely rather than drawn at a
            // default spot.
            val pixel = keyPositions.value[key] ?: continue
            // Only FRONT-side points are used, and the first match wins. centerPoint is treated as
            // a fraction of the image, so origin (100,200), size 400x300 and point (0.25,0.5) give
            // (200,350).
            val touchPoint = uiState.keyPositions[GamepadKeySide.FRONT]?.firstOrNull {
                it.key == key
            } ?: continue

            // 计算触控点在界面上的像素位置
            val centerPixel = Offset(
                imagePosition.value.x + touchPoint.centerPoint.x * imageSize.value.width,
                imagePosition.value.y + touchPoint.centerPoint.y * imageSize.value.height
            )

            // 计算折线转折点
            val markerHeight = when (key) {
                // Heights are in dp and multiplied by density to get pixels. For example, the
                // default 30 at density 2.5 gives 75px.
                GamepadKey.L1, GamepadKey.R1 -> 20f * density
                GamepadKey.Minus, GamepadKey.Plus -> 6f * density
                else -> 30f * density
            }
            val markerCenter = getLineTurningPoint(pixel, centerPixel, markerHeight)
            
            // 绘制白色连接线
            drawScope.drawLine(Color.White, pixel, markerCenter)
            // The second segment ends exactly at the mapped touch point, so every drawn line
            // finishes on the image.
            drawScope.drawLine(Color.White, markerCenter, centerPixel)
        }
    }
}
