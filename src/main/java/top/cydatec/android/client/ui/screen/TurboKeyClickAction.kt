/*
 * Binds one GamepadTurboKey to a click callback. This gives each key a no-argument click handler
 * that passes that key to the shared callback.
 */
package top.cydatec.android.client.ui.screen

import top.cydatec.android.client.data.model.GamepadTurboKey

/**
 * 点击按键操作处理器
 *
 * 当连发按键被点击时，调用回调函数处理点击事件
 *
 * @property onClickGamepadKey 点击游戏手柄按键时的回调函数
 * @property turboKey 被点击的连发按键实例
 */
class TurboKeyClickAction(
    private val onClickGamepadKey: (GamepadTurboKey) -> Unit,
    private val turboKey: GamepadTurboKey
) : () -> Unit {
    override fun invoke() {
        onClickGamepadKey(turboKey)
    }
}
