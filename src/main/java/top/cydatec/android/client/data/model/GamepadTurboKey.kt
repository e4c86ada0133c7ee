/*
 * Serializable record pairing a key with its mutable turbo state and an auto-support flag.
 */
package top.cydatec.android.client.data.model

import kotlinx.serialization.Serializable

@Serializable
data class GamepadTurboKey(
    val key: GamepadKey,
    var state: GamepadTurboKeyState,
    var supportAuto: Boolean
)
