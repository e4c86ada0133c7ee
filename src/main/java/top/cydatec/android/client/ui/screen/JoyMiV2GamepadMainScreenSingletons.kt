/*
 * Singleton of composable lambdas for the gamepad main screen, built once at object initialization
 * so every read returns the same instance. It holds one styled button label and eight empty slot
 * contents.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

import top.cydatec.android.client.R

// JoyMiV2GamepadMainScreen 中共用的 composable lambda：“应用到设备”按钮文字及若干空内容
object JoyMiV2GamepadMainScreenSingletons {
    val lambdaApplyToDevice: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.text_apply_to_device), color = Color.White, fontSize = 13.sp) }

    /**
     * Each of these eight lambdas draws nothing. They are separate instances that fill a
     * composable slot with no content.
     */
    val emptyContent1: @Composable () -> Unit = {}

    val emptyContent2: @Composable () -> Unit = {}

    val emptyContent3: @Composable () -> Unit = {}

    val emptyContent4: @Composable () -> Unit = {}

    val emptyContent5: @Composable () -> Unit = {}

    val emptyContent6: @Composable () -> Unit = {}

    val emptyContent7: @Composable () -> Unit = {}

    val emptyContent8: @Composable () -> Unit = {}
}
