package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

/**
 * A scoped block that positions constraint content at the bottom End of the associated [image].
 * Extra margins are added to create an offset.
 * 放置在相关图像底部末端的约束内容块。
 * 额外的边距用于创建偏移量。
 *
 * @param image The image to position relative to.
 */
internal class BelowImageEndXbox(
    private val image: ConstrainedLayoutReference,
    private val isXboxLayout: Boolean
) :
    ((ConstrainScope) -> Unit) {
    /**
     * The Xbox flag picks both margins: 29 dp down and 60 dp in for the Xbox layout, otherwise 58
     * dp and 98 dp. The horizontal inset is always measured from the parent's end.
     */
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.apply {
            top.linkTo(image.bottom, if (isXboxLayout) 29.dp else 58.dp)
            end.linkTo(parent.end, if (isXboxLayout) 60.dp else 98.dp)
        }
    }
}
