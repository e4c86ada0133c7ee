/*
 * Constraint block that places a composable 150dp below the image top and 62dp in from its end
 * edge.
 */
package top.cydatec.android.client.ui.components.bottomsheets

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class KeyChangeSelectTop150End62(
    private val image: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {
    override fun invoke(ref: ConstrainScope) {
        with(ref) {
            // These offsets match KeyChangeSelectTop150Start62, so the two blocks place items at
            // mirrored spots.
            top.linkTo(image.top, margin = 150.dp)
            end.linkTo(image.end, margin = 62.dp)
        }
    }

}
