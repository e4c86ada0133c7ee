/*
 * Constraint block that hangs an element below a given image, inset from the parent's end. With
 * isXboxLayout true the gaps are 58 dp down and 21 dp in; otherwise they are 92 dp and 60 dp.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class ImageBelowEndConstraint(
    private val image: ConstrainedLayoutReference,
    private val isXboxLayout: Boolean,
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainScope: ConstrainScope): Unit = constrainScope.run {
        top.linkTo(anchor = image.bottom, margin = if (isXboxLayout) 58.dp else 92.dp)
        end.linkTo(anchor = parent.end, margin = if (isXboxLayout) 21.dp else 60.dp)
    }
}
