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
internal class BelowImageStartD(private val image: ConstrainedLayoutReference) :
    ((ConstrainScope) -> Unit) {
    /**
     * Its top aligns with BelowImageStartC's at 64 dp below the image. The 85 dp start inset
     * places it 64 dp further toward the end than C.
     */
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.apply {
            top.linkTo(image.bottom, 64.dp)
            start.linkTo(parent.start, 85.dp)
        }
    }
}
