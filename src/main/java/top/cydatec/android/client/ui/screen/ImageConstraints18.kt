/*
 * Places an element above the image, 67dp clear of its top edge, and 12dp in from the parent's end
 * edge.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class ImageConstraints18(private val image: ConstrainedLayoutReference) :
    (ConstrainScope) -> Unit {
    override fun invoke(constrainScope: ConstrainScope) {
        // with makes the scope's anchors and parent reachable without qualification.
        with(constrainScope) {
            bottom.linkTo(image.top, 67.dp)
            end.linkTo(parent.end, 12.dp)
        }
    }

}
