/*
 * Constraint block that places an element below the given image and against the parent's end edge.
 * isXboxLayout switches the margins.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class ImageEndConstraintC(
    private val image: ConstrainedLayoutReference,
    private val isXboxLayout: Boolean
) : Function1<ConstrainScope, Unit> {
    override fun invoke(constrainScope: ConstrainScope) {
        // When isXboxLayout is true, the margins are 29.dp on top and 60.dp at the end. When it is
        // false, they are 58.dp and 98.dp. This is the reverse of the pairing in
        // ImageEndConstraintB.
        constrainScope.top.linkTo(image.bottom, margin = if (isXboxLayout) 29.dp else 58.dp)
        constrainScope.end.linkTo(constrainScope.parent.end, margin = if (isXboxLayout) 60.dp else 98.dp)
    }
}
