/*
 * Immutable value pairing a gamepad button's integer key and mapped key with its label and
 * optional placement.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.geometry.Offset
import top.cydatec.android.client.data.JoyMiTouchConfig
import top.cydatec.android.client.data.model.GamepadKey

/**
 * Defaults describe an unplaced button: isConfigured false, position at Offset.Zero and no config.
 */
data class GamepadButton(
    val key: Int,
    val gamepadKey: GamepadKey,
    val label: String,
    val isConfigured: Boolean = false,
    val position: Offset = Offset.Zero,
    val config: JoyMiTouchConfig? = null
)
