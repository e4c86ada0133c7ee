/*
 * Constraint block mirroring Constraint19 on the end side. Its bottom sits 40dp above the
 * reference's top, and its end sits 135dp from the parent's end.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class JoyMiKeyboardSettingConstraint20(private val item: ConstrainedLayoutReference) :
    Function1<ConstrainScope, Unit> {
    override fun invoke(scope: ConstrainScope) {
        with(scope) {
            bottom.linkTo(item.top, 40.dp)
            end.linkTo(parent.end, 135.dp)
        }
    }
}
