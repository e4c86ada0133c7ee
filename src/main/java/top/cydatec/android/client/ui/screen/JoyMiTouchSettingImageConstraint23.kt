/*
 * Supplies a constrainAs block that places an element over the image's upper area, close to the
 * parent's end edge.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class JoyMiTouchSettingImageConstraint23(private val image: ConstrainedLayoutReference) : (
    ConstrainScope
) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        with(constrainAs) {
            // This links top to the image's top, not its bottom, so the element starts 13 dp below
            // the image's top and overlaps the image vertically.
            top.linkTo(
                anchor = image.top,
                margin = 13.dp,
            )
            end.linkTo(
                anchor = parent.end,
                margin = 14.dp,
            )
        }
    }
}
