/*
 * Places an element well below the referenced image, inset from the parent's start edge.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

/** 图片下方起始较低约束 */
internal class KeyBelowImageStartLower(
    private val image: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        // The 90dp gap is the deepest drop below the image among these key constraints.
        constrainAs.top.linkTo(image.bottom, margin = 90.dp)
        constrainAs.start.linkTo(constrainAs.parent.start, margin = 60.dp)
    }
}
