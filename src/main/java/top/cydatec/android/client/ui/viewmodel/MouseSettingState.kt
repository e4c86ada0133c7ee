/*
 * Holds the mouse mapping screen's state: the selectable mouse actions, the original and edited
 * key lists, gamepad key positions grouped by side, and change and default flags.
 */
package top.cydatec.android.client.ui.viewmodel

import top.cydatec.android.client.data.JoyMiMouseConfig
import top.cydatec.android.client.data.repositories.GamepadKeyPosition
import top.cydatec.android.client.data.repositories.GamepadKeySide

/**
 * The default list has eight actions, each with 0 as its first argument: but values 1 and 2, w of
 * 1 and -1, and x and y of 10 and -10.
 */
data class MouseSettingState(
    var isKeyChanged: Boolean = false,
    val selectMouseConfig: List<JoyMiMouseConfig> = listOf(
        JoyMiMouseConfig(0, but = 1),
        JoyMiMouseConfig(0, but = 2),
        JoyMiMouseConfig(0, w = 1),
        JoyMiMouseConfig(0, w = -1),
        JoyMiMouseConfig(0, x = 10),
        JoyMiMouseConfig(0, x = -10),
        JoyMiMouseConfig(0, y = 10),
        JoyMiMouseConfig(0, y = -10),
    ),
    var originalKeyList: List<JoyMiMouseConfig> = listOf(),
    var keyChangeList: List<JoyMiMouseConfig> = listOf(),
    var keyPositions: Map<GamepadKeySide, List<GamepadKeyPosition>> = mapOf(),
    var isDefault: Boolean = false,
)
