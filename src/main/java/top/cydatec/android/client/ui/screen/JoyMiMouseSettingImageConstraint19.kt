/*
 * Function object for a ConstrainScope that places an element with its bottom 40 dp above the
 * passed image's top.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class JoyMiMouseSettingImageConstraint19(private val image: ConstrainedLayoutReference) : (ConstrainScope) -> Unit {
    override fun invoke(p1: ConstrainScope) {
        p1.apply {
            bottom.linkTo(
                anchor = image.top,
                margin = 40.dp
            )
            // This mirrors JoyMiMouseSettingImageConstraint20, which uses the same 135 dp measured
            // from the parent's end.
            start.linkTo(
                anchor = parent.start,
                margin = 135.dp
            )
        }
    }
}
