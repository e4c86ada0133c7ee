/*
 * Supplies a constrainAs block that places an element just below the image reference and well in
 * from the parent's end edge.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class JoyMiTouchSettingImageConstraint22(private val image: ConstrainedLayoutReference) : (
    ConstrainScope
) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        with(constrainAs) {
            // The top edge begins 8 dp below the image's bottom; the end edge sits 170 dp in from
            // the parent's end.
            top.linkTo(
                anchor = image.bottom,
                margin = 8.dp,
            )
            end.linkTo(
                anchor = parent.end,
                margin = 170.dp,
            )
        }
    }
}
