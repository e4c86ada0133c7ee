/*
 * Constraint block that puts an element's bottom 67dp above the given image's top and its start
 * 12dp in from the parent's start.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class ConstrainAboveImageStartAt12(
    private val image: ConstrainedLayoutReference,
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.bottom.linkTo(image.top, 67.dp)
        constrainAs.start.linkTo(constrainAs.parent.start, 12.dp)
    }
}
