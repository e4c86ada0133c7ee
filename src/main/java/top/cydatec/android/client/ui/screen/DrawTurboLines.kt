/*
 * Draws, for each turbo key, a two-segment white line from its position in keyPositions to its
 * matching point on the image, bending at a corner point. The shared state is read at draw time.
 * imagePosition and imageSize are filled by RecordImageBounds. They turn the FRONT-side relative
 * centerPoint into canvas pixels. Excluded keys are skipped, as are keys missing either position.
 * Keys in disabledKeys are still drawn, only faded.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.IntSize
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.model.GamepadTurboKey
import top.cydatec.android.client.data.repositories.GamepadKeySide
import top.cydatec.android.client.ui.viewmodel.KeyTurboSettingState

internal class DrawTurboLines(
    private val displayTurboKeys: List<GamepadTurboKey>,
    private val keyPositions: MutableState<Map<GamepadKey, Offset>>,
    private val uiState: KeyTurboSettingState,
    private val imagePosition: MutableState<Offset>,
    private val imageSize: MutableState<IntSize>,
    private val density: Float,
    private val disabledKeys: Set<GamepadKey>,
) : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        displayTurboKeys.forEach { turboKey ->
            // These keys get no connecting line here
            if (turboKey.key in listOf(
                    GamepadKey.L3, GamepadKey.R3, GamepadKey.Left, GamepadKey.Right,
                    GamepadKey.Down, GamepadKey.Y, GamepadKey.A, GamepadKey.B,
                )
            ) return@forEach

            // A missing entry in either map drops the key silently; no line is drawn from a
            // fallback point.
            val buttonCenter = keyPositions.value[turboKey.key] ?: return@forEach
            val buttonPosition = uiState.keyPositions[GamepadKeySide.FRONT]
                ?.find { it.key == turboKey.key } ?: return@forEach
            // Example: image at (100, 50) sized 400x200 with centerPoint (0.25, 0.5) gives
            // buttonPoint (200, 150).
            val imgPos = imagePosition.value
            val imgSize = imageSize.value
            // centerPoint is relative to the image size
            val buttonPoint = Offset(
                x = imgPos.x + buttonPosition.centerPoint.x * imgSize.width,
                y = imgPos.y + buttonPosition.centerPoint.y * imgSize.height,
            )
            // Horizontal distance handed to getLineTurningPoint, scaled by density: 20 for L1/R1,
            // 6 for Minus/Plus, 30 otherwise; at density 2.0, L1 gets 40 px.
            val verticalLineX = when (turboKey.key) {
                GamepadKey.L1, GamepadKey.R1 -> density * 20f
                GamepadKey.Minus, GamepadKey.Plus -> density * 6f
                else -> density * 30f
            }
            val cornerPoint = getLineTurningPoint(buttonCenter, buttonPoint, verticalLineX)
            val lineAlpha = if (turboKey.key in disabledKeys) 0.35f else 1f
            canvas.drawLine(Color.White.copy(alpha = lineAlpha), buttonCenter, cornerPoint)
            canvas.drawLine(Color.White.copy(alpha = lineAlpha), cornerPoint, buttonPoint)
        }
    }
}
