/*
 * Constraint block that anchors a composable to the image's top edge with a negative margin and
 * sets it 80dp in from the image's end.
 */
package top.cydatec.android.client.ui.components.bottomsheets

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class KeyChangeSelectTopMinus12End80(
    private val image: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {
    override fun invoke(ref: ConstrainScope) {
        with(ref) {
            // Unlike every other block here, this top margin is negative. It asks for an offset in
            // the opposite direction from the positive margins used elsewhere.
            top.linkTo(image.top, margin = (-12).dp)
            end.linkTo(image.end, margin = 80.dp)
        }
    }

}
