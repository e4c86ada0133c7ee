/*
 * Places a composable 64dp below the image's bottom and 21dp in from the parent's start, as a
 * reusable ConstrainScope block.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

/**
 * 将组件位于图片下方64dp且左对齐到父容器21dp
 *
 * 使用ConstraintLayout API，将组件在Y轴上位于图片底部下方64dp处，
 * 并在X轴上左边缘对齐到父容器左边缘并有21dp边距
 */
class ConstraintBelowImage64Start21(private val image: ConstrainedLayoutReference) : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        scope.top.linkTo(image.bottom, margin = 64.dp)
        // The start margin depends only on the parent, not on the image.
        scope.start.linkTo(scope.parent.start, margin = 21.dp)
    }
}
