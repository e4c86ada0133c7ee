/*
 * Constraint block that sets an element's top 13 dp below a given image's top edge, overlapping
 * the image, and 14 dp in from the parent's start.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class ImageTopStartConstraint(
    private val image: ConstrainedLayoutReference,
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainScope: ConstrainScope): Unit = constrainScope.run {
        top.linkTo(anchor = image.top, margin = 13.dp)
        start.linkTo(anchor = parent.start, margin = 14.dp)
    }
}
