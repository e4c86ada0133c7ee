/*
 * A constraint block that places an item low below a given image. Its top sits 90dp under the
 * image's bottom, and its start sits 60dp inside the parent's start.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

/**
 * 图像底部起始约束（较低位置）
 * 作用：将视图放置在图像的下方和左侧
 */
class ImageBelowLowStartConstraint(
    private val image: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {

    /**
     * 应用约束设置
     * @param constrainAs 约束作用域，提供视图约束设置
     */
    override fun invoke(constrainAs: ConstrainScope) {
        // This is the same start margin as ImageBelowStartConstraint, but the item sits 65dp
        // lower.
        constrainAs.top.linkTo(image.bottom, margin = 90.dp)
        constrainAs.start.linkTo(constrainAs.parent.start, margin = 60.dp)
    }
}
