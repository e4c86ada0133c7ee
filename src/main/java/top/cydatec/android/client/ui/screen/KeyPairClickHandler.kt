/*
 * A zero-argument click callback that forwards its fixed key pair to the supplied handler, so one
 * handler can serve many buttons.
 */
package top.cydatec.android.client.ui.screen

import top.cydatec.android.client.data.model.GamepadKey

/**
 * 按键的点击处理程序
 *
 * @param onClickGamepadKey 点击按键
 * @param keyPair 按键对
 */
internal class KeyPairClickHandler(
    private val onClickGamepadKey: (Pair<GamepadKey, GamepadKey>) -> Unit, // 点击按键
    private val keyPair: Pair<GamepadKey, GamepadKey>
) :
    (() -> Unit) {
    override fun invoke() {
        onClickGamepadKey(keyPair)
    }
}
