/*
 * Puts an element just before the image's start edge with an 8dp gap, centered on the image
 * vertically.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class ImageConstraints23(private val image: ConstrainedLayoutReference) :
    (ConstrainScope) -> Unit {
    override fun invoke(constrainScope: ConstrainScope) {
        with(constrainScope) {
            // Links both top and bottom to the image's, so this element's vertical center follows
            // the image.
            centerVerticallyTo(image)
            end.linkTo(image.start, 8.dp)
        }
    }

}
