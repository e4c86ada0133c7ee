/*
 * Places an element above the referenced image, near the parent's end edge.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

/** 图片上方结束约束 */
internal class KeyAboveImageEnd(
    private val image: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        // There is one anchor per axis, so each margin is a fixed gap rather than a centering
        // bias.
        constrainAs.bottom.linkTo(image.top, margin = 15.dp)
        constrainAs.end.linkTo(constrainAs.parent.end, margin = 26.dp)
    }
}
