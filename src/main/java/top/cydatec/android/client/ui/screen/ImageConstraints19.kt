/*
 * Places an element above the image with a 40dp gap, 135dp in from the parent's start edge.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class ImageConstraints19(private val image: ConstrainedLayoutReference) :
    (ConstrainScope) -> Unit {
    override fun invoke(constrainScope: ConstrainScope) {
        with(constrainScope) {
            bottom.linkTo(image.top, 40.dp)
            // The horizontal position depends only on the parent, not on where the image sits
            // horizontally.
            start.linkTo(parent.start, 135.dp)
        }
    }

}
