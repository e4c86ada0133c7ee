/*
 * Holds fixed dialog content as top-level composable lambdas, each showing one localized string
 * through a Material3 Text; since they are file-level values, each lambda is created once and the
 * same instance is reused.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import top.cydatec.android.client.R

val joystickNoticeTextLambda: @Composable () -> Unit = {
    Text(text = stringResource(R.string.text_notice))
}

val joystickResetConfirmTextLambda: @Composable () -> Unit = {
    Text(text = stringResource(R.string.text_reset_confirm))
}

/**
 * The RowScope receiver fits slots typed RowScope.() -> Unit, such as button content; the red
 * color sets this label apart from cancel.
 */
val joystickCustomResetButtonLambda: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.action_custom_reset), color = Color.Red)
}

val joystickCancelButtonLambda: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.text_cancel))
}
