/*
 * Supplies a constrainAs block that places an element above the image reference and offset from
 * the parent's end edge.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class JoyMiTouchSettingImageConstraint20(private val image: ConstrainedLayoutReference) : (
    ConstrainScope
) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        with(constrainAs) {
            // The bottom edge ends 40 dp above the image's top.
            bottom.linkTo(
                anchor = image.top,
                margin = 40.dp,
            )
            // The end edge sits 135 dp in from the parent's end.
            end.linkTo(
                anchor = parent.end,
                margin = 135.dp,
            )
        }
    }
}
