/*
 * Constraint block that puts an element's top 64dp below the given image's bottom and its start
 * 21dp in from the parent's start.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class ConstrainBelowImageStartAt21(
    private val image: ConstrainedLayoutReference,
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.top.linkTo(image.bottom, 64.dp)
        constrainAs.start.linkTo(constrainAs.parent.start, 21.dp)
    }
}
