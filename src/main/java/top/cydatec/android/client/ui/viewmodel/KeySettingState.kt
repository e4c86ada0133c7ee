package top.cydatec.android.client.ui.viewmodel

import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.repositories.GamepadKeyPosition
import top.cydatec.android.client.data.repositories.GamepadKeySide

/**
 * 按键设置的状态
 */
data class KeySettingState(
    /**
     * 按键是否有更改  true：已更改， false：未更改或已撤销修改
     */
    var isKeyChanged: Boolean = false,

    /**
     * 最后一次修改前的原始按键列表
     */
    var originalKeyList: List<Pair<GamepadKey, GamepadKey>> = listOf(),

    /**
     * 当前所有的按键更改列表
     */
    var keyChangeList: List<Pair<GamepadKey, GamepadKey>> = listOf(),

    /**
     * 按键的位置数据（默认按键 + 自定义动作按键）
     */
    var keyPositions: Map<GamepadKeySide, List<GamepadKeyPosition>> = mapOf(),

    /**
     * 当前选中的按键（其连线以不透明绘制）
     */
    var selectedKey: GamepadKey? = null,
)
