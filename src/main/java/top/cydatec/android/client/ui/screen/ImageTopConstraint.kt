/*
 * Constraint block that puts an element above the given image, with its bottom 15.dp from the
 * image's top, and 26.dp in from the parent's start edge.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class ImageTopConstraint(
    private val image: ConstrainedLayoutReference
) : Function1<ConstrainScope, Unit> {
    override fun invoke(constrainScope: ConstrainScope) {
        constrainScope.bottom.linkTo(image.top, margin = 15.dp)
        constrainScope.start.linkTo(constrainScope.parent.start, margin = 26.dp)
    }
}
