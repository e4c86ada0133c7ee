package top.cydatec.android.client.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import top.cydatec.android.client.R

/**
 * stringResource only works during composition, so each string is looked up inside a composable
 * lambda and follows the current locale.
 */
private val noticeText = @Composable { Text(text = stringResource(R.string.text_notice)) }

private val resetConfirmText = @Composable {
    Text(
        text = stringResource(R.string.text_reset_confirm)
    )
}

/**
 * The RowScope receiver lets this fill a button's content slot. The red colour sets reset apart
 * from cancel.
 */
private val customResetButtonText: @Composable (RowScope.() -> Unit) = {
    Text(
        text = stringResource(R.string.action_custom_reset),
        color = Color.Red
    )
}

private val cancelButtonText: @Composable (RowScope.() -> Unit) = {
    Text(
        text = stringResource(R.string.text_cancel),
    )
}
