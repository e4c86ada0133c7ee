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
internal class BelowImageStartA(private val image: ConstrainedLayoutReference) :
    ((ConstrainScope) -> Unit) {
    /**
     * The top is 25 dp below the image's bottom, but the start is tied to the parent, 60 dp in, so
     * the image's horizontal position has no effect.
     */
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.apply {
            top.linkTo(image.bottom, 25.dp)
            start.linkTo(parent.start, 60.dp)
        }
    }
}
