/*
 * Supplies a constrainAs block that places an element below the image reference and near the
 * parent's end edge.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class JoyMiTouchSettingImageConstraint2(private val image: ConstrainedLayoutReference) : (
    ConstrainScope
) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        with(constrainAs) {
            // The top edge begins 92 dp below the image's bottom; the end edge sits 40 dp in from
            // the parent's end.
            top.linkTo(
                anchor = image.bottom,
                margin = 92.dp,
            )
            end.linkTo(
                anchor = parent.end,
                margin = 40.dp,
            )
        }
    }
}
