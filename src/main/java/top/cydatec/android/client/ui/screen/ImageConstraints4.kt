/*
 * Places an element 90dp below the image's bottom and 60dp in from the parent's start edge.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class ImageConstraints4(private val image: ConstrainedLayoutReference) :
    (ConstrainScope) -> Unit {
    override fun invoke(constrainScope: ConstrainScope) {
        with(constrainScope) {
            // Given the same image as ImageConstraints3, this element's top lands 65dp lower (90 −
            // 25).
            top.linkTo(image.bottom, 90.dp)
            start.linkTo(parent.start, 60.dp)
        }
    }
}
