/*
 * Constraint block that places a composable at one of two offsets from the image's top-end corner,
 * chosen by the layout flag; KeyChangeSelectImageTopEndXbox uses the same two offsets in swapped
 * order.
 */
package top.cydatec.android.client.ui.components.bottomsheets

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class KeyChangeSelectImageTopEndNonXbox(
    private val image: ConstrainedLayoutReference,
    private val isXboxLayout: Boolean
) : (ConstrainScope) -> Unit {
    override fun invoke(ref: ConstrainScope) {
        with(ref) {
            // When isXboxLayout is true the offsets are 64dp down and 62.5dp in; when false they
            // are 89dp down and 91dp in.
            top.linkTo(image.top, margin = if (isXboxLayout) 64.dp else 89.dp)
            end.linkTo(image.end, margin = if (isXboxLayout) 62.5.dp else 91.dp)
        }
    }

}
