/*
 * Draws a bottom navigation bar: a faint divider above a white row of equally wide tabs, each
 * showing an icon and a title. MainTabBar marks a tab as selected when it equals selectedItem, and
 * it passes taps to the caller. It keeps no selection state of its own, so the caller must pass
 * the new selectedItem back after onTabSelected for the highlight to move.
 */
package top.cydatec.android.client.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Height of each tab in dp. The Row adds navigation-bar inset padding below the tabs, so the bar's
 * full height can be larger than this.
 */
const val TAB_BAR_HEIGHT = 60

/**
 * The default selectedItem reads items[0], so an empty list throws unless a selection is passed
 * explicitly.
 */
@Composable
fun MainTabBar(
    modifier: Modifier = Modifier,
    items: List<MainTabItem>,
    selectedItem: MainTabItem = items[0],
    onTabSelected: (MainTabItem) -> Unit
) {
    Column {
        HorizontalDivider(
            thickness = 1.pxToDp(),
            color = Color.LightGray.copy(alpha = 0.3f)
        )
        Row(
            modifier = modifier
                .background(Color.White)
                .fillMaxWidth()
                .navigationBarsPadding(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Every tab has weight 1f, so three items each take a third of the width. This leaves
            // SpaceEvenly no spare space to spread.
            items.forEach { item ->
                MainTab(
                    modifier = Modifier
                        .weight(1f)
                        .height(TAB_BAR_HEIGHT.dp),
                    item = item,
                    selected = selectedItem == item
                ) {
                    onTabSelected(item)
                }
            }
        }
    }
}

@Composable
fun MainTab(
    modifier: Modifier = Modifier,
    item: MainTabItem,
    selected: Boolean = false,
    onTabSelected: (MainTabItem) -> Unit,
) {
    // The interaction source is remembered so it survives recomposition. It is paired with
    // indication = null, so taps show no ripple.
    val interactionSource = remember { MutableInteractionSource() }
    val iconId = if (selected) item.selectedImageId else item.imageId
    Box(
        modifier = modifier
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = {
                    onTabSelected(item)
                },
            )
    ) {
        Column(
            modifier = Modifier.align(Alignment.Center),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The description is null because the title text below already labels the tab.
            Image(
                painter = painterResource(iconId),
                contentDescription = null
            )
            Text(
                text = item.title,
                color = Color.Black.copy(alpha = 0.78f),
                fontSize = 12.sp
            )
        }
    }
}
