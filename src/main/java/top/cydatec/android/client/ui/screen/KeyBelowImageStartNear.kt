/*
 * Places an element below the referenced image, close to the parent's start edge.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

/** 图片下方起始近侧约束 */
internal class KeyBelowImageStartNear(
    private val image: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        // It shares the 64dp drop with KeyBelowImageStartFar, so their top edges line up, while
        // the 21dp gap keeps it nearer the start edge.
        constrainAs.top.linkTo(image.bottom, margin = 64.dp)
        constrainAs.start.linkTo(constrainAs.parent.start, margin = 21.dp)
    }
}
