/*
 * Function object for a ConstrainScope that places an element 90 dp below the passed image's
 * bottom, with its start 60 dp in from the parent's start edge.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class JoyMiMouseSettingImageConstraint4(private val image: ConstrainedLayoutReference) : (ConstrainScope) -> Unit {
    override fun invoke(p1: ConstrainScope) {
        p1.apply {
            top.linkTo(
                anchor = image.bottom,
                margin = 90.dp
            )
            start.linkTo(
                anchor = parent.start,
                margin = 60.dp
            )
        }
    }
}
