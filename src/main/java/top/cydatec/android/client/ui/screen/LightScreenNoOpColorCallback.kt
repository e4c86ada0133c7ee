/*
 * A color callback that ignores each color it receives.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.graphics.Color

internal object LightScreenNoOpColorCallback : (Color) -> Unit {
    override fun invoke(value: Color) = Unit
}
