/*
 * A constraint block that places an item well above a given image. Its bottom sits 67dp over the
 * image's top, and its start sits 12dp inside the parent's start.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

/**
 * 图像顶部起始远约束
 * 作用：将视图放置在图像的上方和左侧（远位置）
 */
class ImageAboveStartFarConstraint(
    private val image: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {

    /**
     * 应用约束设置
     * @param constrainAs 约束作用域，提供视图约束设置
     */
    override fun invoke(constrainAs: ConstrainScope) {
        // The 67dp gap, compared with 15dp in the other above-image blocks, lifts this item clear
        // of any item placed at that closer distance.
        constrainAs.bottom.linkTo(image.top, margin = 67.dp)
        constrainAs.start.linkTo(constrainAs.parent.start, margin = 12.dp)
    }
}
