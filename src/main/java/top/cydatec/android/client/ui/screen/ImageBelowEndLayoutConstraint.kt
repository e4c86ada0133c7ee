/*
 * A constraint block that places an item below a given image and picks its margins from a layout
 * flag. For example, true gives 29dp below the image and 60dp from the parent's end.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

/**
 * 图像底部末端约束（按布局调整间距）
 * 作用：将视图放置在图像的下方和右侧
 */
class ImageBelowEndLayoutConstraint(
    private val image: ConstrainedLayoutReference,
    private val isXboxLayout: Boolean
) : (ConstrainScope) -> Unit {

    /**
     * 应用约束设置
     * @param constrainAs 约束作用域，提供视图约束设置
     */
    override fun invoke(constrainAs: ConstrainScope) {
        // A false flag doubles the vertical gap to 58dp.
        constrainAs.top.linkTo(image.bottom, margin = if (isXboxLayout) 29.dp else 58.dp)
        // A false flag gives 98dp from the end instead of 60dp.
        constrainAs.end.linkTo(constrainAs.parent.end, margin = if (isXboxLayout) 60.dp else 98.dp)
    }
}
