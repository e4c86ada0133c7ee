/*
 * Click handler for a gamepad key that forwards the key to onClickKey unless it is a ghost key.
 */
package top.cydatec.android.client.ui.components.bottomsheets

import top.cydatec.android.client.data.model.GamepadKey

private class KeyClickAction(
    private val isGhostKey: Boolean,
    private val onClickKey: (GamepadKey) -> Unit,
    private val key: GamepadKey
) : () -> Unit {
    override fun invoke() {
        if (!isGhostKey) {
            onClickKey(key)
        }
    }
}
