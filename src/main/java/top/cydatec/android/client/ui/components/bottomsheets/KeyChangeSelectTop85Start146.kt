/*
 * Constraint block that places a composable 85dp below the image top and 146dp in from its start
 * edge.
 */
package top.cydatec.android.client.ui.components.bottomsheets

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class KeyChangeSelectTop85Start146(
    private val image: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {
    override fun invoke(ref: ConstrainScope) {
        with(ref) {
            // These offsets match KeyChangeSelectTop85End146, so the two blocks place items at
            // mirrored spots.
            top.linkTo(image.top, margin = 85.dp)
            start.linkTo(image.start, margin = 146.dp)
        }
    }

}
