/*
 * Places an element so its bottom edge sits 40.dp above the image reference's top edge and its
 * start edge sits 135.dp inside the parent's start edge.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

/**
 * 约束：底部在图片上方，左部在父容器左侧 135.dp
 */
class BottomAboveImage40Start135(private val image: ConstrainedLayoutReference) :
    (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.bottom.linkTo(image.top, margin = 40.dp)
        constrainAs.start.linkTo(constrainAs.parent.start, margin = 135.dp)
    }
}
