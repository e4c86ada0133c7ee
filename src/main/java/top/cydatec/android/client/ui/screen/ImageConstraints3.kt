/*
 * Places an element 25dp below the image's bottom and 60dp in from the parent's start edge.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class ImageConstraints3(private val image: ConstrainedLayoutReference) :
    (ConstrainScope) -> Unit {
    override fun invoke(constrainScope: ConstrainScope) {
        with(constrainScope) {
            top.linkTo(image.bottom, 25.dp)
            // Uses the same 60dp start inset as ImageConstraints4; only the vertical gap differs
            // (25dp vs 90dp).
            start.linkTo(parent.start, 60.dp)
        }
    }
}
