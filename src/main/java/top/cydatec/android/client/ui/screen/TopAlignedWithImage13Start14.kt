/*
 * Places an element so its top edge sits 13.dp below the image reference's top edge and its start
 * edge sits 14.dp inside the parent's start edge.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

/**
 * 约束：顶部与图片顶部对齐（margin 13.dp），左部在父容器左侧（margin 14.dp）
 */
class TopAlignedWithImage13Start14(private val image: ConstrainedLayoutReference) :
    (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.top.linkTo(image.top, margin = 13.dp)
        constrainAs.start.linkTo(constrainAs.parent.start, margin = 14.dp)
    }
}
