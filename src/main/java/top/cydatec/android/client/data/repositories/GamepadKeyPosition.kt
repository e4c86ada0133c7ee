package top.cydatec.android.client.data.repositories

import androidx.compose.ui.geometry.Offset
import top.cydatec.android.client.data.model.GamepadKey

/**
 * Gamepad key position
 */
data class GamepadKeyPosition(
    val key: GamepadKey,
    val centerPoint: Offset
)
