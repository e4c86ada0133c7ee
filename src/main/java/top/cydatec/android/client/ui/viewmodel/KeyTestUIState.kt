package top.cydatec.android.client.ui.viewmodel

import top.cydatec.android.client.data.model.GamepadKey
import top.cydatec.android.client.data.model.GamepadKeyInfo

/**
 * 按键测试界面UI的状态
 */
data class KeyTestUIState(
    /**
     * 默认展示的按键列表
     */
    var displayKeyList: List<GamepadKey> = listOf(
        GamepadKey.A, GamepadKey.B, GamepadKey.X, GamepadKey.Y,
        GamepadKey.L1, GamepadKey.R1, GamepadKey.L2, GamepadKey.R2,
        GamepadKey.L3, GamepadKey.R3,
        GamepadKey.L3D, GamepadKey.R3D,
        GamepadKey.Minus, GamepadKey.Plus,
        GamepadKey.Up, GamepadKey.Down, GamepadKey.Left, GamepadKey.Right
    ),

    /**
     * 按下的按键列表，数据源
     */
    var keyList: List<GamepadKeyInfo> = listOf(),

    /**
     * 按下的按键列表，所需要展示在屏幕上的数据
     */
    var filterKeyList: List<GamepadKeyInfo> = listOf(),

    /**
     * 测试界面是否处于按键特效的前置状态
     */
    var isBeforeEffect: Boolean = false,

    /**
     *  按键测试界面显示数据的开关
     */
    var showOriginalKeyToggle: Boolean = true
)
