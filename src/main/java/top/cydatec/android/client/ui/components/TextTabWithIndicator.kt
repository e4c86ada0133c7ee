/*
 * Draws a horizontally scrolling row of text tabs with an animated bar under the selected one.
 * Each tab reports its position after layout, and the selected tab writes its horizontal center,
 * in dp, into shared state that the bar's offset animates toward. The bar is hidden until that
 * first measurement arrives, so it never starts at the left edge. Clicks pass the tapped label up
 * to the caller, which owns the selection and sends it back as selectedIndex.
 */
package top.cydatec.android.client.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.cydatec.android.client.ui.theme.themeColor

/**
 * selectedIndex must lie within items, because every tab reads items[selectedIndex]. A tab counts
 * as selected by string equality, so duplicate labels are all bold and all write the center, and
 * the click index from indexOf is that of the first match.
 */
@Composable
fun TextTabWithIndicator(
    modifier: Modifier = Modifier,
    items: List<String>,
    selectedIndex: Int = 0,
    onTabSelected: (Int, String) -> Unit,
    textColor: Color = Color.White,
    showIndicator: Boolean = true,
) {
    val lazyRowState = rememberLazyListState()
    // rememberSaveable keeps the last center across configuration changes, while indicatorReady
    // uses plain remember and resets to false, so the bar waits for a fresh measurement.
    val selectedCenterXInDp = rememberSaveable { mutableFloatStateOf(0f) }
    val indicatorReady = remember { mutableStateOf(false) }

    // 获取屏幕密度
    val density = LocalDensity.current

    // The offset subtracts half this width to center the bar under the tab. For example, a center
    // of 120dp gives an offset of 103dp.
    val indicatorWidth = 34.dp

    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart
    ) {
        // 标签行
        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            state = lazyRowState,
            horizontalArrangement = Arrangement.SpaceEvenly
        ) {
            // The tab bounds come from the LazyRow's coordinates, and the bar is placed in the
            // outer Box. Both fill the width from the same left edge, so one x value serves both.
            itemsIndexed(items) { index, item ->
                // 检查是否为当前选中项
                val isSelected = item == (items)[selectedIndex]

                TextTab(
                    modifier = Modifier.onGloballyPositioned { coordinates ->
                        if (isSelected) {
                            // The callback runs again when the tab's layout position changes, such
                            // as on scroll, so the bar follows the selected tab.
                            val bounds = coordinates.boundsInParent()
                            // 将像素坐标转换为dp坐标
                            val centerXInDp = with(density) {
                                // With left 200px and right 300px, the center is 250px. At density
                                // 2.5, that becomes 100dp.
                                val centerXPx = bounds.left + (bounds.right - bounds.left) / 2f
                                centerXPx.toDp().value
                            }
                            // Only the selected tab writes here, so selecting another tab moves
                            // the target on that tab's next positioning pass.
                            selectedCenterXInDp.floatValue = centerXInDp
                            // 标记指示线已准备好显示
                            indicatorReady.value = true
                        }
                    },
                    text = item,
                    selected = isSelected,
                    textColor = textColor,
                    onTabSelected = { clickedItem ->
                        // 处理点击事件
                        onTabSelected(items.indexOf(clickedItem), clickedItem)
                    }
                )
            }
        }

        // 底部指示线
        if (indicatorReady.value && showIndicator) {
            // 计算指示线的偏移量（以dp为单位）
            val indicatorOffsetX by animateFloatAsState(
                targetValue = selectedCenterXInDp.floatValue - (indicatorWidth.value / 2),
                label = ""
            )

            // The bar sits at the bottom of the outer Box and is shifted 2dp further down. Offset
            // does not change layout size, so the bar can draw slightly past the Box's bounds.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .offset(x = indicatorOffsetX.dp, y = 2.dp)
                    .size(width = indicatorWidth, height = 6.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(color = themeColor)
            )
        }
    }
}

/**
 * Reports its own text rather than an index, and the parent maps that text back to a position.
 */
@Composable
fun TextTab(
    modifier: Modifier = Modifier,
    text: String = "",
    selected: Boolean = false,
    textColor: Color = Color.White,
    onTabSelected: (String) -> Unit
) {
    // Held across recompositions and passed with a null indication, so a click gives no ripple.
    val interactionSource = remember { MutableInteractionSource() }

    Box(
        modifier = modifier
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = {
                    onTabSelected(text)
                }
            ),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.align(Alignment.TopCenter),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The padding sets the clickable area, because the clickable Box wraps this Text. Only
            // weight marks the selected tab.
            Text(
                text = text,
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                color = textColor,
                fontSize = 15.sp,
                fontWeight = if(selected) FontWeight.Bold else FontWeight.Normal
            )
        }
    }
}

@Preview
@Composable
fun TextTabWithIndicatorPreview() {
    // With selectedIndex 1, "Tab 2" is bold and the bar appears under it after the first layout.
    val tabs = listOf("Tab 1", "Tab 2", "Tab 3")
    TextTabWithIndicator(
        items = tabs,
        selectedIndex = 1,
        onTabSelected = { _, _ -> },
    )
}
