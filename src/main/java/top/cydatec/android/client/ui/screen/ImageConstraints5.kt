/*
 * Places an element 64dp below the image's bottom and 21dp in from the parent's start edge.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class ImageConstraints5(private val image: ConstrainedLayoutReference) :
    (ConstrainScope) -> Unit {
    /**
     * Returns nothing; the constraints take effect only through the scope passed in.
     */
    override fun invoke(constrainScope: ConstrainScope) {
        with(constrainScope) {
            top.linkTo(image.bottom, 64.dp)
            start.linkTo(parent.start, 21.dp)
        }
    }
}
