/*
 * Translates between the MTD controller's button, remapping, turbo and input-state models and the
 * app's gamepad models. Button-to-key conversion in both directions underlies the rest. Key
 * bindings and turbo values read MTD configurations and produce app keys filtered by controller
 * side. Turbo configuration writes the app's turbo choices back over a previous configuration. Key
 * infos turn a live input snapshot into per-key display state with normalized stick positions. The
 * object holds no state.
 */
package top.cydatec.android.client.data

import androidx.compose.ui.unit.IntOffset
import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.model.GamepadKeyInfo
import top.cydatec.android.client.data.model.GamepadKeyState
import top.cydatec.android.client.data.model.GamepadTurboKey
import top.cydatec.android.client.data.model.GamepadTurboKeyState
import top.cydatec.android.client.data.model.JoyconSide
import top.cydatec.android.client.data.model.TurboSpeed
import kotlin.math.roundToInt

/** Adapters between MTD models and the app's gamepad models. */
object MTDDataAdapter {

    /**
     * RELEASED and DISABLED have no gamepad key and yield null, which callers use to skip them;
     * every other button maps to exactly one key.
     */
    fun gamepadKey(button: MTDButton): GamepadKey? = when (button) {
        MTDButton.RELEASED, MTDButton.DISABLED -> null
        MTDButton.L -> GamepadKey.L1
        MTDButton.MINUS -> GamepadKey.Minus
        MTDButton.UP -> GamepadKey.Up
        MTDButton.DOWN -> GamepadKey.Down
        MTDButton.LEFT -> GamepadKey.Left
        MTDButton.RIGHT -> GamepadKey.Right
        MTDButton.ZL -> GamepadKey.L2
        MTDButton.HOME -> GamepadKey.Home
        MTDButton.LEFT_STICK -> GamepadKey.L3
        MTDButton.PLUS -> GamepadKey.Plus
        MTDButton.R -> GamepadKey.R1
        MTDButton.A -> GamepadKey.A
        MTDButton.B -> GamepadKey.B
        MTDButton.X -> GamepadKey.X
        MTDButton.Y -> GamepadKey.Y
        MTDButton.ZR -> GamepadKey.R2
        MTDButton.CAPTURE -> GamepadKey.CAP
        MTDButton.RIGHT_STICK -> GamepadKey.R3
        MTDButton.C -> GamepadKey.C
        MTDButton.LEFT_SETTING -> GamepadKey.M1
        MTDButton.RIGHT_SETTING -> GamepadKey.M2
    }

    /**
     * Not an exact inverse of gamepadKey: Select folds into MINUS and Start into PLUS, so Select
     * round-trips to Minus. Keys with no button, such as SL, SR, Turbo, L3D and R3D, fall to else
     * and return null.
     */
    fun button(key: GamepadKey): MTDButton? = when (key) {
        GamepadKey.L1 -> MTDButton.L
        GamepadKey.Minus, GamepadKey.Select -> MTDButton.MINUS
        GamepadKey.Up -> MTDButton.UP
        GamepadKey.Down -> MTDButton.DOWN
        GamepadKey.Left -> MTDButton.LEFT
        GamepadKey.Right -> MTDButton.RIGHT
        GamepadKey.L2 -> MTDButton.ZL
        GamepadKey.Home -> MTDButton.HOME
        GamepadKey.L3 -> MTDButton.LEFT_STICK
        GamepadKey.Plus, GamepadKey.Start -> MTDButton.PLUS
        GamepadKey.R1 -> MTDButton.R
        GamepadKey.A -> MTDButton.A
        GamepadKey.B -> MTDButton.B
        GamepadKey.X -> MTDButton.X
        GamepadKey.Y -> MTDButton.Y
        GamepadKey.R2 -> MTDButton.ZR
        GamepadKey.CAP -> MTDButton.CAPTURE
        GamepadKey.R3 -> MTDButton.RIGHT_STICK
        GamepadKey.C -> MTDButton.C
        GamepadKey.M1 -> MTDButton.LEFT_SETTING
        GamepadKey.M2 -> MTDButton.RIGHT_SETTING
        else -> null
    }

