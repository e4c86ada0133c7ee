/*
 * Function object for a ConstrainScope that places an element 25 dp below the passed image's
 * bottom.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class JoyMiMouseSettingImageConstraint3(private val image: ConstrainedLayoutReference) : (ConstrainScope) -> Unit {
    override fun invoke(p1: ConstrainScope) {
        p1.apply {
            top.linkTo(
                anchor = image.bottom,
                margin = 25.dp
            )
            // JoyMiMouseSettingImageConstraint4 shares this 60 dp start inset, so both elements
            // line up in one column.
            start.linkTo(
                anchor = parent.start,
                margin = 60.dp
            )
        }
    }
}
