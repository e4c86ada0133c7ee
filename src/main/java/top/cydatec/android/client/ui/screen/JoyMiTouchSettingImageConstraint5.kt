/*
 * Supplies a constrainAs block that places an element below the image reference and near the
 * parent's start edge.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class JoyMiTouchSettingImageConstraint5(private val image: ConstrainedLayoutReference) : (
    ConstrainScope
) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        with(constrainAs) {
            // The top edge begins 64 dp below the image's bottom; the start edge sits 21 dp in
            // from the parent's start.
            top.linkTo(
                anchor = image.bottom,
                margin = 64.dp,
            )
            start.linkTo(
                anchor = parent.start,
                margin = 21.dp,
            )
        }
    }
}
