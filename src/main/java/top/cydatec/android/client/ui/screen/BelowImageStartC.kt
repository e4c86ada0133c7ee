package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

/**
 * A scoped block that positions constraint content at the bottom Start of the associated [image].
 * Extra margins are added to create an offset below the image.
 * 放置在相关图像底部开始位置的约束内容块。
 * 额外的边距用于在图像下方创建偏移。
 *
 * @param image The image to position relative to.
 */
internal class BelowImageStartC(private val image: ConstrainedLayoutReference) :
    ((ConstrainScope) -> Unit) {
    /**
     * Its top aligns with BelowImageStartD's at 64 dp below the image. Start insets of 21 dp and
     * 85 dp separate the two horizontally.
     */
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.apply {
            top.linkTo(image.bottom, 64.dp)
            start.linkTo(parent.start, 21.dp)
        }
    }
}
