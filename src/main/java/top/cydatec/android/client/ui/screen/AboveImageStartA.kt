package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

/**
 * A scoped block that positions constraint content at the top Start of the associated [image].
 * Extra margins are added to create an offset above the image.
 * 放置在相关图像顶部开始位置的约束内容块。
 * 额外的边距用于在图像上方创建偏移量。
 *
 * @param image The image to position relative to.
 */
internal class AboveImageStartA(private val image: ConstrainedLayoutReference) :
    ((ConstrainScope) -> Unit) {
    /**
     * The bottom edge is linked to the image's top, so the content sits 15 dp above the image and
     * grows upward. It is inset 26 dp from the parent's start.
     */
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.apply {
            bottom.linkTo(image.top, 15.dp)
            start.linkTo(parent.start, 26.dp)
        }
    }
}
