/*
 * Places an element so its bottom edge sits 15.dp above the image reference's top edge and its end
 * edge sits 26.dp inside the parent's end edge.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

/**
 * 约束：底部在图片上方，右部在父容器右侧 26.dp
 */

class BottomAboveImage15End26(private val image: ConstrainedLayoutReference) :
    (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.bottom.linkTo(image.top, margin = 15.dp)
        constrainAs.end.linkTo(constrainAs.parent.end, margin = 26.dp)
    }
}
