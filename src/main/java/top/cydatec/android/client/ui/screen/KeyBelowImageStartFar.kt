/*
 * Places an element below the referenced image, far in from the parent's start edge.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

/** 图片下方起始远侧约束 */
internal class KeyBelowImageStartFar(
    private val image: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.top.linkTo(image.bottom, margin = 64.dp)
        // The 85dp start gap is the widest among these key constraints, which otherwise use 12dp
        // to 60dp.
        constrainAs.start.linkTo(constrainAs.parent.start, margin = 85.dp)
    }
}
