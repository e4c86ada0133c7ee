/*
 * A constraint block that places an item below a given image. Its top sits 30dp under the image's
 * bottom edge, and its end sits 40dp inside the parent's end.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

/**
 * 图像底部末端约束
 * 作用：将视图放置在图像的下方和右侧
 */
class ImageBelowEndConstraint(
    private val image: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {

    /**
     * 应用约束设置
     * @param constrainAs 约束作用域，提供视图约束设置
     */
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.top.linkTo(image.bottom, margin = 30.dp)
        // Only the end is linked horizontally, so the item's width grows toward the start from
        // this point.
        constrainAs.end.linkTo(constrainAs.parent.end, margin = 40.dp)
    }
}
