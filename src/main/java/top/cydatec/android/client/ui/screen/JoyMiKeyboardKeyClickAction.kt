/*
 * Wraps one key config and a click handler into a no-argument function that passes that config to
 * the handler each time it is invoked.
 */
package top.cydatec.android.client.ui.screen

import top.cydatec.android.client.data.JoyMiKeyboardConfig

internal class JoyMiKeyboardKeyClickAction(
    private val onClickGamepadKey: (JoyMiKeyboardConfig) -> Unit,
    private val keyConfig: JoyMiKeyboardConfig
) : () -> Unit {
    override fun invoke() {
        onClickGamepadKey(keyConfig)
    }
}
