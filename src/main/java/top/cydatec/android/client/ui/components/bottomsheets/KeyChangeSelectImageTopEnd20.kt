/*
 * Constraint block that places a composable just inside the top-end corner of the given image
 * reference, so it overlays that corner.
 */
package top.cydatec.android.client.ui.components.bottomsheets

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class KeyChangeSelectImageTopEnd20(
    private val image: ConstrainedLayoutReference
) :
    (ConstrainScope) -> Unit {
    override fun invoke(ref: ConstrainScope) {
        with(ref) {
            // The top sits 20.5dp below the image's top edge, and the end sits 8dp in from the
            // image's end edge.
            top.linkTo(image.top, margin = 20.5.dp)
            end.linkTo(image.end, margin = 8.dp)
        }
    }

}
