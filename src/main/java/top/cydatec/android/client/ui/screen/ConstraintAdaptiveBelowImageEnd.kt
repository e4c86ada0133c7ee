/*
 * Places a composable below the image and against the parent's end, choosing smaller margins when
 * isXboxLayout is true. The flag is fixed at construction, so switching layouts needs a new
 * instance.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

/**
 * 适应性的将组件右对齐到父容器，并位于图片下方
 * 根据布局类型动态调整边距
 *
 * @param image 图片的约束引用
 * @param isXboxLayout 是否是Xbox布局
 */
class ConstraintAdaptiveBelowImageEnd(
    private val image: ConstrainedLayoutReference,
    private val isXboxLayout: Boolean
) : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        // 根据布局类型动态调整边距
        scope.top.linkTo(image.bottom, margin = if (isXboxLayout) 29.dp else 58.dp)
        // With isXboxLayout false this gives 58dp below the image and 98dp from the end; with true
        // it gives 29dp and 60dp.
        scope.end.linkTo(scope.parent.end, margin = if (isXboxLayout) 60.dp else 98.dp)
    }
}
