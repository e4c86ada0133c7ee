package top.cydatec.android.client.ui.components.bottomsheets

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

/**
 * Constraint block that places a composable at one of two offsets from the image's top-end corner;
 * it swaps the choices of KeyChangeSelectImageTopEndNonXbox, so for one flag value the two blocks
 * never share a spot.
 */
internal class KeyChangeSelectImageTopEndXbox(
    private val image: ConstrainedLayoutReference,
    private val isXboxLayout: Boolean
) : (ConstrainScope) -> Unit {
    override fun invoke(ref: ConstrainScope) {
        with(ref) {
            // When isXboxLayout is true the offsets are 89dp down and 91dp in; when false they are
            // 64dp down and 62.5dp in.
            top.linkTo(image.top, margin = if (isXboxLayout) 89.dp else 64.dp)
            end.linkTo(image.end, margin = if (isXboxLayout) 91.dp else 62.5.dp)
        }
    }

}
