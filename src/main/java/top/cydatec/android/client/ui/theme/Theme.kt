/*
 * Wraps content in a Material 3 light colour scheme whose primary colour is the app's red accent,
 * themeColor.
 */
package top.cydatec.android.client.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

@Composable
fun IINETheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(primary = themeColor),
        content = content
    )
}
