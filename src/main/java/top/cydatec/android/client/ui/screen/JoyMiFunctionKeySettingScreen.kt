package top.cydatec.android.client.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import top.cydatec.android.client.R

/**
 * This is held as a composable lambda because stringResource can only resolve during composition,
 * so the text tracks the current locale.
 */
private val noticeText: @Composable (() -> Unit) = {
    Text(text = stringResource(R.string.text_notice))
}

private val resetConfirmText: @Composable (() -> Unit) = {
    Text(text = stringResource(R.string.text_reset_confirm))
}

/**
 * The RowScope receiver matches a button content slot. The red colour marks reset apart from the
 * plain cancel text.
 */
private val customResetButtonText: @Composable (RowScope.() -> Unit) = {
    Text(
        text = stringResource(R.string.action_custom_reset),
        color = Color.Red,
    )
}

private val cancelButtonText: @Composable (RowScope.() -> Unit) = {
    Text(
        text = stringResource(R.string.text_cancel),
    )
}
