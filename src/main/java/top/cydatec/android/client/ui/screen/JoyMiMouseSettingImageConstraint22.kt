/*
 * Function object for a ConstrainScope that puts an element 8 dp below the passed image's bottom,
 * with its end 170 dp in from the parent's end edge.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class JoyMiMouseSettingImageConstraint22(private val image: ConstrainedLayoutReference) : (ConstrainScope) -> Unit {
    override fun invoke(p1: ConstrainScope) {
        p1.apply {
            top.linkTo(
                anchor = image.bottom,
                margin = 8.dp
            )
            end.linkTo(
                anchor = parent.end,
                margin = 170.dp
            )
        }
    }
}
