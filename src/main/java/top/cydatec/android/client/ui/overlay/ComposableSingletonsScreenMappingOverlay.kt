/*
 * Holds three fixed composable button labels for the screen mapping overlay. Each is a val of an
 * object, so its lambda is created once and reused.
 */
package top.cydatec.android.client.ui.overlay

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import top.cydatec.android.client.R

/** Shared button labels of the screen mapping overlay. */
object ComposableSingletonsScreenMappingOverlay {
    /**
     * The apply and close labels use a compact 12 sp font size.
     */
    internal val lambda_291052916: @Composable (RowScope.() -> Unit) = {
        Text(text = stringResource(id = R.string.text_apply), fontSize = 12.sp)
    }

    internal val lambda1140609763: @Composable (RowScope.() -> Unit) = {
        Text(text = stringResource(id = R.string.text_close), fontSize = 12.sp)
    }

    /**
     * Unlike the apply and close labels, the retry label takes its font size from the surrounding
     * text style.
     */
    internal val lambda873519888: @Composable (RowScope.() -> Unit) = {
        Text(text = stringResource(id = R.string.text_retry))
    }
}
