/*
 * Holds the editable state of a key-remapping screen: the loaded and edited binding lists, a
 * changed flag, key positions per gamepad side, and loading and default flags.
 */
package top.cydatec.android.client.ui.viewmodel

import top.cydatec.android.client.data.JoyMiKeyboardConfig
import top.cydatec.android.client.data.repositories.GamepadKeyPosition
import top.cydatec.android.client.data.repositories.GamepadKeySide

data class KeyboardSettingState(
    var isKeyChanged: Boolean = false,
    var originalKeyList: List<JoyMiKeyboardConfig> = emptyList(),
    var keyChangeList: List<JoyMiKeyboardConfig> = emptyList(),
    var keyPositions: Map<GamepadKeySide, List<GamepadKeyPosition>> = emptyMap(),
    var isLoading: Boolean = false,
    var isDefault: Boolean = false
)
