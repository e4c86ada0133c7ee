/*
 * Defines shared composable lambdas for dialog text and button labels, each reading one string
 * resource when composed.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import top.cydatec.android.client.R

val keyChangeNoticeTextLambda: @Composable () -> Unit = {
    Text(text = stringResource(R.string.text_notice))
}

val keyChangeResetConfirmTextLambda: @Composable () -> Unit = {
    Text(text = stringResource(R.string.text_reset_confirm))
}

/**
 * The red reset label and plain cancel label both take RowScope receivers, so they can go where
 * row-scoped content is expected.
 */
val keyChangeCustomResetButtonLambda: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.action_custom_reset), color = Color.Red)
}

val keyChangeCancelButtonLambda: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.text_cancel))
}
