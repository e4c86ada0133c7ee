/*
 * Constraint block that places an element below a given image, inset from the parent's end. With
 * isXboxLayout true the gaps are 29 dp down and 60 dp in; otherwise they are 58 dp and 98 dp.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class ImageBelowEndSwapConstraint(
    private val image: ConstrainedLayoutReference,
    private val isXboxLayout: Boolean,
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainScope: ConstrainScope): Unit = constrainScope.run {
        top.linkTo(anchor = image.bottom, margin = if (isXboxLayout) 29.dp else 58.dp)
        end.linkTo(anchor = parent.end, margin = if (isXboxLayout) 60.dp else 98.dp)
    }
}
