/*
 * Holds the touch-settings screen state: the original touch keys, the ones that were changed, and
 * the full key-position map for each gamepad side.
 */
package top.cydatec.android.client.ui.viewmodel

import top.cydatec.android.client.data.JoyMiTouchConfig
import top.cydatec.android.client.data.repositories.GamepadKeyPosition
import top.cydatec.android.client.data.repositories.GamepadKeySide

/**
 * Every field has an empty or false default, so an instance built with no arguments stands for a
 * configuration with no keys.
 */
data class TouchSettingState(
    var isKeyChanged: Boolean = false,
    //原始触控按键
    var originalKeyList :List<JoyMiTouchConfig> = emptyList(),
    //被修改到的 原始触控按键
    var keyChangeList : List<JoyMiTouchConfig> = emptyList(),
    //总配置
    var keyPositions: Map<GamepadKeySide, List<GamepadKeyPosition>> = emptyMap(),

)
