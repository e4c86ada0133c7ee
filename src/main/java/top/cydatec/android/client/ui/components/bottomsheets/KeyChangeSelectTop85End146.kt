/*
 * Constraint block that places a composable 85dp below the image top and 146dp in from its end
 * edge.
 */
package top.cydatec.android.client.ui.components.bottomsheets

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class KeyChangeSelectTop85End146(
    private val image: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {
    override fun invoke(ref: ConstrainScope) {
        with(ref) {
            // These offsets match KeyChangeSelectTop85Start146, so the two blocks place items at
            // mirrored spots.
            top.linkTo(image.top, margin = 85.dp)
            end.linkTo(image.end, margin = 146.dp)
        }
    }

}
