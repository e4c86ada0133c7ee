/*
 * Holds the turbo key settings screen state: the saved turbo keys and speed, the edited copy, a
 * changed flag, and key positions per side.
 */
package top.cydatec.android.client.ui.viewmodel

import top.cydatec.android.client.data.model.GamepadTurboKey
import top.cydatec.android.client.data.model.TurboSpeed
import top.cydatec.android.client.data.repositories.GamepadKeyPosition
import top.cydatec.android.client.data.repositories.GamepadKeySide

/**
 * Both data pairs default to no keys at speed S1, and the changed flag is not computed by
 * comparing them here, so code updating keyTurboData must set it too.
 */
data class KeyTurboSettingState(
    /**
     * 连发按键数据是否有更改
     */
    var isKeyTurboChanged: Boolean = false,

    /**
     * 修改前的原始连发按键数据
     */
    var originalKeyTurboData: Pair<List<GamepadTurboKey>, TurboSpeed> =
        Pair(emptyList(), TurboSpeed.S1),

    /**
     * 当前的连发按键列表和连发速度
     */
    var keyTurboData: Pair<List<GamepadTurboKey>, TurboSpeed> =
        Pair(emptyList(), TurboSpeed.S1),

    /**
     * 按键的位置数据（默认按键 + 自定义动作按键）
     */
    var keyPositions: Map<GamepadKeySide, List<GamepadKeyPosition>> = mapOf(),
)
