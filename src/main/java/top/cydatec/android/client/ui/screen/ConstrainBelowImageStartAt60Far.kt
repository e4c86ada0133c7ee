/*
 * Constraint block that puts an element's top 90dp below the image's bottom, with the same 60dp
 * start inset as the 25dp variant.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class ConstrainBelowImageStartAt60Far(
    private val image: ConstrainedLayoutReference,
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.top.linkTo(image.bottom, 90.dp)
        constrainAs.start.linkTo(constrainAs.parent.start, 60.dp)
    }
}
