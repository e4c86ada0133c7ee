/*
 * Places a composable with its bottom edge 15dp above the image's top and its end edge 26dp in
 * from the parent's end, as a reusable ConstrainScope block.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

/**
 * 将组件位于图片上方15dp且右对齐到父容器26dp
 *
 * 使用ConstraintLayout API，将组件在Y轴上位于图片顶部上方15dp处，
 * 并在X轴上右边缘对齐到父容器右边缘并有26dp边距
 */
class ConstraintAboveImage15End26(private val image: ConstrainedLayoutReference) : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        scope.bottom.linkTo(image.top, margin = 15.dp)
        // Under a right-to-left layout direction, end resolves to the left side.
        scope.end.linkTo(scope.parent.end, margin = 26.dp)
    }
}
