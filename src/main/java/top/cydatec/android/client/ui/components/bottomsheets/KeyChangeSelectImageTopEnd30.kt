/*
 * Constraint block that places a composable near the top of the given image, far in from its end
 * edge; KeyChangeSelectImageTopStart30 is its mirror on the start side.
 */
package top.cydatec.android.client.ui.components.bottomsheets

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class KeyChangeSelectImageTopEnd30(
    private val image: ConstrainedLayoutReference
) :
    (ConstrainScope) -> Unit {
    override fun invoke(ref: ConstrainScope) {
        with(ref) {
            // Same top and side offsets as the start-side mirror: 30.5dp below the image top and
            // 146.5dp in from the image end.
            top.linkTo(image.top, margin = 30.5.dp)
            end.linkTo(image.end, margin = 146.5.dp)
        }
    }

}
