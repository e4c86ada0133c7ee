/*
 * A constraint block that places an item below a given image. Its top sits 64dp under the image's
 * bottom, and its start sits 21dp inside the parent's start.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

/**
 * 图像底部起始内嵌约束
 * 作用：将视图放置在图像的下方和左侧（内嵌间距）
 */
class ImageBelowStartInsetConstraint(
    private val image: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {

    /**
     * 应用约束设置
     * @param constrainAs 约束作用域，提供视图约束设置
     */
    override fun invoke(constrainAs: ConstrainScope) {
        // This is the same vertical gap as ImageBelowStartOffsetConstraint, so the two items line
        // up in one row.
        constrainAs.top.linkTo(image.bottom, margin = 64.dp)
        constrainAs.start.linkTo(constrainAs.parent.start, margin = 21.dp)
    }
}
