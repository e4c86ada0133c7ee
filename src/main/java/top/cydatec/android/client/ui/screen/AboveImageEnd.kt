package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

/**
 * A scoped block that positions constraint content at the top end of the associated [image].
 * Extra margins are added to create an offset above the image.
 * 放置在相关图像顶部末端的约束内容块。
 * 额外的边距用于在图像上方创建偏移量。
 *
 * @param image The image to position relative to.
 */
internal class AboveImageEnd(private val image: ConstrainedLayoutReference) :
    ((ConstrainScope) -> Unit) {
    /**
     * This mirrors AboveImageStartA: the same 15 dp gap above the image, with the 26 dp inset
     * measured from the parent's end instead of its start.
     */
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.apply {
            bottom.linkTo(image.top, 15.dp)
            end.linkTo(parent.end, 26.dp)
        }
    }
}
