/*
 * Constraint block that stacks a composable directly above the KR1 reference while aligning it
 * with the image's end side, mirroring KeyChangeSelectKL1BottomImageStart.
 */
package top.cydatec.android.client.ui.components.bottomsheets

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class KeyChangeSelectKR1BottomImageEnd(
    private val KR1: ConstrainedLayoutReference,
    private val image: ConstrainedLayoutReference
) :
    (ConstrainScope) -> Unit {
    override fun invoke(ref: ConstrainScope) {
        with(ref) {
            // The bottom edge sits 4dp above KR1's top, and the end edge sits 8dp in from the
            // image's end edge.
            bottom.linkTo(KR1.top, margin = 4.dp)
            end.linkTo(image.end, margin = 8.dp)
        }
    }

}
