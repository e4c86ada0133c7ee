package top.cydatec.android.client.ui.viewmodel

import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.model.MacroKeyState

/**
 * displayKeyStateList is derived only at construction, so copy() with a new keyStateList keeps the
 * old filtered list.
 */
data class MacroStepInfo(
    val keyStateList: List<Pair<GamepadKey, MacroKeyState>>,
    val timestamp: Long,
    val duration: Long,
    // By default only keys that are not released are shown
    val displayKeyStateList: List<Pair<GamepadKey, MacroKeyState>> = keyStateList.filter { !it.second.isReleased }
)
