/*
 * Constraint block that places a composable 116dp below the image top and 127.5dp in from its
 * start edge.
 */
package top.cydatec.android.client.ui.components.bottomsheets

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class KeyChangeSelectTop116Start127(
    private val image: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {
    override fun invoke(ref: ConstrainScope) {
        with(ref) {
            // These offsets match KeyChangeSelectTop116End127, so the two blocks place items at
            // mirrored spots.
            top.linkTo(image.top, margin = 116.dp)
            start.linkTo(image.start, margin = 127.5.dp)
        }
    }

}
