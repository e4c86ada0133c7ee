/*
 * Places a composable 90dp below the image's bottom and 60dp in from the parent's start. The
 * vertical position follows the image, and the horizontal position follows only the parent.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

/**
 * 将组件位于图片下方90dp
 *
 * 使用ConstraintLayout API，将组件在Y轴上位于图片底部下方90dp处
 */
class ConstraintBelowImage90(private val image: ConstrainedLayoutReference) : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        scope.top.linkTo(image.bottom, margin = 90.dp)
        scope.start.linkTo(scope.parent.start, margin = 60.dp)
    }
}
