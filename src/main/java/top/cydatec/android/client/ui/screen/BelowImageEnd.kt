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
internal class BelowImageEnd(private val image: ConstrainedLayoutReference) :
    ((ConstrainScope) -> Unit) {
    /**
     * The top edge sits 30 dp below the image's bottom. The horizontal anchor is the parent's end,
     * not the image's end, inset 40 dp.
     */
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.apply {
            top.linkTo(image.bottom, 30.dp)
            end.linkTo(parent.end, 40.dp)
        }
    }
}
