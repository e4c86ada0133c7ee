/*
 * Function object for a ConstrainScope that places an element's top 13 dp below the passed image's
 * top.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class JoyMiMouseSettingImageConstraint24(private val image: ConstrainedLayoutReference) : (ConstrainScope) -> Unit {
    override fun invoke(p1: ConstrainScope) {
        p1.apply {
            top.linkTo(
                anchor = image.top,
                margin = 13.dp
            )
            // JoyMiMouseSettingImageConstraint25 uses the same 14 dp inset, measured from the
            // start side.
            end.linkTo(
                anchor = parent.end,
                margin = 14.dp
            )
        }
    }
}
