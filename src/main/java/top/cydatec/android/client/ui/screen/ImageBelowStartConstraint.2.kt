/*
 * Constraint block that puts an element 25 dp below a given image's bottom edge and 60 dp in from
 * the parent's start edge.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class ImageBelowStartConstraint(
    private val image: ConstrainedLayoutReference,
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainScope: ConstrainScope): Unit = constrainScope.run {
        top.linkTo(anchor = image.bottom, margin = 25.dp)
        start.linkTo(anchor = parent.start, margin = 60.dp)
    }
}
