/*
 * Holds Compose content lambdas as vals of a single object, so each lambda is built once and the
 * same instance is passed on every recomposition. Each lambda calls stringResource only when it is
 * invoked, so the text follows the current configuration rather than being fixed when the object
 * loads. The RowScope receivers fit Button content slots, and the plain ones fit slots that take a
 * no-argument composable.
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

/**
 * [JoyMiOthersScreen] lambdas without captured state shared across instances.
 *
 * 不捕获状态的 Compose Lambda 以单例保存，避免每次重组重建。
 */
internal object JoyMiOthersScreenSingletons {

    /**
     * Shows the same string as noticeTextSecond, but it is a distinct lambda instance.
     */
    internal val noticeText: @Composable () -> Unit = { Text(text = stringResource(R.string.text_notice)) }

    internal val resetConfirmText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.text_reset_confirm))
    }

    /**
     * The red color is the only difference in styling from cancelLabel, which uses the default
     * text color.
     */
    internal val customResetLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.action_custom_reset),
            color = Color.Red,
        )
    }

    /**
     * Identical to cancelLabelSecond; changing one does not change the other.
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.text_cancel))
    }

    internal val noticeTextSecond: @Composable () -> Unit = {
        Text(text = stringResource(R.string.text_notice))
    }

    internal val initializeDeviceTip: @Composable () -> Unit = {
        Text(text = stringResource(R.string.text_initialize_device_tip))
    }

    /**
     * Red like customResetLabel, which keeps the two confirm actions visually alike.
     */
    internal val initializeLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.text_initialize),
            color = Color.Red,
        )
    }

    internal val cancelLabelSecond: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.text_cancel))
    }

    /** init Controller：[Button] 的内容，白色 13sp 中粗 [Text]。 */
    internal val initializeControllerLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.text_initialize_controller),
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
    }

    /** 空占位。 */
    internal val emptyPlaceholder: @Composable () -> Unit = {}
}
