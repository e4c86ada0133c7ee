package top.cydatec.android.client.ui.screen

import androidx.compose.ui.geometry.Offset

// Point where a line turns: the gamepad key's x, offset vertically from the outline key towards the gamepad key.
fun getLineTurningPoint(
    outlineKeyPosition: Offset,
    gamepadKeyPosition: Offset,
    offsetY: Float
): Offset {
    // When the gamepad key is lower on screen, the turn sits offsetY below the outline key,
    // otherwise offsetY above it; equal y takes the upper branch. Example: outline (50, 100),
    // gamepad (200, 300), offsetY 20 gives (200, 120).
    return when (true) {
        (gamepadKeyPosition.y > outlineKeyPosition.y) -> Offset(
            x = gamepadKeyPosition.x,
            y = outlineKeyPosition.y + offsetY
        )

        else -> Offset(x = gamepadKeyPosition.x, y = outlineKeyPosition.y - offsetY)
    }
}
