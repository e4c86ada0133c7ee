/*
 * Constraint block that places an element below a given image, inset from the parent's end. With
 * isXboxLayout true the gaps are 58 dp down and 98 dp in; otherwise they are 29 dp and 60 dp.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class ImageBelowEndWideConstraint(
    private val image: ConstrainedLayoutReference,
    private val isXboxLayout: Boolean,
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainScope: ConstrainScope): Unit = constrainScope.run {
        top.linkTo(anchor = image.bottom, margin = if (isXboxLayout) 58.dp else 29.dp)
        end.linkTo(anchor = parent.end, margin = if (isXboxLayout) 98.dp else 60.dp)
    }
}
