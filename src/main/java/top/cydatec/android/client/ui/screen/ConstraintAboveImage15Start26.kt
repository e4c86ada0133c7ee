/*
 * Places a composable with its bottom edge 15dp above the image's top and its start edge 26dp in
 * from the parent's start, as a reusable ConstrainScope block.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

/**
 * 将组件位于图片上方15dp且左对齐到父容器26dp
 *
 * 使用ConstraintLayout API，将组件在Y轴上位于图片顶部上方15dp处，
 * 并在X轴上左边缘对齐到父容器左边缘并有26dp边距
 */
class ConstraintAboveImage15Start26(private val image: ConstrainedLayoutReference) : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        scope.bottom.linkTo(image.top, margin = 15.dp)
        // Start is the left edge in left-to-right layouts and flips under right-to-left.
        scope.start.linkTo(scope.parent.start, margin = 26.dp)
    }
}
