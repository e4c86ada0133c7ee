/*
 * Constraint block that puts an element 25.dp below the given image and 60.dp in from the parent's
 * start edge. Neither margin depends on the layout.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class ImageStartConstraintA(
    private val image: ConstrainedLayoutReference
) : Function1<ConstrainScope, Unit> {
    override fun invoke(constrainScope: ConstrainScope) {
        constrainScope.top.linkTo(image.bottom, margin = 25.dp)
        constrainScope.start.linkTo(constrainScope.parent.start, margin = 60.dp)
    }
}
