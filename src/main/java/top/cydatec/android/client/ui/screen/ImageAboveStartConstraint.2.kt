/*
 * Constraint block that places an element 15 dp above a given image's top edge and 26 dp in from
 * the parent's start edge.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class ImageAboveStartConstraint(
    private val image: ConstrainedLayoutReference,
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainScope: ConstrainScope): Unit = constrainScope.run {
        bottom.linkTo(anchor = image.top, margin = 15.dp)
        start.linkTo(anchor = parent.start, margin = 26.dp)
    }
}
