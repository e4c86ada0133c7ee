/*
 * Holds three Button content lambdas as shared singletons, so no recomposition rebuilds them. All
 * three use white, 12sp, medium-weight text and differ only in their string resource. A style
 * change therefore has to be repeated in each lambda to keep the buttons consistent.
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
 * [JoyMiTouchConfigureScreen] 的按钮文案：纯可组合 Lambda，多实例共享。
 *
 * [RowScope.() -> Unit] 作为 [Button] 的 content 传入。
 */
internal object JoyMiTouchConfigureScreenSingletons {

    /**
     * The white text assumes the Button container behind it is dark enough to keep it readable.
     */
    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.touch_configure_close),
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
        )
    }

    internal val selectBackgroundLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.text_select_background),
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
        )
    }

    /**
     * The text comes from stringResource on each composition, so the label updates with locale
     * changes even though the lambda itself is never recreated.
     */
    internal val applyLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.touch_configure_apply),
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
