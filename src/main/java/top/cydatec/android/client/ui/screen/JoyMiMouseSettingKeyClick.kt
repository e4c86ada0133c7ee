/*
 * Click callback that passes its stored key configuration to onClickGamepadKey each time it is
 * invoked.
 */
package top.cydatec.android.client.ui.screen

import top.cydatec.android.client.data.JoyMiMouseConfig

internal class JoyMiMouseSettingKeyClick(private val onClickGamepadKey: (JoyMiMouseConfig) -> Unit, private val keyConfig: JoyMiMouseConfig) : () -> Unit {
    override fun invoke() {
        onClickGamepadKey(keyConfig)
    }
}
