/*
 * Constraint block for one settings element. Its bottom sits 40dp above the reference's top, and
 * its start sits 135dp in from the parent's start.
 */
package top.cydatec.android.client.ui.screen

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class JoyMiKeyboardSettingConstraint19(private val item: ConstrainedLayoutReference) :
    Function1<ConstrainScope, Unit> {
    override fun invoke(scope: ConstrainScope) {
        with(scope) {
            bottom.linkTo(item.top, 40.dp)
            start.linkTo(parent.start, 135.dp)

        }
    }
}
