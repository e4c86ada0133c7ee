/*
 * Function object for a ConstrainScope that puts an element's bottom 67 dp above the passed
 * image's top, with its end held 12 dp inside the parent's end edge.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class JoyMiMouseSettingImageConstraint18(private val image: ConstrainedLayoutReference) : (ConstrainScope) -> Unit {
    override fun invoke(p1: ConstrainScope) {
        p1.apply {
            bottom.linkTo(
                anchor = image.top,
                margin = 67.dp
            )
            end.linkTo(
                anchor = parent.end,
                margin = 12.dp
            )
        }
    }
}
