/*
 * Places a composable 30dp below the image's bottom, with its end edge 40dp in from the parent's
 * end, as a reusable ConstrainScope block.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

/**
 * 将组件右对齐到父容器，并位于图片下方30dp
 *
 * 使用ConstraintLayout API，将组件右边缘对齐到父容器右边缘并有40dp边距，
 * 并在Y轴上位于图片底部下方30dp处
 */
class ConstraintBelowImageEnd30(private val image: ConstrainedLayoutReference) : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        scope.top.linkTo(image.bottom, margin = 30.dp)
        // The 40dp end margin is independent of the 30dp vertical gap.
        scope.end.linkTo(scope.parent.end, margin = 40.dp)
    }
}
