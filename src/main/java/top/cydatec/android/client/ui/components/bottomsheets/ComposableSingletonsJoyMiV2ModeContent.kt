/*
 * Provides one retry label as a composable lambda with a RowScope receiver. It is kept as an
 * object field, so the same instance is reused on every use.
 */
package top.cydatec.android.client.ui.components.bottomsheets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import top.cydatec.android.client.R
import top.cydatec.android.client.ui.theme.themeColor

internal object `ComposableSingletons$JoyMiV2ModeContentKt` {
    /**
     * The color comes from the shared themeColor value, so this label follows the theme rather
     * than a fixed color.
     */
    internal val `lambda$_440916092`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.text_joymi_mode_retry),
            color = themeColor,
        )
    }
}
