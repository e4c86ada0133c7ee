/*
 * Maps each of the eight macro slots one-to-one onto the GamepadKey of the same name. The when
 * covers every entry, so adding a slot forces a new branch.
 */
package top.cydatec.android.client.ui.viewmodel

import top.cydatec.android.client.data.model.GamepadKey

enum class MacroKeyType {
    M1, M2, M3, M4, M5, M6, ML, MR;

    fun toGamepadKey(): GamepadKey = when (this) {
        M1 -> GamepadKey.M1
        M2 -> GamepadKey.M2
        M3 -> GamepadKey.M3
        M4 -> GamepadKey.M4
        M5 -> GamepadKey.M5
        M6 -> GamepadKey.M6
        ML -> GamepadKey.ML
        MR -> GamepadKey.MR
    }
}
