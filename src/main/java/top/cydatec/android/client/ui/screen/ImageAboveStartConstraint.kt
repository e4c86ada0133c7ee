/*
 * A constraint block that places an item above a given image. Its bottom sits 15dp over the
 * image's top edge, and its start sits 26dp inside the parent's start.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

/**
 * 图像顶部起始约束
 * 作用：将视图放置在图像的上方和左侧
 */
class ImageAboveStartConstraint(
    private val image: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {

    /**
     * 应用约束设置
     * @param constrainAs 约束作用域，提供视图约束设置
     */
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.bottom.linkTo(image.top, margin = 15.dp)
        // No end link is set, so the horizontal position comes only from this start margin.
        constrainAs.start.linkTo(constrainAs.parent.start, margin = 26.dp)
    }
}
