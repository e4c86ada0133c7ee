/*
 * Supplies a constrainAs block that places an element over the image's upper area, close to the
 * parent's start edge.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class JoyMiTouchSettingImageConstraint24(private val image: ConstrainedLayoutReference) : (
    ConstrainScope
) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        with(constrainAs) {
            // This links top to the image's top, so the element starts 13 dp inside the image's
            // vertical span; its start sits 14 dp in from the parent's start.
            top.linkTo(
                anchor = image.top,
                margin = 13.dp,
            )
            start.linkTo(
                anchor = parent.start,
                margin = 14.dp,
            )
        }
    }
}
