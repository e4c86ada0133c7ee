/*
 * Binds one key config to a shared click callback, so that a single handler can serve many keys as
 * a no-argument click lambda.
 */
package top.cydatec.android.client.ui.screen

import top.cydatec.android.client.data.JoyMiMediaKeyConfig

internal class KeyClickAction(
    private val onClickGamepadKey: (JoyMiMediaKeyConfig) -> Unit,
    private val keyConfig: JoyMiMediaKeyConfig
) : () -> Unit {
    /**
     * Each call runs the callback once.
     */
    override fun invoke() {
        onClick()
    }

    fun onClick() {
        onClickGamepadKey(keyConfig)
    }
}
