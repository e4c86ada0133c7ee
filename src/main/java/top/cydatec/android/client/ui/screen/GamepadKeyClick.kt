/*
 * Click handler that passes the turbo key to the callback, and does nothing when the key is a
 * ghost key.
 */
package top.cydatec.android.client.ui.screen

import top.cydatec.android.client.data.model.GamepadTurboKey

private class GamepadKeyClick(
    private val isGhostKey: Boolean,
    private val onClickGamepadKey: (GamepadTurboKey) -> Unit,
    private val turboKey: GamepadTurboKey,
) : Function0<Unit> {
    override fun invoke() {
        if (!isGhostKey) onClickGamepadKey(turboKey)
    }
}
