/*
 * Function object for a ConstrainScope that places an element 92 dp below the passed image's
 * bottom, with its end held 40 dp inside the parent's end edge.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class JoyMiMouseSettingImageConstraint2(private val image: ConstrainedLayoutReference) : (ConstrainScope) -> Unit {
    override fun invoke(p1: ConstrainScope) {
        p1.apply {
            top.linkTo(
                anchor = image.bottom,
                margin = 92.dp
            )
            end.linkTo(
                anchor = parent.end,
                margin = 40.dp
            )
        }
    }
}
