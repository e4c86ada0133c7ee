/*
 * Function object for a ConstrainScope that puts an element 8 dp below the passed image and 170 dp
 * from the parent's start.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class JoyMiMouseSettingImageConstraint21(private val image: ConstrainedLayoutReference) : (ConstrainScope) -> Unit {
    override fun invoke(p1: ConstrainScope) {
        p1.apply {
            top.linkTo(
                anchor = image.bottom,
                margin = 8.dp
            )
            // JoyMiMouseSettingImageConstraint22 uses the same 170 dp inset from the end side.
            start.linkTo(
                anchor = parent.start,
                margin = 170.dp
            )
        }
    }
}
