/*
 * Places an element below the image reference and against the parent's end edge, using wider gaps
 * when isXboxLayout is true.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

/**
 * 约束：顶部在图片下方，右部在父容器右侧
 */

class ConstraintTopBelowImageXboxEnd(
    private val image: ConstrainedLayoutReference,
    private val isXboxLayout: Boolean
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        // isXboxLayout is fixed when the object is built, so switching layouts needs a new
        // instance to change both margins.
        constrainAs.top.linkTo(image.bottom, margin = if (isXboxLayout) 92.dp else 58.dp)
        constrainAs.end.linkTo(
            constrainAs.parent.end,
            margin = if (isXboxLayout) 60.dp else 21.dp
        )
    }
}
