/*
 * A constraint block that places an item above a given image. Its bottom sits 15dp over the
 * image's top edge, and its end sits 26dp inside the parent's end.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

/**
 * 图像顶部末端约束
 * 作用：将视图放置在图像的上方和右侧
 */
class ImageAboveEndConstraint(
    private val image: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {

    /**
     * 应用约束设置
     * @param constrainAs 约束作用域，提供视图约束设置
     */
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.bottom.linkTo(image.top, margin = 15.dp)
        // No start link is set, so the horizontal position comes only from this end margin.
        constrainAs.end.linkTo(constrainAs.parent.end, margin = 26.dp)
    }
}
