/*
 * Click handler that passes its key pair to the callback, and does nothing when the key is flagged
 * as a ghost key.
 */
package top.cydatec.android.client.ui.screen

import top.cydatec.android.client.data.model.GamepadKey

private class KeyClickAction(
    private val isGhostKey: Boolean,
    private val onClickGamepadKey: (Pair<GamepadKey, GamepadKey>) -> Unit,
    private val keyPair: Pair<GamepadKey, GamepadKey>,
) : () -> Unit {
    override fun invoke() {
        if (!isGhostKey) {
            onClickGamepadKey(keyPair)
        }
    }
}
