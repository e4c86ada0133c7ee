/*
 * Function object for a ConstrainScope that places an element's top 13 dp below the passed image's
 * top, with its start 14 dp in from the parent's start edge.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class JoyMiMouseSettingImageConstraint25(private val image: ConstrainedLayoutReference) : (ConstrainScope) -> Unit {
    override fun invoke(p1: ConstrainScope) {
        p1.apply {
            top.linkTo(
                anchor = image.top,
                margin = 13.dp
            )
            start.linkTo(
                anchor = parent.start,
                margin = 14.dp
            )
        }
    }
}
