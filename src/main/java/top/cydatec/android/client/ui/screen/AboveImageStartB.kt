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
internal class AboveImageStartB(private val image: ConstrainedLayoutReference) :
    ((ConstrainScope) -> Unit) {
    /**
     * The bottom sits 67 dp above the image's top, 52 dp higher than in AboveImageStartA, and uses
     * a smaller 12 dp start inset.
     */
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.apply {
            bottom.linkTo(image.top, 67.dp)
            start.linkTo(parent.start, 12.dp)
        }
    }
}
