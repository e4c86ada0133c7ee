/*
 * Draws bent white connector lines from each changed key's point in keyPositions to that key's
 * spot on the image. The spot is a normalized front-side center point, scaled by imageSize and
 * shifted by imagePosition. Each line breaks at the point that getLineTurningPoint returns. All
 * three states are read at draw time, so the lines only match once layout has filled them.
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
import top.cydatec.android.client.ui.viewmodel.MediaKeySettingState

/** 按键连接线绘制器 */
internal class KeyConnectorLineDrawer(
    private val uiState: MediaKeySettingState,
    private val keyPositions: MutableState<Map<GamepadKey, Offset>>,
    private val imagePosition: MutableState<Offset>,
    private val imageSize: MutableState<IntSize>,
    private val density: Float
) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        uiState.keyChangeList.forEach { keyChange ->
            val originalKey = JoyMiSDKAdapter.convertToGamepadKey(keyChange.key)
            // The eight listed keys never get a connector.
            if (originalKey !in listOf(
                    GamepadKey.L3, GamepadKey.R3,
                    GamepadKey.Left, GamepadKey.Right, GamepadKey.Down,
                    GamepadKey.Y, GamepadKey.A, GamepadKey.B
                )) {
                // A missing row point, front-side list or matching key skips only this entry, not
                // the whole draw.
                val fromRow = keyPositions.value[originalKey] ?: return@forEach
                val frontPositions = uiState.keyPositions[GamepadKeySide.FRONT] ?: return@forEach
                val targetPosition = frontPositions.find { it.key == originalKey } ?: return@forEach
                // centerPoint is a fraction of the image. With the image at (100, 50), a size of
                // 800x400 and a point of (0.25, 0.5), toRow is (300, 250).
                val toRow = Offset(
                    x = imagePosition.value.x + (targetPosition.centerPoint.x * imageSize.value.width),
                    y = imagePosition.value.y + (targetPosition.centerPoint.y * imageSize.value.height)
                )
                // The turn offset depends on the key and is multiplied by density, so 30f at a
                // density of 2.5 gives 75f.
                val turnX = when (originalKey) {
                    GamepadKey.L1, GamepadKey.R1 -> 20f
                    GamepadKey.Minus, GamepadKey.Plus -> 6f
                    else -> 30f
                } * density
                with(getLineTurningPoint(fromRow, toRow, turnX)) {
                    drawScope.drawLine(color = Color.White, start = fromRow, end = this)
                    drawScope.drawLine(color = Color.White, start = this, end = toRow)
                }
            }
        }
    }
}
