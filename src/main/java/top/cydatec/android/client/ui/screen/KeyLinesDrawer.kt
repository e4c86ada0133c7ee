/*
 * Draws a bent white connector from each changed key's on-screen position to that key's configured
 * point on the image, with the bend taken from getLineTurningPoint. The image position and size
 * states must already hold laid-out values before drawing. Keys on a fixed exclusion list are
 * skipped, and so are keys that lack a screen position or a front-side config.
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
import top.cydatec.android.client.ui.viewmodel.MouseSettingState

/**
 * 按键连线绘制函数，在画布上绘制从按键到图片中对应点的连接线
 */
class KeyLinesDrawer(
    private val uiState: MouseSettingState,                        // UI 状态信息
    private val keyPositions: MutableState<Map<GamepadKey, Offset>>, // 按键位置映射
    private val imagePosition: MutableState<Offset>,                // 图片位置
    private val imageSize: MutableState<IntSize>,                   // 图片尺寸
    private val density: Float                                      // 屏幕密度
) : (DrawScope) -> Unit {

    override fun invoke(canvas: DrawScope) {
        uiState.keyChangeList.forEach { keyChangeUiData ->
            val gamepadVirtualKey = JoyMiSDKAdapter.convertToGamepadKey(keyChangeUiData.key)
            // 跳过隐藏的连接线
            if (gamepadVirtualKey in listOf(
                    GamepadKey.L3, GamepadKey.R3,
                    GamepadKey.Left, GamepadKey.Right, GamepadKey.Down,
                    GamepadKey.Y, GamepadKey.A, GamepadKey.B
                )) {
                // These keys never get a line. Every other key still needs both a screen position
                // and a front config entry.
                return@forEach
            }

            // 获取按键的屏幕位置
            val keyPosition = keyPositions.value[gamepadVirtualKey]
            if (keyPosition != null) {
                // 获取对应配置表中设置的点位位置
                val frontKeyPositions = uiState.keyPositions[GamepadKeySide.FRONT] ?: return@forEach
                // A missing front map or a missing entry skips only this key, not the whole draw.
                val keyPositionConfig = frontKeyPositions.find { it.key == gamepadVirtualKey } ?: return@forEach

                // 计算点位在屏幕上的实际位置
                val endPoint = Offset(
                    imagePosition.value.x + keyPositionConfig.centerPoint.x * imageSize.value.width,
                    imagePosition.value.y + keyPositionConfig.centerPoint.y * imageSize.value.height
                )

                // 计算连线拐点
                val turningPoint = getLineTurningPoint(
                    keyPosition,
                    endPoint,
                    (
                            when (gamepadVirtualKey) {
                                // The bend distance is given in dp and multiplied by density. For
                                // example, L1 at density 3 gives 60f px, Minus and Plus use 6, and
                                // every other key uses 30.
                                GamepadKey.L1, GamepadKey.R1 -> 20f
                                GamepadKey.Minus, GamepadKey.Plus -> 6f
                                else -> 30f
                            } * density
                            )
                )

                // 绘制从按键到点位的连线
                canvas.drawLine(
                    color = Color.White,
                    start = keyPosition, // 按键位置
                    end = turningPoint
                )
                // The second segment ends at the image position plus centerPoint scaled by the
                // image size. For example, an image x of 100, a width of 400 and a centerPoint.x
                // of 0.25 give x = 200.
                canvas.drawLine(
                    color = Color.White,
                    start = turningPoint,
                    end = endPoint
                )
            }
        }
    }
}
