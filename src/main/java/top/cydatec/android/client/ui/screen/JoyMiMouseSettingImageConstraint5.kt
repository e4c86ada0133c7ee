/*
 * Function object for a ConstrainScope that places an element 64 dp below the passed image's
 * bottom, with its start 21 dp in from the parent's start edge.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class JoyMiMouseSettingImageConstraint5(private val image: ConstrainedLayoutReference) : (ConstrainScope) -> Unit {
    override fun invoke(p1: ConstrainScope) {
        p1.apply {
            top.linkTo(
                anchor = image.bottom,
                margin = 64.dp
            )
            start.linkTo(
                anchor = parent.start,
                margin = 21.dp
            )
        }
    }
}
