/*
 * Function object for a ConstrainScope that places an element beside the passed image on its start
 * side.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class JoyMiMouseSettingImageConstraint23(private val image: ConstrainedLayoutReference) : (ConstrainScope) -> Unit {
    override fun invoke(p1: ConstrainScope) {
        p1.apply {
            // This links both top and bottom to the image, so the element's vertical center
            // matches the image's.
            centerVerticallyTo(image)
            end.linkTo(
                anchor = image.start,
                margin = 8.dp
            )
        }
    }
}
