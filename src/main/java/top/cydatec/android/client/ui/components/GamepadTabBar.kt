/*
 * Draws a horizontal, scrollable row of icon-and-label tabs with a small rounded bar under the
 * selected tab. GamepadTabBar keeps the selection in local state and draws each entry with
 * GamepadTab. As each tab is placed, its x position is stored in a map, and the bar animates to
 * the position stored for the selected tab. A tap first updates the local selection and then calls
 * the caller's callback, and every change of selection scrolls the row to that tab.
 */
package top.cydatec.android.client.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.cydatec.android.client.ui.theme.themeColor

/**
 * Tab height in dp; the indicator's vertical offset is also measured from this value.
 */
const val GAME_TAB_BAR_HEIGHT = 60
/**
 * Default minimum tab width in dp used by GamepadTab.
 */
const val GAME_TAB_BAR_ITEM_MIN_WIDTH = 60
@Composable
fun GamepadTabBar(
    modifier: Modifier = Modifier,
    currentTab: GamepadTabType? = GamepadTabType.KEY,
    items: List<GamepadTabItem>,
    onTabSelected: (GamepadTabItem) -> Unit
) {
    // remember has no keys, so this starting choice is computed once; later changes to currentTab
    // or items do not reset the selection.
    val selectedItem = remember { mutableStateOf(items.firstOrNull { it.tab == currentTab }) }
    // 自动兜底
    if (selectedItem.value == null) selectedItem.value = items.firstOrNull()

    val listState = rememberLazyListState()
    // 记录每个 item 在 LazyRow 中的 X 位置
    val tabPositions = remember { mutableStateMapOf<GamepadTabType, Float>() }

    // 如果没找到，就兜底为 0
    val indicatorX by remember {
        // Reads both the position map and the selection, so it recomputes when either changes; a
        // tab not yet placed gives 0f, which puts the bar at the row's start.
        derivedStateOf { tabPositions[selectedItem.value?.tab] ?: 0f }
    }

    // 选中项变化时自动滚动到选中项
    LaunchedEffect(selectedItem.value) {
        // indexOf relies on GamepadTabItem equality and returns -1 for an item not in the list, so
        // no scroll happens then.
        val index = items.indexOf(selectedItem.value)
        if (index >= 0) listState.animateScrollToItem(index)
    }
    Box(
        modifier = modifier.background(Color.White).fillMaxWidth()

    ) {
        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            state = listState,
            horizontalArrangement = Arrangement.SpaceEvenly
        ) {
            // LazyRow keys must be unique, and the position map is keyed the same way, so each tab
            // type may appear only once in items.
            itemsIndexed(
                items = items,
                key = { _, item -> item.tab }
            ) { _,item ->
                GamepadTab(
                    modifier = Modifier
                        .height(GAME_TAB_BAR_HEIGHT.dp)
                        .onGloballyPositioned {
                            // The x value is in pixels and is written again whenever the item is
                            // re-placed, for example during scrolling, so the bar follows the tab.
                            tabPositions[item.tab] = it.positionInParent().x
                        }
                    ,
                    item = item,
                    selected = selectedItem.value == item,
                    onTabSelected = {
                        selectedItem.value = it
                        onTabSelected(it)
                    }
                )
            }
        }
        // The first value is shown without animation; later changes animate from the current value
        // to the new one.
        val animatedX by animateFloatAsState(indicatorX, label = "")
        // x is the tab's pixel position converted through pxToDp plus 18 dp; y is 60 - 8 = 52 dp,
        // so the 6 dp bar ends 2 dp above the tab bottom.
        Box(
            modifier = Modifier
                .offset(x = animatedX.pxToDp() + 18.dp , y = GAME_TAB_BAR_HEIGHT.dp - 8.dp)
                .size(width =25.dp, height =6.dp )
                .clip(RoundedCornerShape(3.dp))
                .background(themeColor)
        )
    }
}

@Composable
fun GamepadTab(
    modifier: Modifier = Modifier,
    itemWidth : Int = GAME_TAB_BAR_ITEM_MIN_WIDTH,
    item: GamepadTabItem,
    selected: Boolean = false,
    onTabSelected: (GamepadTabItem) -> Unit
){
    // Passing a remembered source with indication null keeps taps from drawing a ripple.
    val interactionSource = remember { MutableInteractionSource() }
    Box (
        modifier = modifier
            .widthIn(min = itemWidth.dp)
            .clickable(
                interactionSource = interactionSource,
                indication = null
            ){
                // Passes the item itself; the parent compares it with the selection by equality to
                // set the selected flag.
                onTabSelected.invoke(item)
            },
    ) {
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
            ,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The icon is tinted with themeColor when selected and light grey otherwise.
            Image(painterResource(id = item.imageId),
                contentDescription = null,
                colorFilter = ColorFilter.tint(if (selected) themeColor else Color(0xFFC6C6C6))
            )
            Text(
                text = item.title,
                color = if (selected) themeColor else Color(0xFF333333).copy(alpha = 0.7f),
                fontSize = 12.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
            )
        }
    }
}