    /**
     * A null side means both halves are present, so every key is available. Keys in neither set,
     * such as SL, SR or Turbo, stay available on either side.
     */
    fun isAvailable(key: GamepadKey, side: JoyconSide?): Boolean {
        if (side == null) return true
        return when (side) {
            JoyconSide.LEFT -> key !in setOf(
                GamepadKey.M2, GamepadKey.R3D, GamepadKey.C, GamepadKey.Home, GamepadKey.R1,
                GamepadKey.R2, GamepadKey.Plus, GamepadKey.R3, GamepadKey.A, GamepadKey.B,
                GamepadKey.X, GamepadKey.Y,
            )
            JoyconSide.RIGHT -> key !in setOf(
                GamepadKey.M1, GamepadKey.L3D, GamepadKey.CAP, GamepadKey.L1, GamepadKey.L2,
                GamepadKey.Minus, GamepadKey.L3, GamepadKey.Up, GamepadKey.Down, GamepadKey.Left,
                GamepadKey.Right,
            )
        }
    }

    /**
     * Pairs each physical key with the key it currently sends, in mappingOrder. For example, if ZL
     * is remapped to ZR the pair is L2 to R2.
     */
    fun keyBindings(
        configuration: MTDRemappingConfiguration,
        side: JoyconSide?,
    ): List<Pair<GamepadKey, GamepadKey>> = MTDButton.mappingOrder.mapNotNull { button ->
        val source = gamepadKey(button) ?: return@mapNotNull null
        // Home, CAP, M1 and M2 are never offered for binding, whatever the side.
        val reserved = setOf(GamepadKey.Home, GamepadKey.CAP, GamepadKey.M1, GamepadKey.M2)
        if (source in reserved || !isAvailable(source, side)) return@mapNotNull null

        // An unmapped button binds to itself.
        val targetButton = configuration.mappings[button] ?: button
        // If the mapped target has no gamepad key, such as RELEASED, the pair falls back to source
        // to source.
        val target = gamepadKey(targetButton) ?: source
        source to target
    }

    fun turboValues(
        configuration: MTDTurboConfiguration,
        side: JoyconSide?,
    ): Pair<List<GamepadTurboKey>, TurboSpeed> {
        val keys = MTDButton.turboOrder.mapNotNull { button ->
            val key = gamepadKey(button) ?: return@mapNotNull null
            if (!isAvailable(key, side)) return@mapNotNull null
            // Buttons absent from buttonModes count as OFF.
            val mode = configuration.buttonModes[button] ?: MTDTurboMode.OFF
            val state = when (mode) {
                MTDTurboMode.OFF -> GamepadTurboKeyState.OFF
                MTDTurboMode.MANUAL -> GamepadTurboKeyState.ON
                MTDTurboMode.AUTOMATIC -> GamepadTurboKeyState.AUTO
            }
            GamepadTurboKey(key, state, true)
        }
        val speeds = listOf(TurboSpeed.S5, TurboSpeed.S12, TurboSpeed.S16)
        // rawValue indexes the list directly, so 0, 1 and 2 give S5, S12 and S16. Any other value
        // throws IndexOutOfBoundsException.
        return keys to speeds[configuration.level.rawValue]
    }

    fun turboConfiguration(
        keys: List<GamepadTurboKey>,
        speed: TurboSpeed,
        previous: MTDTurboConfiguration,
    ): MTDTurboConfiguration {
        // Starting from a copy of the previous modes lets buttons not named in keys, and keys with
        // no button, keep their earlier mode.
        val modes = previous.buttonModes.toMutableMap()
        keys.forEach { key ->
            val button = button(key.key) ?: return@forEach
            modes[button] = when (key.state) {
                GamepadTurboKeyState.OFF -> MTDTurboMode.OFF
                GamepadTurboKeyState.ON -> MTDTurboMode.MANUAL
                GamepadTurboKeyState.AUTO -> MTDTurboMode.AUTOMATIC
            }
        }
        // Only S5 and S16 have their own levels; S12 and any other speed become MEDIUM.
        val level = when (speed) {
            TurboSpeed.S5 -> MTDTurboLevel.LOW
            TurboSpeed.S16 -> MTDTurboLevel.HIGH
            else -> MTDTurboLevel.MEDIUM
        }
        return MTDTurboConfiguration(level, modes)
    }

