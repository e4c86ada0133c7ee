/*
 * Places a composable with its bottom edge 67dp above the image's top and its start edge 12dp from
 * the parent's start, as a reusable ConstrainScope block.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

/**
 * 将组件位于图片上方67dp且左对齐到父容器12dp
 *
 * 使用ConstraintLayout API，将组件在Y轴上位于图片顶部上方67dp处，
 * 并在X轴上左边缘对齐到父容器左边缘并有12dp边距
 */
class ConstraintAboveImage67Start12(private val image: ConstrainedLayoutReference) : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        scope.bottom.linkTo(image.top, margin = 67.dp)
        // The horizontal margin is measured from the parent, so it ignores where the image sits.
        scope.start.linkTo(scope.parent.start, margin = 12.dp)
    }
}
