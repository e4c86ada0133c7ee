/*
 * Places an element 8dp below the image's bottom and 170dp in from the parent's start edge.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class ImageConstraints21(private val image: ConstrainedLayoutReference) :
    (ConstrainScope) -> Unit {
    override fun invoke(constrainScope: ConstrainScope) {
        with(constrainScope) {
            // The gap is measured from the image's bottom edge to this element's top edge.
            top.linkTo(image.bottom, 8.dp)
            start.linkTo(parent.start, 170.dp)
        }
    }

}
