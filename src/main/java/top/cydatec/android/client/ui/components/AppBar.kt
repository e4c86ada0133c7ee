/*
 * Draws a fixed-height top bar whose title stays horizontally centred between an optional back
 * button and a caller-supplied actions slot. A custom Layout measures the two side slots first,
 * reserves the wider side's width on both edges, and gives the title the space that remains. The
 * measure policy finds its children by position, so the content lambda must emit them in the order
 * it indexes. AppBarPreview renders one sample bar.
 */
package top.cydatec.android.client.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.ranges.coerceAtLeast

/**
 * The outer Box applies the colour before the status bar padding, so the colour also fills the
 * inset while the 50dp row sits below it.
 */
@Composable
fun AppBar(
    modifier: Modifier = Modifier,
    title: String = "",
    containerColor: Color = Color.White,
    showBackButton: Boolean = true,
    actions: @Composable BoxScope.() -> Unit = {},
    onBack: () -> Unit = {}
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(containerColor)
            .statusBarsPadding()
    ) {
        // The left Box is emitted even when it is empty, so three children always reach the policy
        // as indices 0, 1 and 2.
        Layout(
            content = {
                Box(contentAlignment = Alignment.TopStart) {
                    // Without a back button the left slot measures zero wide, so only the actions'
                    // width is reserved.
                    if (showBackButton) {
                        IconButton(
                            onClick = onBack
                        ) {
                            // Icon here
                        }
                    }
                }
                Text(
                    text = title,
                    color = Color(0xFF333333),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Box(contentAlignment = Alignment.Center) {
                    actions()
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
            measurePolicy = remember {
                object : MeasurePolicy {
                    override fun MeasureScope.measure(
                        measurables: List<Measurable>,
                        constraints: Constraints
                    ): MeasureResult {
                        // Zero minimums let each child keep its natural size instead of stretching
                        // to the bar's fixed height.
                        val childConstraints = constraints.copy(minWidth = 0, minHeight = 0)
                        val leftWidth = measurables[0].measure(childConstraints)
                        val rightWidth = measurables[2].measure(childConstraints)
                        // 两侧按较宽的一侧预留空间，使标题始终水平居中
                        val sideWidth = maxOf(leftWidth.width, rightWidth.width)
                        // Example: maxWidth 360, left 48, right 0 gives 360 - 96 = 264 for the
                        // title; the coercion stops a negative width when the sides are very wide.
                        val centerMaxWidth =
                            (constraints.maxWidth - sideWidth * 2).coerceAtLeast(0)
                        val centerWidth = measurables[1].measure(
                            childConstraints.copy(maxWidth = centerMaxWidth)
                        )

                        // The bar takes the full incoming maximum size, which the height modifier
                        // fixes at 50dp tall.
                        return layout(constraints.maxWidth, constraints.maxHeight) {
                            // 垂直居中：减去 Placeable 高度
                            val leftY =
                                (constraints.maxHeight - leftWidth.height) / 2
                            leftWidth.placeRelative(0, leftY)

                            // Continuing the example, a 200-wide title gets x = (360 - 200) / 2 =
                            // 80, which centres it on the whole bar.
                            val centerX =
                                (constraints.maxWidth - centerWidth.width) / 2
                            val centerY =
                                (constraints.maxHeight - centerWidth.height) / 2
                            centerWidth.placeRelative(centerX, centerY)

                            // placeRelative mirrors these positions in right-to-left layouts, so
                            // the actions then sit on the left.
                            val rightX = constraints.maxWidth - rightWidth.width
                            val rightY =
                                (constraints.maxHeight - rightWidth.height) / 2
                            rightWidth.placeRelative(rightX, rightY)
                        }
                    }
                }
            }
        )
    }
}

@Preview(showBackground = true)
@Composable
fun AppBarPreview() {
    AppBar(
        title = "Change Settings",
        showBackButton = true,
        actions = { },
        onBack = { }
    )
}