    fun keyInfos(state: MTDGamepadInputState): List<GamepadKeyInfo> {
        // Macro and turbo auxiliary buttons join the pressed set as M1, M2 and Turbo, since
        // gamepadKey never yields those keys.
        val pressed = state.pressedButtons.mapNotNull { gamepadKey(it) }.toMutableSet()
        if (state.pressedAuxiliaryButtons.contains(MTDInputAuxiliaryButton.LEFT_MACRO)) pressed += GamepadKey.M1
        if (state.pressedAuxiliaryButtons.contains(MTDInputAuxiliaryButton.RIGHT_MACRO)) pressed += GamepadKey.M2
        if (state.pressedAuxiliaryButtons.contains(MTDInputAuxiliaryButton.TURBO)) pressed += GamepadKey.Turbo

        // Every button key comes first in mappingOrder, then SL, SR and Turbo. SL and SR become
        // active only through their auxiliary buttons.
        val keys = MTDButton.mappingOrder.mapNotNull { gamepadKey(it) } +
            listOf(GamepadKey.SL, GamepadKey.SR, GamepadKey.Turbo)
        val infos = keys.map { key ->
            val active = key in pressed ||
                (key == GamepadKey.SL && state.pressedAuxiliaryButtons.contains(MTDInputAuxiliaryButton.SL)) ||
                (key == GamepadKey.SR && state.pressedAuxiliaryButtons.contains(MTDInputAuxiliaryButton.SR))
            val keyState = if (active) GamepadKeyState.PRESSED else GamepadKeyState.RELEASED
            if (key == GamepadKey.L2 || key == GamepadKey.R2) {
                // Both trigger values are 255 when pressed and 0 when released; this path carries
                // no analog amount.
                GamepadKeyInfo.Trigger(keyState, key, if (active) 255 else 0, if (active) 255 else 0)
            } else {
                GamepadKeyInfo.Normal(keyState, key)
            }
        }.toMutableList()
        // Stick entries follow all button entries.
        infos += joystickInfo(GamepadKey.L3D, state.leftX, state.leftY)
        infos += joystickInfo(GamepadKey.R3D, state.rightX, state.rightY)
        return infos
    }

    private fun joystickInfo(key: GamepadKey, x: Short, y: Short): GamepadKeyInfo.Joystick {
        // Y is negated before scaling, so a raw y of 32767 gives 0 and -32768 gives 255. The dead
        // zone 116..140 brackets the resting value of 128.
        val normalized = IntOffset(normalizedAxis(x), normalizedAxis(y, inverted = true))
        // Deflection outside the centre dead zone counts as pressed.
        val active = normalized.x !in 116..140 || normalized.y !in 116..140
        return GamepadKeyInfo.Joystick(
            if (active) GamepadKeyState.PRESSED else GamepadKeyState.RELEASED,
            key,
            normalized,
            IntOffset(x.toInt(), y.toInt()),
        )
    }

    /**
     * Maps a signed 16-bit axis onto 0..255 by shifting to 0..65535 and scaling by 255/65535. For
     * example, 0 gives 32768·255/65535 ≈ 127.5, which rounds to 128.
     */
    private fun normalizedAxis(value: Short, inverted: Boolean = false): Int {
        val signed = if (inverted) -value.toInt() else value.toInt()
        // Clamping matters only when -32768 is negated to 32768, which would otherwise exceed the
        // range.
        val clamped = signed.coerceIn(-32768, 32767)
        return ((clamped + 32768) * 255.0 / 65535.0).roundToInt().coerceIn(0, 255)
    }
}
