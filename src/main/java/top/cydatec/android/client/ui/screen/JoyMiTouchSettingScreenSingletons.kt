/*
 * Singleton holding composable lambdas for the touch settings screen's dialog titles, body text
 * and button labels. As object fields, each lambda is built once when the object initializes, and
 * every read returns that same instance. Each one draws a single Text from a string resource.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import top.cydatec.android.client.R

// JoyMiTouchSettingScreen 中共用的 composable lambda（对话框标题/正文与按钮文字）
object JoyMiTouchSettingScreenSingletons {
    val lambdaNotice: @Composable () -> Unit = { Text(stringResource(R.string.text_notice)) }

    val lambdaResetConfirm: @Composable () -> Unit = { Text(stringResource(R.string.text_reset_confirm)) }

    /**
     * The RowScope receiver means this can only be invoked inside a Row-scoped slot. The red
     * colour sets this reset action apart from the plain cancel label.
     */
    val lambdaCustomReset: @Composable RowScope.() -> Unit =
        { Text(text = stringResource(R.string.action_custom_reset), color = Color.Red) }

    val lambdaCancel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.text_cancel)) }

    val lambdaUsageHelp: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.text_usage_help), color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}
