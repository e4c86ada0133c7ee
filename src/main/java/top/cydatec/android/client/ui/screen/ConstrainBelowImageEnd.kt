/*
 * Constraint block that puts an element's top 30dp below the given image's bottom and its end 40dp
 * in from the parent's end.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class ConstrainBelowImageEnd(
    private val image: ConstrainedLayoutReference,
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.top.linkTo(image.bottom, 30.dp)
        constrainAs.end.linkTo(constrainAs.parent.end, 40.dp)
    }
}
