/*
 * Constraint block that places an element below the given image and against the parent's end edge.
 * isXboxLayout chooses both margins.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class ImageEndConstraintA(
    private val image: ConstrainedLayoutReference,
    private val isXboxLayout: Boolean
) : Function1<ConstrainScope, Unit> {
    override fun invoke(constrainScope: ConstrainScope) {
        // When isXboxLayout is true, the margins are 58.dp on top and 21.dp at the end. When it is
        // false, they are 92.dp and 60.dp.
        constrainScope.top.linkTo(image.bottom, margin = if (isXboxLayout) 58.dp else 92.dp)
        constrainScope.end.linkTo(constrainScope.parent.end, margin = if (isXboxLayout) 21.dp else 60.dp)
    }
}
