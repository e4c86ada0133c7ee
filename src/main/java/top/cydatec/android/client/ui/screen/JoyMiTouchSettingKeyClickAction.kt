/*
 * Binds one key configuration to a click handler, so that invoking this no-argument action passes
 * the stored configuration to that handler.
 */
package top.cydatec.android.client.ui.screen

import top.cydatec.android.client.data.JoyMiTouchConfig

private class JoyMiTouchSettingKeyClickAction(
    private val onClickGamepadKey: (JoyMiTouchConfig) -> Unit,
    private val keyConfig: JoyMiTouchConfig,
) : () -> Unit {
    override fun invoke() {
        onClickGamepadKey(keyConfig)
    }
}
