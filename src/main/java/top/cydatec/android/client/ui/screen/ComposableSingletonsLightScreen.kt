/*
 * Keeps notice, confirmation and button label content as top-level composable lambdas, so each
 * value is built once and shared.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import top.cydatec.android.client.R

val lightNoticeTextLambda: @Composable () -> Unit = {
    Text(text = stringResource(R.string.text_notice))
}

/**
 * The text is resolved through stringResource during composition, so it follows the current locale
 * configuration.
 */
val lightResetConfirmTextLambda: @Composable () -> Unit = {
    Text(text = stringResource(R.string.text_reset_confirm))
}

val lightCustomResetButtonLambda: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.action_custom_reset), color = Color.Red)
}

/**
 * It takes a RowScope receiver, as the reset label above does, so both fit row-scoped slots.
 */
val lightCancelButtonLambda: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.text_cancel))
}
