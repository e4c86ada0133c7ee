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
internal class BelowImageStartB(private val image: ConstrainedLayoutReference) :
    ((ConstrainScope) -> Unit) {
    /**
     * This uses the same 60 dp start inset as BelowImageStartA, so it shares that column, with its
     * top 65 dp lower (90 dp below the image).
     */
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.apply {
            top.linkTo(image.bottom, 90.dp)
            start.linkTo(parent.start, 60.dp)
        }
    }
}
