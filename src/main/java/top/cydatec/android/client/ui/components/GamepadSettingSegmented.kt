/*
 * Wraps Segmented in a dark Material theme whose surface is themeColor. Callers work with integer
 * indices, and Segmented works with the option strings, so the wrapper converts between the two.
 */
package top.cydatec.android.client.ui.components

import androidx.compose.material.MaterialTheme
import androidx.compose.material.darkColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

import top.cydatec.android.client.ui.theme.themeColor

/**
 * 游戏配置页通用分段控件组件。
 *
 * 以深色配色包裹 Segmented，surface 使用主题色。
 */
@Composable
fun GamepadSettingSegmented(
    options: List<String>,
    selectedIndex: Int,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onSelected: (Int) -> Unit
) {
    MaterialTheme(colors = darkColors(surface = themeColor)) {
        // The selectedIndex is clamped into the list's indices, so an index of 5 with two options
        // selects the second option. An empty list makes coerceIn throw. When disabled, opacity
        // drops to 0.45.
        Segmented(
            options = options.map { SegmentedModel(it, it, !enabled) },
            value = options[selectedIndex.coerceIn(options.indices)],
            modifier = modifier.alpha(if (enabled) 1f else 0.45f),
            block = true,
            backgroundColor = Color.White.copy(alpha = 0.08f),
            activeTextStyle = TextStyle(color = Color.White, fontSize = 13.sp),
            normalTextStyle = TextStyle(color = Color.White.copy(alpha = 0.60f), fontSize = 13.sp)
        ) {
            // The chosen value is mapped back to an index by its label, so duplicate labels report
            // the first match.
            onSelected(options.indexOf(it.value))
        }
    }
}
