/*
 * Supplies a constrainAs block that places an element above the image reference and near the
 * parent's end edge.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class JoyMiTouchSettingImageConstraint18(private val image: ConstrainedLayoutReference) : (
    ConstrainScope
) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        with(constrainAs) {
            // The element's bottom sits 67 dp above the image's top; its end sits 12 dp in from
            // the parent's end.
            bottom.linkTo(
                anchor = image.top,
                margin = 67.dp,
            )
            end.linkTo(
                anchor = parent.end,
                margin = 12.dp,
            )
        }
    }
}
