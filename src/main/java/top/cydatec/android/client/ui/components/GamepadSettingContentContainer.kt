/*
 * Centers settings content: the outer box fills the caller's width, while the inner box fills it
 * only up to 430 dp, leaving equal side margins on wider screens.
 */
package top.cydatec.android.client.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 游戏配置页内部内容的最大内容宽度。
 */
private val GamepadSettingContentMaxWidth = 430.dp

/**
 * 游戏配置页内部内容居中容器组件。
 *
 * 外层占满宽度并居中，内层正文宽度不超过 [GamepadSettingContentMaxWidth]。
 *
 * @param modifier 外部传入的容器修饰符。
 * @param content 居中容器内的配置正文内容。
 */
@Composable
fun GamepadSettingContentContainer(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit
) {
    // The caller's modifier comes first, then fillMaxWidth, so centering spans the whole available
    // width.
    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center
    ) {
        // widthIn before fillMaxWidth caps the fill: a 600 dp parent yields a 430 dp box with 85
        // dp each side, while a 360 dp parent gets the full 360 dp.
        Box(
            modifier = Modifier
                .widthIn(max = GamepadSettingContentMaxWidth)
                .fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
            content = content
        )
    }
}
