/*
 * Constraint block that puts an element 64.dp below the given image and 21.dp in from the parent's
 * start edge. Both margins are fixed.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class ImageStartConstraintC(
    private val image: ConstrainedLayoutReference
) : Function1<ConstrainScope, Unit> {
    override fun invoke(constrainScope: ConstrainScope) {
        constrainScope.top.linkTo(image.bottom, margin = 64.dp)
        constrainScope.start.linkTo(constrainScope.parent.start, margin = 21.dp)
    }
}
