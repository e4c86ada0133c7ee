/*
 * Places an element with its top 13dp below the image's top and 14dp in from the parent's end
 * edge.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class ImageConstraints24(private val image: ConstrainedLayoutReference) :
    (ConstrainScope) -> Unit {
    override fun invoke(constrainScope: ConstrainScope) {
        with(constrainScope) {
            // Top-to-top link: moving the image vertically moves this element by the same amount.
            top.linkTo(image.top, 13.dp)
            end.linkTo(parent.end, 14.dp)
        }
    }

}
