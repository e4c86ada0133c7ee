/*
 * A color callback that discards every color passed to it.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.graphics.Color

internal object LightSettingNoOpColorCallback : (Color) -> Unit {
    override fun invoke(value: Color) = Unit
}
